// Stand-in for Google Play services Maps (play-services-maps). Maps are drawn by the Play services
// renderer, which this build does not have: this map draws no tiles and no markers. It keeps the
// camera, the markers and the listeners as state. The info window of a marker is the one thing it
// shows, as a line of text over the plain map view; tapping it reaches the info-window listener.
package com.google.android.gms.maps;

import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    private final TextView mInfoWindow;
    private final List<Marker> mMarkers = new ArrayList<>();
    private LatLng mCameraTarget;
    private float mCameraZoom;
    private OnMarkerClickListener mOnMarkerClickListener;
    private OnInfoWindowClickListener mOnInfoWindowClickListener;

    GoogleMap(FrameLayout mapView) {
        mInfoWindow = new TextView(mapView.getContext());
        mInfoWindow.setGravity(Gravity.CENTER);
        mInfoWindow.setVisibility(View.GONE);
        mInfoWindow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnInfoWindowClickListener != null) {
                    mOnInfoWindowClickListener.onInfoWindowClick((Marker) v.getTag());
                }
            }
        });
        mapView.addView(mInfoWindow, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    public void moveCamera(CameraUpdate update) {
        mCameraTarget = update.target;
        mCameraZoom = update.zoom;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options.getPosition(), mInfoWindow);
        mMarkers.add(marker);
        return marker;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        mOnMarkerClickListener = listener;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        mOnInfoWindowClickListener = listener;
    }
}
