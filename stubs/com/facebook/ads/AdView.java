// Stand-in for Facebook Audience Network (com.facebook.ads): a banner view. The ad network is not rebuilt: a load
// fills the view with a plain placeholder marked "Ad" (AdPlaceholder) and reports it loaded.
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.widget.FrameLayout;

import com.belnovia.adstandin.AdPlaceholder;

public class AdView extends FrameLayout implements Ad {

    private final String placementId;
    private final AdSize adSize;

    public AdView(Context context, String placementId, AdSize adSize) {
        super(context);
        this.placementId = placementId;
        this.adSize = adSize;
    }

    @Override
    public String getPlacementId() {
        return placementId;
    }

    @Override
    public void destroy() {
        removeAllViews();
    }

    /**
     * No request is made here: the bid set by withBid is never read, and a load never fails,
     * whereas Audience Network can answer with onError.
     */
    public void loadAd(LoadAdConfig config) {
        final AdListener listener = ((AdViewLoadConfigBuilder) config).listener;
        removeAllViews();
        DisplayMetrics screen = getResources().getDisplayMetrics();
        int widthDp = adSize.getWidth() > 0 ? adSize.getWidth() : Math.round(screen.widthPixels / screen.density);
        addView(AdPlaceholder.banner(getContext(), widthDp, adSize.getHeight()));
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onAdLoaded(AdView.this);
                }
            }
        });
    }

    public AdViewLoadConfigBuilder buildLoadAdConfig() {
        return new AdViewLoadConfigBuilder();
    }

    public static class AdViewLoadConfigBuilder implements LoadAdConfig {
        private AdListener listener;
        private String bid;

        public AdViewLoadConfigBuilder withAdListener(AdListener listener) {
            this.listener = listener;
            return this;
        }

        public AdViewLoadConfigBuilder withBid(String bid) {
            this.bid = bid;
            return this;
        }

        public LoadAdConfig build() {
            return this;
        }
    }
}
