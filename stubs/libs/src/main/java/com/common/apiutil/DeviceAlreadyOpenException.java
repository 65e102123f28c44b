/*
 * Stand-in for the POS vendor SDK class com.common.apiutil.DeviceAlreadyOpenException (no registry serves the SDK);
 * written from what the wrappers in src/main/java/com/common use, not the vendor's code.
 */
package com.common.apiutil;

/** The device was opened a second time. */
public class DeviceAlreadyOpenException extends CommonException {
    private static final long serialVersionUID = 1L;

    public DeviceAlreadyOpenException() {
        super();
    }

    public DeviceAlreadyOpenException(String message) {
        super(message);
    }
}
