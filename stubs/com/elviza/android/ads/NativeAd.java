// Stand-in for the Elviza ads SDK (com.elviza.android.ads): a mediated native ad, itself the view
// that shows it. No ad is ever loaded, so it stays empty and not ready. The obfuscated member
// name b() is the SDK's own.
package com.elviza.android.ads;

import android.content.Context;
import android.widget.FrameLayout;

public class NativeAd extends FrameLayout {

    private int template;
    private NativeAdListener nativeAdListener;
    private OnPaidEventListener paidEventListener;

    public NativeAd(Context context) {
        super(context);
    }

    /** 0 small template, 1 medium template. */
    public void setTemplate(int template) {
        this.template = template;
    }

    public void setNativeAdListener(NativeAdListener listener) {
        this.nativeAdListener = listener;
    }

    public void setOnPaidEventListener(OnPaidEventListener listener) {
        this.paidEventListener = listener;
    }

    /** CPM of the loaded ad in dollars; 0 when none is loaded. */
    public float getCpm() {
        return 0f;
    }

    /**
     * Hands refreshing over to the hosting BannerAd. This ad keeps no refresh timer of its own, so
     * there is nothing to stop.
     */
    public void b() {
    }

    public boolean isReady() {
        return false;
    }

    public String getWinningPartnerName() {
        return null;
    }

    public void onPause() {
    }

    public void onResume() {
    }

    public void destroyView() {
        removeAllViews();
        nativeAdListener = null;
    }
}
