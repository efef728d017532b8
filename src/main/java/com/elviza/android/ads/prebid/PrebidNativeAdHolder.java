/*
 * Pairs a native ad with the bid price and bidder name read from the server parameters.
 */
package com.elviza.android.ads.prebid;

import android.os.Bundle;

import org.prebid.mobile.PrebidNativeAd;

class PrebidNativeAdHolder {
    PrebidNativeAd ad;
    float bidPrice;
    String bidder;

    /**
     * fs_ keys win over hb_ keys. With neither present, bidPrice stays 0.0 and bidder stays null.
     * A price such as "0.45" becomes 0.45f, while a non-numeric price throws NumberFormatException
     * out of the constructor.
     */
    PrebidNativeAdHolder(PrebidNativeAd ad, Bundle serverParameters) {
        this.ad = ad;
        String key = "fs_pb";
        if (serverParameters.containsKey(key)) {
            bidPrice = Float.parseFloat(serverParameters.getString(key));
        }
        else {
            key = "hb_pb";
            if (serverParameters.containsKey(key)) {
                bidPrice = Float.parseFloat(serverParameters.getString(key));
            }
        }

        key = "fs_bidder";
        if (serverParameters.containsKey(key)) {
            bidder = serverParameters.getString(key);
        }
        else {
            key = "hb_bidder";
            if (serverParameters.containsKey(key)) {
                bidder = serverParameters.getString(key);
            }
        }
    }
}
