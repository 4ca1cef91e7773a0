/*
 * A PSException subclass that wraps a causing Throwable, kept distinct by type.
 */
package com.elvotia.app.sync.exception;

import com.elvotia.app.util.PSException;

public class RemoteSyncPermissionException extends PSException {

    public RemoteSyncPermissionException(Throwable e) {
        super(e);
    }
}
