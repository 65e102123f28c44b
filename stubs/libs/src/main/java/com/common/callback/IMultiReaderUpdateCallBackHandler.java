/*
 * Stand-in for the POS vendor SDK class com.common.callback.IMultiReaderUpdateCallBackHandler (no registry serves the
 * SDK); written from what the wrappers in src/main/java/com/common use, not the vendor's code.
 */
package com.common.callback;

/**
 * InvocationHandler of the proxy a wrapper hands to the service package in place of the caller's
 * IMultiReaderUpdateCallBack: every call on the proxy goes to the same-named method of the listener given here
 * (see ForwardingHandler). A null listener is allowed; calls are then dropped.
 */
public class IMultiReaderUpdateCallBackHandler extends ForwardingHandler {
    public IMultiReaderUpdateCallBackHandler(IMultiReaderUpdateCallBack listener) {
        super(listener);
    }
}
