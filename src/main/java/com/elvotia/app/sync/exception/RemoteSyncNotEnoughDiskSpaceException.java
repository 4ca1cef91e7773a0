/*
 * A PSException subclass that wraps a causing Throwable, so callers can tell this case apart by
 * type.
 */
package com.elvotia.app.sync.exception;

import com.elvotia.app.util.PSException;

public class RemoteSyncNotEnoughDiskSpaceException extends PSException {

    public RemoteSyncNotEnoughDiskSpaceException(Throwable e) {
        super(e);
    }
}
