/*
 * Stand-in for the Salesforce Mobile SDK's EventsObservable (not served): the SDK's hook for
 * observing its screens. Nothing in the app observes them, so events are only logged.
 */
package com.salesforce.androidsdk.util;

import android.util.Log;

public class EventsObservable {

    private static final String TAG = EventsObservable.class.getSimpleName();
    private static final EventsObservable INSTANCE = new EventsObservable();

    public enum EventType {
        AuthWebViewCreateComplete,
        LoginActivityCreateComplete
    }

    public static EventsObservable get() {
        return INSTANCE;
    }

    public void notifyEvent(EventType type, Object data) {
        Log.d(TAG, "Event " + type);
    }
}
