/*
 * Sends one named event to both Flurry and Google Analytics; the Analytics event uses category
 * general_action with the name as both action and label, and is skipped when no tracker is
 * returned.
 */
package com.telterel.cardreader.utils;

import android.content.Context;

import com.flurry.android.FlurryAgent;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

public class FCAnalyticsUtils {

    public static void logEvent(Context context, String event) {
        FlurryAgent.logEvent(event);

        EasyTracker easyTracker = EasyTracker.getInstance(context);
        if (easyTracker != null)
            easyTracker.send(MapBuilder.createEvent("general_action", event, event, null).build());
    }

}
