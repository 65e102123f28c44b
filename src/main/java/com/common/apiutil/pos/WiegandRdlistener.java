package com.common.apiutil.pos;

/**
 * Callback for received Wiegand data; see WiegandRdObserver for how the message string is derived.
 */
public interface WiegandRdlistener {
    /**
     * wiegand RD listener event
     *
     * @param msg the received message string
     */
    void onRecv(String msg);
}
