// Stand-in for Google Analytics' Tracker (com.google.android.gms.analytics.Tracker); not the library's code.
// Keeps its settings and every hit sent to it in memory (each hit stamped with the screen name
// set at the time); no network.
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker {

    /** Key the stand-in adds to each kept hit for the screen name set when it was sent. */
    static final String SCREEN_NAME_KEY = "screenName";

    private final int configResId;
    private final List<Map<String, String>> sentHits = new ArrayList<>();
    private String screenName;
    private boolean autoActivityTracking;
    private boolean exceptionReporting;
    private boolean advertisingIdCollection;

    Tracker(int configResId) {
        this.configResId = configResId;
    }

    public void enableAutoActivityTracking(boolean enabled) {
        autoActivityTracking = enabled;
    }

    public void enableExceptionReporting(boolean enabled) {
        exceptionReporting = enabled;
    }

    public void enableAdvertisingIdCollection(boolean enabled) {
        advertisingIdCollection = enabled;
    }

    /** Screen name stamped on the hits sent from now on. */
    public synchronized void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    /** Keeps a copy of the hit, with the current screen name added. */
    public synchronized void send(Map<String, String> params) {
        Map<String, String> hit = params != null ? new HashMap<>(params) : new HashMap<String, String>();
        if (screenName != null) hit.put(SCREEN_NAME_KEY, screenName);
        sentHits.add(hit);
    }
}
