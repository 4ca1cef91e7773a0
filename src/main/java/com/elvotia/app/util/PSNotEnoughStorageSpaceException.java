/*
 * A PSException subtype that only wraps a cause, so callers can catch it separately.
 */
package com.elvotia.app.util;

public class PSNotEnoughStorageSpaceException extends PSException {
    public PSNotEnoughStorageSpaceException(Throwable cause) {
        super(cause);
    }
}
