// Stand-in for the Prebid Mobile SDK, org.prebid.mobile.NativeEventTracker: a requested event tracker.
package org.prebid.mobile;

import java.util.ArrayList;
import java.util.List;

public class NativeEventTracker {

    public enum EVENT_TYPE {
        IMPRESSION
    }

    public enum EVENT_TRACKING_METHOD {
        IMAGE,
        JS
    }

    private final EVENT_TYPE event;
    private final List<EVENT_TRACKING_METHOD> methods;

    public NativeEventTracker(EVENT_TYPE event, List<EVENT_TRACKING_METHOD> methods) {
        this.event = event;
        this.methods = new ArrayList<>(methods);
    }
}
