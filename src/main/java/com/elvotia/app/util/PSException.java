package com.elvotia.app.util;

/**
 * The app's checked exception. Its message is what the error dialogs and toasts show.
 */
public class PSException extends Exception {

    public PSException() {
        super();
    }

    public PSException(String message) {
        super(message);
    }

    public PSException(Throwable cause) {
        super(cause);
    }

    public PSException(String message, Throwable cause) {
        super(message, cause);
    }
}
