/*
 * Stand-in for the Flurry analytics SDK (the served versions lack onStartSession(Context, String)).
 * It sends nothing; it records the events logged.
 */
package com.flurry.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class FlurryAgent {

    private static final List<String> sEvents = new ArrayList<String>();

    /**
     * Starts no session, whereas Flurry opens one for apiKey.
     */
    public static void onStartSession(Context context, String apiKey) {
    }

    public static void onEndSession(Context context) {
    }

    public static synchronized void logEvent(String eventId) {
        sEvents.add(eventId);
    }

    public static synchronized List<String> getEvents() {
        return new ArrayList<String>(sEvents);
    }
}
