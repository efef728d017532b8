/*
 * Parses a JSON configuration string into Prebid request settings. These cover the server host,
 * account and config IDs with optional overrides, test bid values, size percentages, timing
 * numbers and native asset sizes. They also cover video lists of APIs, MIME types, protocols and
 * playback methods, plus free-form targeting pairs. Missing scalar keys fall back to defaults,
 * some of them null, while missing list or map keys leave the field null. The private converters
 * map numeric list codes to Prebid Signals enums and drop unknown codes.
 */
package com.elviza.android.ads.prebid;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.prebid.mobile.Signals;

/**
 * Extra request parameters parsed from a JSON string.
 */
class RequestExtras {
    @SuppressWarnings("unused")
    String hostOverride, host;
    @SuppressWarnings("unused")
    String accountIdOverride, accountId;
    @SuppressWarnings("unused")
    String configIdOverride, configId;
    @SuppressWarnings("unused")
    List<Signals.Api> apis;
    @SuppressWarnings("unused")
    String storedAuctionResponse;
    /**
     * Both are -1 when their keys are absent.
     */
    @SuppressWarnings("unused")
    int minWidthPerc, minHeightPerc;
    @SuppressWarnings("unused")
    String testBidder, testBidAmount;
    @SuppressWarnings("unused")
    int delayCheck, skipDelay, maxDuration;
    @SuppressWarnings("unused")
    boolean usePbGam;
    /**
     * Stays null unless custom_targeting is present.
     */
    Map<String, String> customTargeting;
    List<Signals.PlaybackMethod> playbackMethods;
    List<Signals.Protocols> protocols;

    // Native ad settings
    @SuppressWarnings("unused")
    int nativeImageWidth, nativeImageHeight, nativeIconSize, nativeTitleLength;

    // Video settings
    List<String> mimes;

    /**
     * Throws JSONException for text that is not a JSON object and for list entries of the wrong
     * type. A non-numeric api_list entry such as "x" therefore aborts the whole parse rather than
     * being skipped.
     */
    RequestExtras(String ext) throws JSONException {
        JSONObject extJO = new JSONObject(ext);
        host = extJO.optString("host", "https://s2s.prebid-server.example/openrtb2/auction");
        accountId = extJO.optString("account_id", "YOUR_ACCOUNT_ID");
        configId = extJO.optString("config_id", "YOUR_CONFIG_ID");
        // The null fallback means an absent key leaves these fields null rather than empty.
        testBidder = extJO.optString("test_bidder", null);
        testBidAmount = extJO.optString("test_bid_amount", null);
        minWidthPerc = extJO.optInt("min-width-perc", -1);
        minHeightPerc = extJO.optInt("min-height-perc", -1);
        usePbGam = extJO.optBoolean("use_pb_gam", true);
        delayCheck = extJO.optInt("delay_chk", 0);
        skipDelay = extJO.optInt("skip_delay", 10);
        maxDuration = extJO.optInt("max_duration", 30);
        nativeImageWidth = extJO.optInt("nt_img_width", 150);
        nativeImageHeight = extJO.optInt("nt_img_height", 50);
        nativeIconSize = extJO.optInt("nt_ico_sz", 20);
        nativeTitleLength = extJO.optInt("nt_title_len", 80);

        // Non-empty a2 (account_id), h2 (host) or c2 (config_id) override the values above.
        accountIdOverride = extJO.optString("a2", "");
        hostOverride = extJO.optString("h2", "");
        configIdOverride = extJO.optString("c2", "");
        // An h2 of "" leaves the host from "host" or its default in place.
        host = (!hostOverride.isEmpty()) ? hostOverride : host;
        configId = !configIdOverride.isEmpty() ? configIdOverride : configId;
        accountId = !accountIdOverride.isEmpty() ? accountIdOverride : accountId;

        // apis
        if (extJO.has("api_list")) {
            JSONArray jsonArray = extJO.getJSONArray("api_list");
            apis = new ArrayList<>(jsonArray.length());
            for (int i = 0; i < jsonArray.length(); ++i) {
                Signals.Api api = toApi(jsonArray.getInt(i));
                if (api != null) {
                    apis.add(api);
                }
            }
        }

        // mimes
        if (extJO.has("mimes")) {
            JSONArray jsonArray = extJO.getJSONArray("mimes");
            mimes = new ArrayList<>(jsonArray.length());
            for (int i = 0; i < jsonArray.length(); ++i) {
                mimes.add(jsonArray.getString(i));
            }
        }

        // protocols
        if (extJO.has("protocols")) {
            JSONArray jsonArray = extJO.getJSONArray("protocols");
            protocols = new ArrayList<>(jsonArray.length());
            for (int i = 0; i < jsonArray.length(); ++i) {
                Signals.Protocols protocol = toProtocol(jsonArray.getInt(i));
                if (protocol != null) {
                    protocols.add(protocol);
                }
            }
        }

        // playbackMethods
        if (extJO.has("playback_methods")) {
            JSONArray jsonArray = extJO.getJSONArray("playback_methods");
            playbackMethods = new ArrayList<>(jsonArray.length());
            for (int i = 0; i < jsonArray.length(); ++i) {
                Signals.PlaybackMethod playbackMethod = toPlaybackMethod(jsonArray.getInt(i));
                if (playbackMethod != null) {
                    playbackMethods.add(playbackMethod);
                }
            }
        }

        // customTargeting - key/value can be whatever they want
        if (extJO.has("custom_targeting")) {
            customTargeting = new HashMap<>();
            JSONObject customTargetingJO = extJO.getJSONObject("custom_targeting");
            Iterator<String> keys = customTargetingJO.keys();
            while (keys.hasNext()){
                String key = keys.next();
                // Values are read with getString, so every stored value is a string.
                Object value = customTargetingJO.getString(key);
                customTargeting.put(key, value.toString());
            }
        }

        // Empty is ok to pass with this json {"stored_auction_response": ""}
        storedAuctionResponse = extJO.optString("stored_auction_response", null);
    }

