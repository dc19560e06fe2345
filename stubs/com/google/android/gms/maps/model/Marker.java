/*
 * Stand-in for Google Play services Maps (com.google.android.gms.maps.model.Marker): a marker shown
 * on the map, with its position and icon.
 */
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class Marker {

    private final LatLng mPosition;
    private final Bitmap mIcon;

    public Marker(LatLng position, Bitmap icon) {
        mPosition = position;
        mIcon = icon;
    }

    public LatLng getPosition() {
        return mPosition;
    }

    /** The decoded icon, or null for the default marker. */
    public Bitmap getIcon() {
        return mIcon;
    }
}
