// Stand-in for the Ogury SDK, com.ogury.ed.OguryThumbnailAd: a small floating ad. Nothing is
// fetched: every load ends in onAdError (no ad loaded), and show() reports that no ad is loaded.
package com.ogury.ed;

import android.app.Activity;
import android.content.Context;

public class OguryThumbnailAd {

    private final String adUnitId;
    private OguryThumbnailAdListener listener;
    private String[] whiteListPackages;
    private String[] whiteListFragmentPackages;
    private String[] blackListActivities;
    private String[] blackListFragments;

    public OguryThumbnailAd(Context context, String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setListener(OguryThumbnailAdListener listener) {
        this.listener = listener;
    }

    /**
     * This stub only stores the four lists and never reads them. In the Ogury SDK, they decide on
     * which activities and fragments the thumbnail stays on screen.
     */
    public void setWhiteListPackages(String... packages) {
        whiteListPackages = packages;
    }

    public void setWhiteListFragmentPackages(String... packages) {
        whiteListFragmentPackages = packages;
    }

    public void setBlackListActivities(String... activityClassNames) {
        blackListActivities = activityClassNames;
    }

    public void setBlackListFragments(String... fragmentClassNames) {
        blackListFragments = fragmentClassNames;
    }

    public void load() {
        NoFill.report(error -> {
            if (listener != null) {
                listener.onAdError(error);
            }
        }, NoFill.NO_AD_LOADED, "No ad available for ad unit " + adUnitId);
    }

    public boolean isLoaded() {
        return false;
    }

    public void show(Activity activity) {
        reportNotLoaded();
    }

    public void show(Activity activity, int xMargin, int yMargin) {
        reportNotLoaded();
    }

    public void show(Activity activity, OguryThumbnailGravity gravity, int xMargin, int yMargin) {
        reportNotLoaded();
    }

    private void reportNotLoaded() {
        NoFill.report(error -> {
            if (listener != null) {
                listener.onAdError(error);
            }
        }, NoFill.AD_NOT_LOADED, "No ad loaded for ad unit " + adUnitId);
    }
}
