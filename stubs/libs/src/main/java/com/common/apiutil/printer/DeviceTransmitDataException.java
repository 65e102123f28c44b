/*
 * Stand-in for the POS vendor SDK class com.common.apiutil.printer.DeviceTransmitDataException (no registry serves the SDK);
 * written from what the wrappers in src/main/java/com/common use, not the vendor's code.
 */
package com.common.apiutil.printer;

import com.common.apiutil.CommonException;

/** Data could not be sent to the printer. */
public class DeviceTransmitDataException extends CommonException {
    private static final long serialVersionUID = 1L;

    public DeviceTransmitDataException() {
        super();
    }

    public DeviceTransmitDataException(String message) {
        super(message);
    }
}
