// Stand-in for Firebase Crashlytics' FirebaseCrashlytics (com.google.firebase.crashlytics.FirebaseCrashlytics); not the library's code.
// Keeps the collection switch and the custom keys in memory; nothing is reported.
package com.google.firebase.crashlytics;

import java.util.LinkedHashMap;
import java.util.Map;

public final class FirebaseCrashlytics {

    private static FirebaseCrashlytics instance;

    private final Map<String, String> customKeys = new LinkedHashMap<>();
    private boolean collectionEnabled;

    private FirebaseCrashlytics() {
    }

    /** The one instance for the process. */
    public static synchronized FirebaseCrashlytics getInstance() {
        if (instance == null) instance = new FirebaseCrashlytics();
        return instance;
    }

    public synchronized void setCrashlyticsCollectionEnabled(boolean enabled) {
        collectionEnabled = enabled;
    }

    /** Sets (or replaces) a key attached to crash reports. */
    public synchronized void setCustomKey(String key, String value) {
        customKeys.put(key, value);
    }
}
