// Stand-in for the Prebid Mobile SDK, org.prebid.mobile.addendum.AdViewUtils: finds the size of a
// Prebid creative by reading the size key out of the HTML rendered in the ad view's WebViews.
package org.prebid.mobile.addendum;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class AdViewUtils {

    public interface PbFindSizeListener {
        void success(int width, int height);

        void failure(PbFindSizeError error);
    }

    private static String hbSizePrefix = "hb_size";

    private AdViewUtils() {
    }

    public static void setHbSizePrefix(String prefix) {
        hbSizePrefix = prefix;
    }

    public static void findPrebidCreativeSize(View adView, final PbFindSizeListener listener) {
        final List<WebView> webViews = new ArrayList<>();
        collectWebViews(adView, webViews);
        if (webViews.isEmpty()) {
            listener.failure(new PbFindSizeError(PbFindSizeError.NO_WEB_VIEW, "The ad view holds no WebView"));
            return;
        }
        search(webViews, webViews.size() - 1,
                Pattern.compile(Pattern.quote(hbSizePrefix) + "\\W{0,8}(\\d+)x(\\d+)"), listener);
    }

    private static void collectWebViews(View view, List<WebView> webViews) {
        if (view instanceof WebView) {
            webViews.add((WebView) view);
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectWebViews(group.getChildAt(i), webViews);
            }
        }
    }

    private static void search(final List<WebView> webViews, final int index, final Pattern pattern,
            final PbFindSizeListener listener) {
        webViews.get(index).evaluateJavascript("document.body.innerHTML", new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String html) {
                Matcher m = html != null ? pattern.matcher(html) : null;
                if (m != null && m.find()) {
                    listener.success(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)));
                } else if (index > 0) {
                    search(webViews, index - 1, pattern, listener);
                } else {
                    listener.failure(new PbFindSizeError(PbFindSizeError.NO_SIZE_IN_HTML,
                            "No " + hbSizePrefix + " in the creative HTML"));
                }
            }
        });
    }
}
