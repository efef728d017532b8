// Part of the stand-in for the Elviza ads SDK (com.elviza.android.ads): the SDK's mediation, run
// from a local mediation setting instead of the config its server would send. The setting,
// stubs/res/raw/elviza_mediation.json, names the partners (each with its mediator, the app's own
// classes under com.elviza.android.ads) that a request goes to, in turn until one fills: banners by
// size ("320x50"), interstitials by placement. A size or placement it gives no partner ends in no
// fill. It also says whether app-open ads run, and gives the ad-quality key.
package com.elviza.android.ads;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import com.elviza.android.ads.quality.ElvizaAdQuality;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

final class LocalMediation {

    private static final String TAG = "LocalMediation";

    private static JSONObject setting;
    private static boolean adQualityStarted;

    private LocalMediation() {
    }

    private static synchronized JSONObject setting(Context context) {
        if (setting == null) {
            InputStream in = context.getResources().openRawResource(R.raw.elviza_mediation);
            try {
                setting = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
            } catch (JSONException e) {
                throw new IllegalStateException("elviza_mediation.json", e);
            }
        }
        return setting;
    }

    /** Sets up app-open ads as the setting says and starts each mediator with its partners. */
    static void init(Application application) {
        JSONObject appOpen = setting(application).optJSONObject("app_open");
        if (appOpen != null) {
            ElvizaStateData.d = appOpen.optString("placement", null);
            ElvizaStateData.f = appOpen.optBoolean("wait_screen");
            ElvizaStateData.c = appOpen.optBoolean("enabled");
        }
        Map<String, List<Partner>> byMediator = new LinkedHashMap<>();
        for (Iterator<String> keys = setting(application).optJSONObject("partners").keys(); keys.hasNext(); ) {
            for (Iterator<Partner> it = partners(application, keys.next()); it.hasNext(); ) {
                Partner partner = it.next();
                if (!byMediator.containsKey(partner.mediator)) {
                    byMediator.put(partner.mediator, new ArrayList<Partner>());
                }
                byMediator.get(partner.mediator).add(partner);
            }
        }
        for (List<Partner> partners : byMediator.values()) {
            Mediator mediator = create(partners.get(0), application);
            if (mediator != null) {
                mediator.init(application, partners);
            }
        }
    }

    /** The partners the setting gives a banner size or an interstitial placement, in turn. */
    static Iterator<Partner> partners(Context context, String key) {
        JSONArray entries = setting(context).optJSONObject("partners").optJSONArray(key);
        List<Partner> partners = new ArrayList<>();
        for (int i = 0; entries != null && i < entries.length(); i++) {
            partners.add(new Partner(entries.optJSONObject(i)));
        }
        return partners.iterator();
    }

    /**
     * The mediator of the next partner that takes the request, set up for it, or null when none is
     * left. A request without an ad size is for an interstitial.
     */
    static Mediator next(Iterator<Partner> partners, Context context, AdSize adSize, String placement,
            AdRequest request) {
        while (partners.hasNext()) {
            Mediator mediator = create(partners.next(), context);
            if (mediator == null) {
                continue;
            }
            mediator.mAdSize = adSize;
            mediator.mPlacement = placement;
            mediator.mLvdoAdRequest = request;
            mediator.startTime = System.currentTimeMillis();
            if (adSize == null || mediator.isBannerSupported()) {
                return mediator;
            }
        }
        return null;
    }

    /** The activity on screen, which interstitials show over, or else the given context. */
    static Context activityOr(Context context) {
        Activity activity = ElvizaStateData.g != null ? ElvizaStateData.g.get() : null;
        return activity != null && !activity.isFinishing() ? activity : context;
    }

    /** Ad quality (ElvizaAdQuality) starts with the first banner loaded, when the setting gives its key. */
    static synchronized void adQuality(Context context, Mediator winner) {
        String key = setting(context).optString("ad_quality_key", null);
        if (!adQualityStarted && key != null) {
            adQualityStarted = true;
            ElvizaAdQuality.initialize(key, "prebid".equals(winner.mPartner.getPartnerName()));
        }
    }

    private static Mediator create(Partner partner, Context context) {
        try {
            return Class.forName(partner.mediator).asSubclass(Mediator.class)
                    .getConstructor(Partner.class, Context.class).newInstance(partner, context);
        } catch (ReflectiveOperationException | RuntimeException e) {
            ChocolateLogger.e(TAG, "no mediator for partner " + partner.getPartnerName(), e);
            return null;
        }
    }
}
