// Stand-in for the Ogury SDK, com.ogury.ed.OguryThumbnailAdListener.
package com.ogury.ed;

import com.ogury.core.OguryError;

public interface OguryThumbnailAdListener {
    void onAdLoaded();

    void onAdDisplayed();

    void onAdClicked();

    void onAdClosed();

    void onAdError(OguryError error);
}
