// Stand-in for Google Play services Maps (play-services-maps). There is no map renderer in this
// build (the stand-in map shows a plain view), so initializing only reports back the renderer that
// was asked for.
package com.google.android.gms.maps;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;

public final class MapsInitializer {

    public enum Renderer {
        LEGACY,
        LATEST
    }

    private MapsInitializer() {
    }

    public static int initialize(Context context, Renderer preferredRenderer, OnMapsSdkInitializedCallback callback) {
        if (callback != null) {
            callback.onMapsSdkInitialized(preferredRenderer);
        }
        return ConnectionResult.SUCCESS;
    }
}
