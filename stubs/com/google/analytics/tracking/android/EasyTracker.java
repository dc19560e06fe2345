/*
 * Stand-in for Google Analytics v3 (not served): the tracker that follows activity starts and
 * stops and sends hits. It sends nothing; it records the started activities and the hits.
 */
package com.google.analytics.tracking.android;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class EasyTracker {

    private static EasyTracker sInstance;

    private final List<Map<String, String>> mHits = new ArrayList<Map<String, String>>();
    private int mActiveActivities;

    public static synchronized EasyTracker getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new EasyTracker();
        }
        return sInstance;
    }

    public synchronized void activityStart(Activity activity) {
        mActiveActivities++;
    }

    public synchronized void activityStop(Activity activity) {
        if (mActiveActivities > 0) {
            mActiveActivities--;
        }
    }

    public synchronized void send(Map<String, String> hit) {
        mHits.add(hit);
    }

    public synchronized List<Map<String, String>> getHits() {
        return new ArrayList<Map<String, String>>(mHits);
    }
}
