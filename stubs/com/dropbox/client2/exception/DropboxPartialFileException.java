/*
 * Stand-in for the Dropbox Core SDK (com.dropbox.client2), whose server cannot be reached here.
 * It works on a local folder (system property "dropbox.root") that stands for the account.
 * This class: a file transfer that stopped part way.
 */
package com.dropbox.client2.exception;

public class DropboxPartialFileException extends DropboxException {

    private static final long serialVersionUID = 1L;

    public DropboxPartialFileException(String message) {
        super(message);
    }
}
