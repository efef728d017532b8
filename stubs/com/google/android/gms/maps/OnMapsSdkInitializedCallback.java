// Stand-in for Google Play services Maps (play-services-maps): told which renderer the maps SDK uses.
package com.google.android.gms.maps;

public interface OnMapsSdkInitializedCallback {
    void onMapsSdkInitialized(MapsInitializer.Renderer renderer);
}
