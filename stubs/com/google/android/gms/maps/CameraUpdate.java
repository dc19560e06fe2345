/*
 * Stand-in for Google Play services Maps (com.google.android.gms.maps.CameraUpdate): a camera move
 * that GoogleMap.moveCamera applies.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public final class CameraUpdate {

    private final CameraPosition mPosition;

    CameraUpdate(CameraPosition position) {
        mPosition = position;
    }

    /** The camera position after this move, starting from current. */
    CameraPosition apply(CameraPosition current) {
        return mPosition;
    }
}
