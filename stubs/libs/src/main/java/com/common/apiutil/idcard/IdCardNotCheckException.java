/*
 * Stand-in for the POS vendor SDK class com.common.apiutil.idcard.IdCardNotCheckException (no registry serves the SDK);
 * written from what the wrappers in src/main/java/com/common use, not the vendor's code.
 */
package com.common.apiutil.idcard;

import com.common.apiutil.CommonException;

/** The ID card was read before it was checked (found). */
public class IdCardNotCheckException extends CommonException {
    private static final long serialVersionUID = 1L;

    public IdCardNotCheckException() {
        super();
    }

    public IdCardNotCheckException(String message) {
        super(message);
    }
}
