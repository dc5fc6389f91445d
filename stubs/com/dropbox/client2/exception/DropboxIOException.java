/*
 * Stand-in for the Dropbox Core SDK (com.dropbox.client2), whose server cannot be reached here.
 * It works on a local folder (system property "dropbox.root") that stands for the account.
 * This class: an I/O failure, wrapping the IOException.
 */
package com.dropbox.client2.exception;

import java.io.IOException;

public class DropboxIOException extends DropboxException {

    private static final long serialVersionUID = 1L;

    public DropboxIOException(IOException cause) {
        super(String.valueOf(cause), cause);
    }

    public DropboxIOException(String message) {
        super(message);
    }
}
