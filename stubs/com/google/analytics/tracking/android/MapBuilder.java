/*
 * Stand-in for Google Analytics v3 (not served): builds one hit, which the tracker stand-in drops.
 */
package com.google.analytics.tracking.android;

import java.util.HashMap;
import java.util.Map;

public class MapBuilder {

    public static MapBuilder createEvent(String category, String action, String label, Long value) {
        return new MapBuilder();
    }

    public Map<String, String> build() {
        return new HashMap<String, String>();
    }
}
