// Stand-in for the Ogury SDK, com.ogury.sdk.Ogury: starting completes locally; no ad service is contacted.
package com.ogury.sdk;

public final class Ogury {

    private static OguryConfiguration configuration;
    private static int childPrivacy;

    private Ogury() {
    }

    public static void start(OguryConfiguration oguryConfiguration) {
        configuration = oguryConfiguration;
    }

    public static void applyChildPrivacy(int childPrivacyTreatment) {
        childPrivacy = childPrivacyTreatment;
    }
}
