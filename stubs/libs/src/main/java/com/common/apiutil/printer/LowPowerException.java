/*
 * Stand-in for the POS vendor SDK class com.common.apiutil.printer.LowPowerException (no registry serves the SDK);
 * written from what the wrappers in src/main/java/com/common use, not the vendor's code.
 */
package com.common.apiutil.printer;

import com.common.apiutil.CommonException;

/** The battery is too low to print. */
public class LowPowerException extends CommonException {
    private static final long serialVersionUID = 1L;

    public LowPowerException() {
        super();
    }

    public LowPowerException(String message) {
        super(message);
    }
}
