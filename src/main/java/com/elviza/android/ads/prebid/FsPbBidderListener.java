/*
 * Callbacks through which FsAdViewUtils reports the outcome of a prebid search.
 */
package com.elviza.android.ads.prebid;

interface FsPbBidderListener {
    void onPrebidNotFound();
    void onPrebidFound(String code);
}
