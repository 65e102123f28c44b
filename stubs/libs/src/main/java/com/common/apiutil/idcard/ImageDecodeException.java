/*
 * Stand-in for the POS vendor SDK class com.common.apiutil.idcard.ImageDecodeException (no registry serves the SDK);
 * written from what the wrappers in src/main/java/com/common use, not the vendor's code.
 */
package com.common.apiutil.idcard;

import com.common.apiutil.CommonException;

/** The ID card's photo could not be decoded. */
public class ImageDecodeException extends CommonException {
    private static final long serialVersionUID = 1L;

    public ImageDecodeException() {
        super();
    }

    public ImageDecodeException(String message) {
        super(message);
    }
}
