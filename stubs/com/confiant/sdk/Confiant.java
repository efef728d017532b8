// Stand-in for the Confiant ad-quality SDK, com.confiant.sdk.Confiant: initialisation completes
// locally (no ad scanning, nothing is fetched).
package com.confiant.sdk;

import android.os.Handler;
import android.os.Looper;

import java.util.function.Consumer;

import kotlin.Unit;

public final class Confiant {

    private static Settings settings;

    private Confiant() {
    }

    public static void initialize(final Settings settings, final Consumer<Result<Unit, ConfiantError>> completion) {
        final Result<Unit, ConfiantError> result;
        if (settings == null) {
            result = new Result.Failure<>(new ConfiantError(ConfiantError.INVALID_SETTINGS, "No settings"));
        } else {
            Confiant.settings = settings;
            result = new Result.Success<>(Unit.INSTANCE);
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                completion.accept(result);
            }
        });
    }
}