    /**
     * Maps the integer codes 1 to 7 to the Api constants in order; any other value returns null,
     * and the caller drops it.
     */
    private Signals.Api toApi(int value) {
        switch (value) {
            case 1:
                return Signals.Api.VPAID_1;
            case 2:
                return Signals.Api.VPAID_2;
            case 3:
                return Signals.Api.MRAID_1;
            case 4:
                return Signals.Api.ORMMA;
            case 5:
                return Signals.Api.MRAID_2;
            case 6:
                return Signals.Api.MRAID_3;
            case 7:
                return Signals.Api.OMID_1;
            default:
                return null;
        }
    }

    /**
     * Codes 1 to 6 map to playback methods; for example, 2 gives AutoPlaySoundOff and 7 gives
     * null.
     */
    private Signals.PlaybackMethod toPlaybackMethod(int value) {
        switch (value) {
            case 1:
                return Signals.PlaybackMethod.AutoPlaySoundOn;
            case 2:
                return Signals.PlaybackMethod.AutoPlaySoundOff;
            case 3:
                return Signals.PlaybackMethod.ClickToPlay;
            case 4:
                return Signals.PlaybackMethod.MouseOver;
            case 5:
                return Signals.PlaybackMethod.EnterSoundOn;
            case 6:
                return Signals.PlaybackMethod.EnterSoundOff;
            default:
                return null;
        }
    }

    /**
     * Codes 1 to 10 map to VAST and DAAST protocol constants; for example, 7 gives VAST_4_0 and 4
     * gives VAST_1_0_Wrapper.
     */
    private Signals.Protocols toProtocol(int value) {
        switch (value) {
            case 1:
                return Signals.Protocols.VAST_1_0;
            case 2:
                return Signals.Protocols.VAST_2_0;
            case 3:
                return Signals.Protocols.VAST_3_0;
            case 4:
                return Signals.Protocols.VAST_1_0_Wrapper;
            case 5:
                return Signals.Protocols.VAST_2_0_Wrapper;
            case 6:
                return Signals.Protocols.VAST_3_0_Wrapper;
            case 7:
                return Signals.Protocols.VAST_4_0;
            case 8:
                return Signals.Protocols.VAST_4_0_Wrapper;
            case 9:
                return Signals.Protocols.DAAST_1_0;
            case 10:
                return Signals.Protocols.DAAST_1_0_WRAPPER;
            default:
                return null;
        }
    }

    /**
     * True only when host, account ID and config ID are all non-null.
     */
    boolean isValid() {
        return (host != null && accountId != null && configId != null);
    }

    @Override
    public String toString() {
        // Lists only the connection settings, apis, stored response and size percentages.
        return "host: " + host +
                " account_id: " + accountId +
                " config_id: " + configId +
                " apis: " + apis +
                " stored_auction_response: " + storedAuctionResponse +
                " min-width-perc: " + minWidthPerc +
                " min-height-perc: " + minHeightPerc;
    }
}
