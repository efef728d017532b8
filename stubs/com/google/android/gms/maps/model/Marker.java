// Stand-in for Google Play services Maps (play-services-maps): a marker on the stand-in map. It
// keeps position, title and icon; showInfoWindow puts the title in the map's info-window text.
package com.google.android.gms.maps.model;

import android.view.View;
import android.widget.TextView;

public final class Marker {
    private final LatLng mPosition;
    private final TextView mInfoWindow;
    private String mTitle;
    private BitmapDescriptor mIcon;

    public Marker(LatLng position, TextView infoWindow) {
        mPosition = position;
        mInfoWindow = infoWindow;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public void setIcon(BitmapDescriptor icon) {
        mIcon = icon;
    }

    public void showInfoWindow() {
        mInfoWindow.setText(mTitle);
        mInfoWindow.setTag(this);
        mInfoWindow.setVisibility(View.VISIBLE);
    }
}
