/*
 * Stand-in for Google Play services Maps (com.google.android.gms.maps.model.BitmapDescriptor): names
 * the image a marker is drawn with; the map decodes it when the marker is added.
 */
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {

    private final int mResourceId;

    BitmapDescriptor(int resourceId) {
        mResourceId = resourceId;
    }

    public int getResourceId() {
        return mResourceId;
    }
}
