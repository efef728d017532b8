/*
 * Sets up the Confiant ad-quality SDK from a key, using a prebid-enabled settings variant when
 * asked. It then initializes the SDK and logs the outcome of each stage through ChocolateLogger.
 * Any Throwable raised during setup or inside the result callback is caught and logged rather than
 * passed to the caller.
 */
package com.elviza.android.ads.quality;

import com.confiant.sdk.Confiant;
import com.confiant.sdk.ConfiantError;
import com.confiant.sdk.Result;
import com.confiant.sdk.Settings;
import com.elviza.android.ads.ChocolateLogger;

import kotlin.Unit;

public class ElvizaAdQuality {
    private static final String TAG = "ElvizaAdQuality";

    /**
     * When usePrebid is true, the four-argument Settings.with receives two nulls and true.
     * Otherwise the key-only overload is used.
     */
    private static Result<Settings, ConfiantError> createSettings(String key, boolean usePrebid) {
        if(usePrebid)
            return Settings.with(key, null, null, true);

        return Settings.with(key);
    }

    public static void initialize(String key, boolean usePrebid){
        try {
            Result<Settings, ConfiantError> settingsResult = createSettings(key, usePrebid);

            // This stays null unless settings creation succeeds, and it is passed to
            // Confiant.initialize either way.
            Settings settings = null;
            if (settingsResult instanceof Result.Success) {
                settings = ((Result.Success<Settings, ConfiantError>) settingsResult).getValue();
                ChocolateLogger.w(TAG, String.format("Ad Quality settings success"));
            } else if (settingsResult instanceof Result.Failure) {
                ConfiantError error = ((Result.Failure<Settings, ConfiantError>) settingsResult).getError();
                ChocolateLogger.w(TAG, String.format("Failed to create Ad Quality Settings: %s %d%n", error.getDescription(), error.getCode()));
            } else {
                ChocolateLogger.w(TAG, String.format("Failed to create Ad Quality Settings"));
            }


            Confiant.initialize(settings, (Result<Unit, ConfiantError> result) -> {
                // This catch handles a throw while the result is being handled, so the callback
                // does not rely on the outer catch.
                try {
                    if (result instanceof Result.Success) {
                        ChocolateLogger.w(TAG, String.format("Successfully initialized Ad Quality SDK%n"));
                    } else if (result instanceof Result.Failure) {
                        ConfiantError error = ((Result.Failure<Unit, ConfiantError>) result).getError();
                        ChocolateLogger.w(TAG, String.format("Failed to initialize Ad Quality SDK: %s %d%n", error.getDescription(), error.getCode()));
                    }
                } catch (Throwable t) {
                    ChocolateLogger.e(TAG, "Ad Quality initialization failed in result: " + t);
                }
            });
        }catch (Throwable t){
            ChocolateLogger.e(TAG, "Ad Quality initialization failed: " + t);
        }
    }
}
