/*
 * Stand-in for the POS vendor SDK class com.common.apiutil.TimeoutException (no registry serves the SDK);
 * written from what the wrappers in src/main/java/com/common use, not the vendor's code.
 */
package com.common.apiutil;

/** The device did not answer (or no card came) within the time allowed. */
public class TimeoutException extends CommonException {
    private static final long serialVersionUID = 1L;

    public TimeoutException() {
        super();
    }

    public TimeoutException(String message) {
        super(message);
    }
}
