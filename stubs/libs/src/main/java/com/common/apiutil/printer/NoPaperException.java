/*
 * Stand-in for the POS vendor SDK class com.common.apiutil.printer.NoPaperException (no registry serves the SDK);
 * written from what the wrappers in src/main/java/com/common use, not the vendor's code.
 */
package com.common.apiutil.printer;

import com.common.apiutil.CommonException;

/** The printer is out of paper. */
public class NoPaperException extends CommonException {
    private static final long serialVersionUID = 1L;

    public NoPaperException() {
        super();
    }

    public NoPaperException(String message) {
        super(message);
    }
}
