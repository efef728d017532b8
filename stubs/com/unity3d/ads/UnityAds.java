// Stand-in for the Unity Ads SDK, com.unity3d.ads.UnityAds: initialisation completes locally, and
// a show puts a plain placeholder marked "Ad" (AdPlaceholder) full screen over the activity.
package com.unity3d.ads;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.belnovia.adstandin.AdPlaceholder;

public final class UnityAds {

    public enum UnityAdsInitializationError {
        INTERNAL_ERROR,
        INVALID_ARGUMENT
    }

    public enum UnityAdsLoadError {
        NO_FILL
    }

    public enum UnityAdsShowError {
        NOT_READY
    }

    public enum UnityAdsShowCompletionState {
        SKIPPED,
        COMPLETED
    }

    private static boolean initialized;
    private static boolean debugMode;
    private static String gameId;
    private static boolean testMode;

    private UnityAds() {
    }

    public static void initialize(Context context, final String gameId, boolean testMode,
            final IUnityAdsInitializationListener listener) {
        final boolean valid = context != null && gameId != null && !gameId.isEmpty();
        if (valid) {
            UnityAds.gameId = gameId;
            UnityAds.testMode = testMode;
            initialized = true;
        }
        if (listener == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (valid) {
                    listener.onInitializationComplete();
                } else {
                    listener.onInitializationFailed(UnityAdsInitializationError.INVALID_ARGUMENT,
                            "Invalid game id: " + gameId);
                }
            }
        });
    }

    public static boolean isInitialized() {
        return initialized;
    }

    public static void setDebugMode(boolean debugMode) {
        UnityAds.debugMode = debugMode;
    }

    /**
     * This stub shows without checking for initialize() or a prior load, and COMPLETED is the only
     * end state it passes on. The Unity Ads SDK instead calls onUnityAdsShowFailure when the
     * placement is not ready, and it can end a show as SKIPPED.
     */
    public static void show(Activity activity, final String placementId, final IUnityAdsShowListener showListener) {
        AdPlaceholder.fullscreen(activity, new Runnable() {
            @Override
            public void run() {
                showListener.onUnityAdsShowStart(placementId);
            }
        }, new Runnable() {
            @Override
            public void run() {
                showListener.onUnityAdsShowComplete(placementId, UnityAdsShowCompletionState.COMPLETED);
            }
        });
    }
}
