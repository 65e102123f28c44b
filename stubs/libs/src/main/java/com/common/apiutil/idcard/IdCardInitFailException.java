/*
 * Stand-in for the POS vendor SDK class com.common.apiutil.idcard.IdCardInitFailException (no registry serves the SDK);
 * written from what the wrappers in src/main/java/com/common use, not the vendor's code.
 */
package com.common.apiutil.idcard;

import com.common.apiutil.CommonException;

/** The ID-card reader could not be initialised. */
public class IdCardInitFailException extends CommonException {
    private static final long serialVersionUID = 1L;

    public IdCardInitFailException() {
        super();
    }

    public IdCardInitFailException(String message) {
        super(message);
    }
}
