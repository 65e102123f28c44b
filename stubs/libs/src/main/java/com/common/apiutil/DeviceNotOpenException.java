/*
 * Stand-in for the POS vendor SDK class com.common.apiutil.DeviceNotOpenException (no registry serves the SDK);
 * written from what the wrappers in src/main/java/com/common use, not the vendor's code.
 */
package com.common.apiutil;

/** The device was used before it was opened. */
public class DeviceNotOpenException extends CommonException {
    private static final long serialVersionUID = 1L;

    public DeviceNotOpenException() {
        super();
    }

    public DeviceNotOpenException(String message) {
        super(message);
    }
}
