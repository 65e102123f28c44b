/*
 * Stand-in for the POS vendor SDK class com.common.apiutil.CommonException (no registry serves
 * the SDK); written from what the wrappers in src/main/java/com/common use, not the vendor's code.
 */
package com.common.apiutil;

/**
 * Checked base of every device error the wrappers report ({@code throws CommonException}). The
 * wrappers map a failure thrown inside the service package back onto a subclass by looking for
 * the subclass's name in the cause's {@code toString()}, so each subclass's simple name is part of
 * its contract.
 */
public class CommonException extends Exception {
    private static final long serialVersionUID = 1L;

    public CommonException() {
        super();
    }

    public CommonException(String message) {
        super(message);
    }
}
