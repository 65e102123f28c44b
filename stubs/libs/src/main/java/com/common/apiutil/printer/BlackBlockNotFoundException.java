/*
 * Stand-in for the POS vendor SDK class com.common.apiutil.printer.BlackBlockNotFoundException (no registry serves the SDK);
 * written from what the wrappers in src/main/java/com/common use, not the vendor's code.
 */
package com.common.apiutil.printer;

import com.common.apiutil.CommonException;

/** The black mark searched for was not found. */
public class BlackBlockNotFoundException extends CommonException {
    private static final long serialVersionUID = 1L;

    public BlackBlockNotFoundException() {
        super();
    }

    public BlackBlockNotFoundException(String message) {
        super(message);
    }
}
