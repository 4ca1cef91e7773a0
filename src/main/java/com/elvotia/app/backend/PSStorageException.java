/*
 * A PSException subtype for storage errors, built from a message alone or from a message plus its
 * cause.
 */
package com.elvotia.app.backend;

import com.elvotia.app.util.PSException;

public class PSStorageException extends PSException {

    public PSStorageException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    public PSStorageException(String detailMessage) {
        super(detailMessage);
    }
}
