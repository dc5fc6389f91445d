/*
 * Stand-in for the Dropbox Core SDK (com.dropbox.client2), whose server cannot be reached here.
 * It works on a local folder (system property "dropbox.root") that stands for the account.
 * This class: an error reply with an HTTP-style status code.
 */
package com.dropbox.client2.exception;

public class DropboxServerException extends DropboxException {

    private static final long serialVersionUID = 1L;

    public static final int _304_NOT_MODIFIED = 304;
    public static final int _401_UNAUTHORIZED = 401;
    public static final int _403_FORBIDDEN = 403;
    public static final int _404_NOT_FOUND = 404;
    public static final int _406_NOT_ACCEPTABLE = 406;
    public static final int _415_UNSUPPORTED_MEDIA = 415;

    /** The error text of the reply. */
    public static class Body {
        public String error;
        public String userError;
    }

    public final int error;
    public final Body body;

    public DropboxServerException(int error, String bodyError) {
        super(error + ": " + bodyError);
        this.error = error;
        this.body = new Body();
        this.body.error = bodyError;
    }
}
