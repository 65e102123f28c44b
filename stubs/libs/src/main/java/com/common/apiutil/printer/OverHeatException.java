/*
 * Stand-in for the POS vendor SDK class com.common.apiutil.printer.OverHeatException (no registry serves the SDK);
 * written from what the wrappers in src/main/java/com/common use, not the vendor's code.
 */
package com.common.apiutil.printer;

import com.common.apiutil.CommonException;

/** The print head is too hot. */
public class OverHeatException extends CommonException {
    private static final long serialVersionUID = 1L;

    public OverHeatException() {
        super();
    }

    public OverHeatException(String message) {
        super(message);
    }
}
