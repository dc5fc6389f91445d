/*
 * Stand-in for the outside library's transfer monitor: only the member that this project calls.
 */
package org.apache.android.commons.io;

public interface TransferMonitor {

    void progressChanged(long bytesTransferred);
}
