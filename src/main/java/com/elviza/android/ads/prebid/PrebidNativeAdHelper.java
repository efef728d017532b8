/*
 * Builds and fills Prebid native ads. createAdUnit describes the requested ad: a social-centric
 * content-feed placement with an impression tracker and title, icon, main image, sponsored,
 * description and call-to-action assets sized from RequestExtras. populateNativeAdView later
 * copies a received PrebidNativeAd into a layout that must contain the media, body, icon, CTA,
 * disclaimer and title views. Images in that layout are loaded asynchronously through
 * DownloadBitmapTask.
 */
package com.elviza.android.ads.prebid;

import android.content.Context;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elviza.android.ads.ChocolateLogger;

import java.util.ArrayList;
import java.util.List;

import org.prebid.mobile.NativeAdUnit;
import org.prebid.mobile.NativeDataAsset;
import org.prebid.mobile.NativeEventTracker;
import org.prebid.mobile.NativeImageAsset;
import org.prebid.mobile.NativeTitleAsset;
import org.prebid.mobile.PrebidNativeAd;
import org.prebid.mobile.api.mediation.MediationNativeAdUnit;

class PrebidNativeAdHelper {
    private static final String logTag = "PrebidNativeAdHelper";

    /**
     * Layout IDs are looked up and cast without null checks, so a layout missing one of them fails
     * with an exception. The method returns the same view it was given.
     */
    static ViewGroup populateNativeAdView(ViewGroup nativeAdView, int assetCount, PrebidNativeAd prebidNativeAd) {
        Context context = nativeAdView.getContext();

        // Only an assetCount of 1 fills the main image and body text; any other count leaves those
        // two views as they are and fills only the other fields.
        if (assetCount == 1) {
            final ImageView mainImage = new ImageView(context);
            mainImage.setScaleType(ImageView.ScaleType.FIT_XY);
            // The ImageView is placed right away and gets its bitmap when the download task
            // finishes.
            DownloadBitmapTask.loadImage(context, prebidNativeAd.getImageUrl(), mainImage);
            FrameLayout mediaContainer = (FrameLayout) nativeAdView.findViewById(R.id.media_view_container);
            // Clearing each container first means a second fill of the same view replaces the old
            // children instead of stacking them.
            mediaContainer.removeAllViews();
            mediaContainer.addView(mainImage, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

            TextView bodyTV = (TextView) nativeAdView.findViewById(R.id.body);
            bodyTV.setText(prebidNativeAd.getDescription());
            ChocolateLogger.i(logTag, "prebidNativeAd.getDescription(): " + prebidNativeAd.getDescription());
        }

        // Icon
        final ImageView iconImage = new ImageView(context);
        iconImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        int iconSize = context.getResources().getDimensionPixelSize(R.dimen.fs_nt_ad_icon_size);
        iconImage.setLayoutParams(new LinearLayout.LayoutParams(iconSize, iconSize));
        DownloadBitmapTask.loadImage(context, prebidNativeAd.getIconUrl(), iconImage);
        FrameLayout iconContainer = (FrameLayout) nativeAdView.findViewById(R.id.icon_container);
        iconContainer.removeAllViews();
        iconContainer.addView(iconImage, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // CTA
        Button ctaBtn = (Button) nativeAdView.findViewById(R.id.cta);
        ctaBtn.setText(prebidNativeAd.getCallToAction());

        // Sponsored By
        TextView sponsoredByTV = new TextView(context);
        // getDimension already returns pixels, so the size is applied in pixel units and is not
        // scaled a second time.
        sponsoredByTV.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.fs_nt_ad_indicator_text_size));
        sponsoredByTV.setText(prebidNativeAd.getSponsoredBy());
        FrameLayout disclaimerContainer = (FrameLayout) nativeAdView.findViewById(R.id.disclaimer_container);
        disclaimerContainer.removeAllViews();
        disclaimerContainer.addView(sponsoredByTV, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        ChocolateLogger.i(logTag, "prebidNativeAd.getSponsoredBy(): " + prebidNativeAd.getSponsoredBy());

        // Title
        TextView titleTV = (TextView) nativeAdView.findViewById(R.id.primary);
        titleTV.setText(prebidNativeAd.getTitle());
        ChocolateLogger.i(logTag, "prebidNativeAd.getTitle(): " + prebidNativeAd.getTitle());

        return nativeAdView;
    }

    static MediationNativeAdUnit createAdUnit(String configId, Bundle serverParameters, RequestExtras requestExtras) {
        MediationNativeAdUnit mediationNativeAdUnit = new MediationNativeAdUnit(configId, serverParameters);
        mediationNativeAdUnit.setContextType(NativeAdUnit.CONTEXT_TYPE.SOCIAL_CENTRIC);
        mediationNativeAdUnit.setPlacementType(NativeAdUnit.PLACEMENTTYPE.CONTENT_FEED);
        mediationNativeAdUnit.setContextSubType(NativeAdUnit.CONTEXTSUBTYPE.GENERAL_SOCIAL);

        List<NativeEventTracker.EVENT_TRACKING_METHOD> trackers = new ArrayList<>();
        trackers.add(NativeEventTracker.EVENT_TRACKING_METHOD.IMAGE);
        trackers.add(NativeEventTracker.EVENT_TRACKING_METHOD.JS);
        // If building the tracker throws, the error is logged and the unit is still returned
        // without a tracker.
        try {
            mediationNativeAdUnit.addEventTracker(new NativeEventTracker(NativeEventTracker.EVENT_TYPE.IMPRESSION, trackers));
        } catch (Exception e) {
            ChocolateLogger.e(logTag, "NativeEventTracker exception: " + e);
        }

        // Title, main image and sponsored are marked required; icon, description and CTA are left
        // at the library's default.
        NativeTitleAsset title = new NativeTitleAsset();
        // nativeTitleLength is 80 when the JSON omits nt_title_len.
        title.setLength(requestExtras.nativeTitleLength);
        title.setRequired(true);
        mediationNativeAdUnit.addAsset(title);

        // The same size is passed for all four dimension arguments, so with the default of 20 the
        // icon is requested as 20 by 20.
        NativeImageAsset icon = new NativeImageAsset(requestExtras.nativeIconSize, requestExtras.nativeIconSize, requestExtras.nativeIconSize, requestExtras.nativeIconSize);
        icon.setImageType(NativeImageAsset.IMAGE_TYPE.ICON);
        mediationNativeAdUnit.addAsset(icon);

        // Width and height are each passed twice, which gives 150 by 50 with the RequestExtras
        // defaults.
        NativeImageAsset mainImage = new NativeImageAsset(requestExtras.nativeImageWidth, requestExtras.nativeImageHeight, requestExtras.nativeImageWidth, requestExtras.nativeImageHeight);
        mainImage.setImageType(NativeImageAsset.IMAGE_TYPE.MAIN);
        mainImage.setRequired(true);
        mediationNativeAdUnit.addAsset(mainImage);

        NativeDataAsset sponsored = new NativeDataAsset();
        sponsored.setDataType(NativeDataAsset.DATA_TYPE.SPONSORED);
        sponsored.setRequired(true);
        mediationNativeAdUnit.addAsset(sponsored);

        NativeDataAsset descText = new NativeDataAsset();
        descText.setDataType(NativeDataAsset.DATA_TYPE.DESC);
        mediationNativeAdUnit.addAsset(descText);

        NativeDataAsset ctaText = new NativeDataAsset();
        ctaText.setDataType(NativeDataAsset.DATA_TYPE.CTATEXT);
        mediationNativeAdUnit.addAsset(ctaText);

        return mediationNativeAdUnit;
    }

}
