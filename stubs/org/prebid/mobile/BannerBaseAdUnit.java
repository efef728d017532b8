// Stand-in for the Prebid Mobile SDK, org.prebid.mobile.BannerBaseAdUnit: a banner ad unit's settings.
package org.prebid.mobile;

import java.util.List;

public abstract class BannerBaseAdUnit {

    final String configId;
    Parameters parameters;

    BannerBaseAdUnit(String configId) {
        this.configId = configId;
    }

    public void setParameters(Parameters parameters) {
        this.parameters = parameters;
    }

    public static class Parameters {
        private List<Signals.Api> api;

        public Parameters() {
        }

        public void setApi(List<Signals.Api> api) {
            this.api = api;
        }
    }
}
