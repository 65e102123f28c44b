/*
 * Stand-in for the POS vendor SDK class com.common.apiutil.NoClassObjectsException (no registry serves the SDK);
 * written from what the wrappers in src/main/java/com/common use, not the vendor's code.
 */
package com.common.apiutil;

/** The service package's class or instance could not be had (the wrapper's class/owner is null). */
public class NoClassObjectsException extends CommonException {
    private static final long serialVersionUID = 1L;

    public NoClassObjectsException() {
        super();
    }

    public NoClassObjectsException(String message) {
        super(message);
    }
}
