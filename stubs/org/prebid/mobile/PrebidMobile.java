// Stand-in for the Prebid Mobile SDK, org.prebid.mobile.PrebidMobile: SDK settings; initialisation
// completes locally and no Prebid Server is contacted.
package org.prebid.mobile;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * initializeSdk ignores its context and always ends in onSdkInit, posted to the main thread, while
 * the real SDK first checks its server status and can report a failure instead.
 */
public final class PrebidMobile {

    private static String prebidServerAccountId = "";
    private static Host prebidServerHost = Host.CUSTOM;
    private static boolean shareGeoLocation;
    private static boolean pbsDebug;
    private static String storedAuctionResponse;
    private static boolean initialized;

    private PrebidMobile() {
    }

    public static void setPrebidServerAccountId(String accountId) {
        prebidServerAccountId = accountId;
    }

    public static void setPrebidServerHost(Host host) {
        prebidServerHost = host;
    }

    public static void setShareGeoLocation(boolean share) {
        shareGeoLocation = share;
    }

    public static void setPbsDebug(boolean debug) {
        pbsDebug = debug;
    }

    public static void setStoredAuctionResponse(String response) {
        storedAuctionResponse = response;
    }

    public static void initializeSdk(Context context, final SdkInitializationListener listener) {
        initialized = true;
        if (listener != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    listener.onSdkInit();
                }
            });
        }
    }
}
