/*
 * Stand-in for the POS vendor SDK interface com.common.callback.IInputListener (no registry
 * serves the SDK); written from what the wrappers in src/main/java/com/common use, not the
 * vendor's code.
 */
package com.common.callback;

/**
 * Listener WiegandRd2Dept passes to the "wiegand" system service's addListener/removeListener.
 * The wrapper calls none of its methods, so this stand-in declares none.
 */
public interface IInputListener {
}
