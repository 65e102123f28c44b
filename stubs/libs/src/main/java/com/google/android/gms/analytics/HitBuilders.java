// Stand-in for Google Analytics' HitBuilders (com.google.android.gms.analytics.HitBuilders); not the library's code.
// Builds hits as plain maps for Tracker.send.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {

    private HitBuilders() {
    }

    /** A screen view hit. */
    public static class ScreenViewBuilder {

        public ScreenViewBuilder() {
        }

        public Map<String, String> build() {
            Map<String, String> hit = new HashMap<>();
            hit.put("hitType", "screenview");
            return hit;
        }
    }
}
