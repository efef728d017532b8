// Stand-in for Google Mobile Ads (play-services-ads), com.google.android.gms.ads.LoadAdError:
// why an ad request failed.
package com.google.android.gms.ads;

public final class LoadAdError {

    private final int code;
    private final String message;

    LoadAdError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    @Override
    public String toString() {
        return "LoadAdError{code=" + code + ", message=" + message + "}";
    }
}
