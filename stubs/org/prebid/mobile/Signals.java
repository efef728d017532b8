// Stand-in for the Prebid Mobile SDK, org.prebid.mobile.Signals: OpenRTB signal values.
package org.prebid.mobile;

public final class Signals {

    private Signals() {
    }

    /** OpenRTB API frameworks. */
    public enum Api {
        VPAID_1,
        VPAID_2,
        MRAID_1,
        ORMMA,
        MRAID_2,
        MRAID_3,
        OMID_1
    }

    /** OpenRTB video playback methods. */
    public enum PlaybackMethod {
        AutoPlaySoundOn,
        AutoPlaySoundOff,
        ClickToPlay,
        MouseOver,
        EnterSoundOn,
        EnterSoundOff
    }

    /** OpenRTB video protocols. */
    public enum Protocols {
        VAST_1_0,
        VAST_2_0,
        VAST_3_0,
        VAST_1_0_Wrapper,
        VAST_2_0_Wrapper,
        VAST_3_0_Wrapper,
        VAST_4_0,
        VAST_4_0_Wrapper,
        DAAST_1_0,
        DAAST_1_0_WRAPPER
    }
}
