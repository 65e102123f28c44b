/*
 * Stand-in for the POS vendor SDK class com.common.apiutil.printer.TimeoutException (no registry serves the SDK);
 * written from what the wrappers in src/main/java/com/common use, not the vendor's code.
 */
package com.common.apiutil.printer;

/** A printer timeout; the printer package names it unqualified, and it is a kind of com.common.apiutil.TimeoutException. */
public class TimeoutException extends com.common.apiutil.TimeoutException {
    private static final long serialVersionUID = 1L;

    public TimeoutException() {
        super();
    }

    public TimeoutException(String message) {
        super(message);
    }
}
