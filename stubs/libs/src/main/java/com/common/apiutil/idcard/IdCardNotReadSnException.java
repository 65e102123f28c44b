/*
 * Stand-in for the POS vendor SDK class com.common.apiutil.idcard.IdCardNotReadSnException (no registry serves the SDK);
 * written from what the wrappers in src/main/java/com/common use, not the vendor's code.
 */
package com.common.apiutil.idcard;

import com.common.apiutil.CommonException;

/** The ID card's serial number could not be read. */
public class IdCardNotReadSnException extends CommonException {
    private static final long serialVersionUID = 1L;

    public IdCardNotReadSnException() {
        super();
    }

    public IdCardNotReadSnException(String message) {
        super(message);
    }
}
