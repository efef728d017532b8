// Stand-in for Facebook Audience Network (com.facebook.ads): the standard layout of a native ad. A native ad here has
// no assets, so the view is an empty container.
package com.facebook.ads;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

public final class NativeAdView {

    private NativeAdView() {
    }

    public static View render(Context context, NativeAd nativeAd) {
        return new FrameLayout(context);
    }
}
