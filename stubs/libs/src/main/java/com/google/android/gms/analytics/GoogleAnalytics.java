// Stand-in for Google Analytics' GoogleAnalytics (com.google.android.gms.analytics.GoogleAnalytics); not the library's code.
// Hands out trackers and keeps its settings in memory; nothing is ever dispatched or sent.
package com.google.android.gms.analytics;

import android.content.Context;

public final class GoogleAnalytics {

    private static GoogleAnalytics instance;

    private int localDispatchPeriodSeconds = 1800;

    private GoogleAnalytics() {
    }

    /** The one instance for the process. */
    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) instance = new GoogleAnalytics();
        return instance;
    }

    /** Kept only; there is no dispatching. */
    public void setLocalDispatchPeriod(int seconds) {
        localDispatchPeriodSeconds = seconds;
    }

    /** A new tracker; the configuration resource id is kept, not read. */
    public Tracker newTracker(int configResId) {
        return new Tracker(configResId);
    }
}
