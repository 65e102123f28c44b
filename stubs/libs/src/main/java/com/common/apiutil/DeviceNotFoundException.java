/*
 * Stand-in for the POS vendor SDK class com.common.apiutil.DeviceNotFoundException (no registry serves the SDK);
 * written from what the wrappers in src/main/java/com/common use, not the vendor's code.
 */
package com.common.apiutil;

/** The device is not present. */
public class DeviceNotFoundException extends CommonException {
    private static final long serialVersionUID = 1L;

    public DeviceNotFoundException() {
        super();
    }

    public DeviceNotFoundException(String message) {
        super(message);
    }
}
