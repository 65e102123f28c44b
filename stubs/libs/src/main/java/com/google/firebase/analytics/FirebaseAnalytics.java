// Stand-in for Firebase Analytics' FirebaseAnalytics (com.google.firebase.analytics.FirebaseAnalytics); not the library's code.
// Keeps every logged event (name and a copy of its parameters) in memory; no network.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public final class FirebaseAnalytics {

    /** Event names. */
    public static class Event {
        public static final String SCREEN_VIEW = "screen_view";

        protected Event() {
        }
    }

    /** Event parameter names. */
    public static class Param {
        public static final String SCREEN_NAME = "screen_name";

        protected Param() {
        }
    }

    private static FirebaseAnalytics instance;

    private final List<String> eventNames = new ArrayList<>();
    private final List<Bundle> eventParams = new ArrayList<>();

    private FirebaseAnalytics() {
    }

    /** The one instance for the process. */
    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) instance = new FirebaseAnalytics();
        return instance;
    }

    /** Keeps the event; params may be null. */
    public synchronized void logEvent(String name, Bundle params) {
        eventNames.add(name);
        eventParams.add(params != null ? new Bundle(params) : null);
    }
}
