package com.android.email.mail.transport;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.android.commons.io.TransferMonitor;

/**
 * Wrapper class that allows to monitor reading progress
 */
public class MonitoredInputStream extends FilterInputStream {

    /**
     * Running byte count; it only ever grows, and it is the value passed to the monitor.
     */
    private long mTotalRead;
    private TransferMonitor mMonitor;

    public MonitoredInputStream(InputStream in, TransferMonitor monitor) {
        super(in);
        mMonitor = monitor;
        mTotalRead = 0;
    }

    @Override
    public int read() throws IOException {
        int result = super.read();
        // end of stream reads nothing
        if (result != -1) {
            mTotalRead += 1;
        }
        // Progress is reported on every call, even at end of stream, where the unchanged total is
        // reported again.
        mMonitor.progressChanged(mTotalRead);
        return result;
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        int result = super.read(buffer, offset, length);
        // -1 marks end of stream and must not reduce the count
        if (result > 0) {
            mTotalRead += result;
        }
        mMonitor.progressChanged(mTotalRead);
        return result;
    }
}
