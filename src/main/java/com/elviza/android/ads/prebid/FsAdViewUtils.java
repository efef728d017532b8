/*
 * Looks for header-bidding markup inside an ad view. It first gathers the WebViews in the view
 * tree. It then reads each page's body HTML through JavaScript, starting from the last WebView
 * found and moving backwards one at a time, until a page holds a bidder key together with its
 * matching price key. The outcome goes to an FsPbBidderListener through its found or not-found
 * callback. Separately, isPrebid asks a remote endpoint whether three given values mark an ad as
 * prebid.
 */
package com.elviza.android.ads.prebid;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.elviza.android.ads.ChocolateLogger;
import com.elviza.android.ads.HttpMessage;

import java.util.ArrayList;
import java.util.List;

final class FsAdViewUtils {

    private static final String logTag = "PrebidMediatorU";
    private static final String HB_BIDDER_KEY = "hb_bidder";
    private static final String HB_PB_KEY = "hb_pb";
    private static final String FS_BIDDER_KEY = "fs_bidder";
    private static final String FS_PB_KEY = "fs_pb";

    private static final String INNER_HTML_SCRIPT = "document.body.innerHTML";

    /**
     * Depth-first walk. A WebView is collected without looking at its children, and a view that is
     * not a ViewGroup ends its branch, so a plain View as the root yields nothing.
     */
    private static void collectWebViews(View view, List<WebView> webViews) {
        if (!(view instanceof ViewGroup)) {
            return;
        }
        final ViewGroup vg = (ViewGroup) view;
        if (vg instanceof WebView) {
            webViews.add((WebView)vg);
        }
        else {
            for (int i = 0; i < vg.getChildCount(); ++i) {
                collectWebViews(vg.getChildAt(i), webViews);
            }
        }
    }

    private static void scanWebViews(List<WebView> webViews, final FsPbBidderListener listener) {
        scanWebViewAt(webViews, webViews.size() - 1, listener);
    }

    /**
     * Each WebView is evaluated only after the previous callback has arrived, so one search has at
     * most one script evaluation pending. The recursion moves from index to index-1 and reports
     * not-found after index 0.
     */
    private static void scanWebViewAt(final List<WebView> webViews, final int index, final FsPbBidderListener listener) {
        WebView wv = webViews.get(index);

        // Web Scripting - Must have API Level >= 19.
        wv.evaluateJavascript(INNER_HTML_SCRIPT, new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String html) {
                // Both keys of one pair must appear: hb_bidder with hb_pb, or fs_bidder with
                // fs_pb. A page with hb_bidder and only fs_pb does not match.
                if ((html.contains(HB_BIDDER_KEY) && html.contains(HB_PB_KEY)) || (html.contains(FS_BIDDER_KEY) && html.contains(FS_PB_KEY))) {
                    listener.onPrebidFound("" + html);
                }
                else {
                    tryPrevious();
                }
            }

            private void tryPrevious() {
                if (index-1 >= 0) {
                    scanWebViewAt(webViews, index-1, listener);
                }
                else {
                    listener.onPrebidNotFound();
                }
            }
        });
    }

    /**
     * Find prebid script.
     *
     * @param view             the view
     * @param listener         the listener
     */
    void findPrebid(final View view, final FsPbBidderListener listener) {
        if (view == null) {
            listener.onPrebidNotFound();
            return;
        }

        List<WebView> webViews = new ArrayList<>(2);
        collectWebViews(view, webViews);
        if (webViews.size() == 0) {
            listener.onPrebidNotFound();
            return;
        }

        scanWebViews(webViews, listener);
    }

    /**
     * Single check if the backend identifies the ad as prebid.
     *
     * @param p1 1st check value
     * @param p2 2nd check value
     * @param p3 3rd check value
     * @return true if detected as prebid
     */
    boolean isPrebid(String p1, String p2, String p3) {
        // The three values are appended to the query as given, without encoding.
        String url = "https://serve.adserver.example/adserver/ssp/bchk?p1="+p1+"&p2="+p2+"&p3="+p3;
        try {
            String response = new HttpMessage(url).getString().trim();
            ChocolateLogger.i(logTag, "isPrebid response: " + response + " url: " + url);
            // Only a trimmed body of exactly "1" counts; any other answer or any exception gives
            // false.
            return response.equals("1");
        } catch (Exception e) {
            ChocolateLogger.w(logTag, "isPrebid failed" + e);
            return false;
        }
    }
}
