// Stand-in for the Unity Ads SDK, com.unity3d.services.banners.BannerView: a banner. Unity Ads is
// not rebuilt: a load fills it with a plain placeholder marked "Ad" (AdPlaceholder), unless it has
// no placement id.
package com.unity3d.services.banners;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.widget.RelativeLayout;

import com.belnovia.adstandin.AdPlaceholder;

public class BannerView extends RelativeLayout {

    public interface IListener {
        void onBannerLoaded(BannerView bannerAdView);

        void onBannerClick(BannerView bannerAdView);

        void onBannerFailedToLoad(BannerView bannerAdView, BannerErrorInfo errorInfo);

        void onBannerLeftApplication(BannerView bannerAdView);
    }

    private final String placementId;
    private final UnityBannerSize size;
    private IListener listener;

    public BannerView(Activity activity, String placementId, UnityBannerSize size) {
        super(activity);
        this.placementId = placementId;
        this.size = size;
    }

    public void setListener(IListener listener) {
        this.listener = listener;
    }

    public void load() {
        // not View.post: the view is attached only after it has loaded
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener == null) {
                    return;
                }
                if (placementId == null) {
                    listener.onBannerFailedToLoad(BannerView.this,
                            new BannerErrorInfo("No placement to fill", BannerErrorCode.NO_FILL));
                    return;
                }
                removeAllViews();
                addView(AdPlaceholder.banner(getContext(), size.width, size.height));
                listener.onBannerLoaded(BannerView.this);
            }
        });
    }
}
