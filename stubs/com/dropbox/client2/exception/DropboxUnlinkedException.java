/*
 * Stand-in for the Dropbox Core SDK (com.dropbox.client2), whose server cannot be reached here.
 * It works on a local folder (system property "dropbox.root") that stands for the account.
 * This class: the session has no access token.
 */
package com.dropbox.client2.exception;

public class DropboxUnlinkedException extends DropboxException {

    private static final long serialVersionUID = 1L;

    public DropboxUnlinkedException() {
        super("The session is not linked (no access token)");
    }

    public DropboxUnlinkedException(String message) {
        super(message);
    }
}
