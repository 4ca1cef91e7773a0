/*
 * A PSException subclass with no message or cause, caught by its type.
 */
package com.elvotia.app.sync.exception;

import com.elvotia.app.util.PSException;

public class PSSyncCriteriaException extends PSException {
    
    public PSSyncCriteriaException() {
        super();
    }
}
