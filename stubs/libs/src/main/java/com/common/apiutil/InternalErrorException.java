/*
 * Stand-in for the POS vendor SDK class com.common.apiutil.InternalErrorException (no registry serves the SDK);
 * written from what the wrappers in src/main/java/com/common use, not the vendor's code.
 */
package com.common.apiutil;

/** A reflective call into the service failed, or the device reported an internal error. */
public class InternalErrorException extends CommonException {
    private static final long serialVersionUID = 1L;

    public InternalErrorException() {
        super();
    }

    public InternalErrorException(String message) {
        super(message);
    }
}
