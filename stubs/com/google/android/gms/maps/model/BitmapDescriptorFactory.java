/*
 * Stand-in for Google Play services Maps (com.google.android.gms.maps.model.BitmapDescriptorFactory):
 * makes marker images from drawable resources.
 */
package com.google.android.gms.maps.model;

public final class BitmapDescriptorFactory {

    private BitmapDescriptorFactory() {
    }

    /** The resource must be a bitmap (a PNG or JPEG drawable), not an XML drawable. */
    public static BitmapDescriptor fromResource(int resourceId) {
        return new BitmapDescriptor(resourceId);
    }
}
