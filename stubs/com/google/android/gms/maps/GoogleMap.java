/*
 * Stand-in for Google Play services Maps (com.google.android.gms.maps.GoogleMap): keeps the
 * markers added and the camera position set, and hands taps to the listeners.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GoogleMap {

    public interface OnMapLongClickListener {
        void onMapLongClick(LatLng latLng);
    }

    public interface OnMarkerClickListener {
        /** True consumes the tap. */
        boolean onMarkerClick(Marker marker);
    }

    private final Context mContext;
    private final UiSettings mUiSettings = new UiSettings();
    private final List<Marker> mMarkers = new ArrayList<Marker>();
    private CameraPosition mCameraPosition = new CameraPosition(new LatLng(0, 0), 2f);
    private OnMapLongClickListener mOnMapLongClickListener;
    private OnMarkerClickListener mOnMarkerClickListener;

    GoogleMap(Context context) {
        mContext = context;
    }

    public void setOnMapLongClickListener(OnMapLongClickListener listener) {
        mOnMapLongClickListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        mOnMarkerClickListener = listener;
    }

    public UiSettings getUiSettings() {
        return mUiSettings;
    }

    /** The icon is decoded from its resource, which must be a bitmap. */
    public Marker addMarker(MarkerOptions options) {
        Bitmap icon = null;
        if (options.getIcon() != null) {
            icon = BitmapFactory.decodeResource(mContext.getResources(), options.getIcon().getResourceId());
            if (icon == null) {
                throw new IllegalArgumentException("Marker icon is not a bitmap: " + options.getIcon().getResourceId());
            }
        }
        Marker marker = new Marker(options.getPosition(), icon);
        mMarkers.add(marker);
        return marker;
    }

    public void moveCamera(CameraUpdate update) {
        mCameraPosition = update.getPosition();
    }

    public CameraPosition getCameraPosition() {
        return mCameraPosition;
    }

    /** The markers shown, in the order they were added. */
    public List<Marker> getMarkers() {
        return Collections.unmodifiableList(mMarkers);
    }

    /** A long press on the map's view: a long press at the camera's target. */
    void performLongClick() {
        if (mOnMapLongClickListener != null) {
            mOnMapLongClickListener.onMapLongClick(mCameraPosition.target);
        }
    }

    /** A tap on the map's view: a tap on the last marker added at the camera's target, if any. */
    void performClick() {
        for (int i = mMarkers.size() - 1; i >= 0; i--) {
            Marker marker = mMarkers.get(i);
            if (marker.getPosition().equals(mCameraPosition.target)) {
                if (mOnMarkerClickListener != null) {
                    mOnMarkerClickListener.onMarkerClick(marker);
                }
                return;
            }
        }
    }
}
