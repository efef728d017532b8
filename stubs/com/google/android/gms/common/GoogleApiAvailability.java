// Stand-in for Google Play services base (play-services-base): GoogleApiAvailability. This build
// carries stand-ins in place of the Play services client libraries, so it answers as on a device
// without Play services: SERVICE_MISSING. The error texts and the resolvable-error test come from
// the real GoogleApiAvailabilityLight (play-services-basement) it extends.
package com.google.android.gms.common;

import android.content.Context;

public class GoogleApiAvailability extends GoogleApiAvailabilityLight {

    private static final GoogleApiAvailability sInstance = new GoogleApiAvailability();

    GoogleApiAvailability() {
    }

    public static GoogleApiAvailability getInstance() {
        return sInstance;
    }

    @Override
    public int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SERVICE_MISSING;
    }
}
