/*
 * Stand-in for the POS vendor SDK class com.common.apiutil.InvalidDeviceStateException (no registry serves the SDK);
 * written from what the wrappers in src/main/java/com/common use, not the vendor's code.
 */
package com.common.apiutil;

/** The device is in a state where the request cannot be served. */
public class InvalidDeviceStateException extends CommonException {
    private static final long serialVersionUID = 1L;

    public InvalidDeviceStateException() {
        super();
    }

    public InvalidDeviceStateException(String message) {
        super(message);
    }
}
