/*
 * Stand-in for the POS vendor SDK class com.common.apiutil.NotSupportYetException (no registry serves the SDK);
 * written from what the wrappers in src/main/java/com/common use, not the vendor's code.
 */
package com.common.apiutil;

/** The device does not support the request. */
public class NotSupportYetException extends CommonException {
    private static final long serialVersionUID = 1L;

    public NotSupportYetException() {
        super();
    }

    public NotSupportYetException(String message) {
        super(message);
    }
}
