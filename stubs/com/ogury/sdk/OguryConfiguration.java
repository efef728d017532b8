// Stand-in for the Ogury SDK, com.ogury.sdk.OguryConfiguration: the asset key the SDK starts with.
package com.ogury.sdk;

import android.content.Context;

public class OguryConfiguration {

    final Context context;
    final String assetKey;

    private OguryConfiguration(Context context, String assetKey) {
        this.context = context;
        this.assetKey = assetKey;
    }

    public static class Builder {
        private final Context context;
        private final String assetKey;

        public Builder(Context context, String assetKey) {
            this.context = context;
            this.assetKey = assetKey;
        }

        public OguryConfiguration build() {
            return new OguryConfiguration(context, assetKey);
        }
    }
}
