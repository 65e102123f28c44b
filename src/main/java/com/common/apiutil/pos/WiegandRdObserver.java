package com.common.apiutil.pos;

import android.util.Log;

import java.util.Observable;
import java.util.Observer;

/**
 * Adapts Observer notifications to a WiegandRdlistener by passing on only the first ';'-separated
 * field.
 */
public class WiegandRdObserver implements Observer {
    private final static String TAG = "WiegandRdObserver";
    private WiegandRdlistener mWiegandRdlistener = null;

    public WiegandRdObserver(WiegandRdlistener listener) {
        this.mWiegandRdlistener = listener;
    }

    /**
     * A null arg or a null listener throws NullPointerException. A payload with no ';' is passed
     * on whole; for example "123;456" delivers "123".
     */
    @Override
    public void update(Observable o, Object arg) {
        Log.e(TAG, "update: " + arg.toString());
        // only the first ';'-separated field is passed on
        String[] data = arg.toString().split(";");
        mWiegandRdlistener.onRecv(data[0]);
    }
}
