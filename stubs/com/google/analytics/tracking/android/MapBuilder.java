/*
 * Stand-in for Google Analytics v3 (not served): builds the fields of one hit.
 */
package com.google.analytics.tracking.android;

import java.util.HashMap;
import java.util.Map;

public class MapBuilder {

    private final Map<String, String> mFields = new HashMap<String, String>();

    /** An event hit; a null label or value leaves that field out. */
    public static MapBuilder createEvent(String category, String action, String label, Long value) {
        MapBuilder builder = new MapBuilder();
        builder.set("hitType", "event");
        builder.set("eventCategory", category);
        builder.set("eventAction", action);
        builder.set("eventLabel", label);
        builder.set("eventValue", value == null ? null : value.toString());
        return builder;
    }

    private void set(String name, String value) {
        if (value != null) {
            mFields.put(name, value);
        }
    }

    public Map<String, String> build() {
        return new HashMap<String, String>(mFields);
    }
}
