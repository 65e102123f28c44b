/*
 * Stand-in for the POS vendor SDK interface com.common.callback.IRSReaderListener (no registry
 * serves the SDK); written from what the wrappers in src/main/java/com/common use, not the
 * vendor's code.
 */
package com.common.callback;

/**
 * Listener a caller hands to RS232Reader / RS485Reader / RSTTLReader. The wrappers only pass it
 * on (to the system service as is, or to the service package behind a proxy built with
 * IRSReaderListenerHandler) and call none of its methods, so this stand-in declares none.
 */
public interface IRSReaderListener {
}
