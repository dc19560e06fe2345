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

    /** Where the camera is after the move. */
    CameraPosition getPosition() {
        return mPosition;
    }
}
