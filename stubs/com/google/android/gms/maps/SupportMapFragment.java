/*
 * Stand-in for Google Play services Maps (com.google.android.gms.maps.SupportMapFragment), which
 * draws maps from the Play services runtime and so cannot run here. This one keeps the map's
 * markers and camera and shows a plain view; a long press on it is a long press on the map, a
 * tap on it is a tap on the marker at the camera's target.
 */
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * A support-library fragment that holds one map. The map exists as soon as the fragment is
 * attached, so getMap() can be called right after the layout holding it is inflated.
 */
public class SupportMapFragment extends Fragment {

    private GoogleMap mMap;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = new View(inflater.getContext());
        view.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                getMap().performLongClick();
                return true;
            }
        });
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getMap().performClick();
            }
        });
        return view;
    }

    /** The map, or null while the fragment is not attached to an activity. */
    public GoogleMap getMap() {
        if (mMap == null && getActivity() != null) {
            mMap = new GoogleMap(getActivity());
        }
        return mMap;
    }
}
