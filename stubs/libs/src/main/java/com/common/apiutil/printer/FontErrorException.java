/*
 * Stand-in for the POS vendor SDK class com.common.apiutil.printer.FontErrorException (no registry serves the SDK);
 * written from what the wrappers in src/main/java/com/common use, not the vendor's code.
 */
package com.common.apiutil.printer;

import com.common.apiutil.CommonException;

/** The printer's font could not be used. */
public class FontErrorException extends CommonException {
    private static final long serialVersionUID = 1L;

    public FontErrorException() {
        super();
    }

    public FontErrorException(String message) {
        super(message);
    }
}
