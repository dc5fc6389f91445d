/*
 * Stand-in for the Dropbox Core SDK (com.dropbox.client2), whose server cannot be reached here.
 * It works on a local folder (system property "dropbox.root") that stands for the account.
 * This class: a reply that could not be understood.
 */
package com.dropbox.client2.exception;

public class DropboxParseException extends DropboxException {

    private static final long serialVersionUID = 1L;

    public DropboxParseException(String message) {
        super(message);
    }
}
