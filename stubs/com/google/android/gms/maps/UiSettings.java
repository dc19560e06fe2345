/*
 * Stand-in for Google Play services Maps (com.google.android.gms.maps.UiSettings): keeps whether
 * the map's gestures are on.
 */
package com.google.android.gms.maps;

public class UiSettings {

    private boolean mGesturesEnabled = true;

    /** Scroll, zoom, tilt and rotate gestures together. */
    public void setAllGesturesEnabled(boolean enabled) {
        mGesturesEnabled = enabled;
    }

    public boolean isScrollGesturesEnabled() {
        return mGesturesEnabled;
    }
}
