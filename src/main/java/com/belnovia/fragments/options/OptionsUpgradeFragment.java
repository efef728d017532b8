/*
 * Shows the upgrade screen as a WebView that loads one of two bundled HTML pages, picked by the
 * value Util.getMarket returns. It draws on a transparent background and uses a smaller text size
 * on non-tablets.
 */
package com.belnovia.fragments.options;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.actionbarsherlock.app.SherlockFragment;
import com.belnovia.flightview_free.R;
import com.belnovia.flightview_free.Util;

public class OptionsUpgradeFragment extends SherlockFragment {
    public static final String TAG = "options_upgrade";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_options_upgrade, container, false);

        WebView terms = v.findViewById(R.id.eliteupgrade_view);
        // JavaScript is enabled and the cache is cleared before loading, so the bundled page is
        // read fresh.
        terms.getSettings().setJavaScriptEnabled(true);
        Util.clearWebViewCache(getActivity(), terms);
        // A market value of 2 selects the alternate asset page; any other value loads the default
        // page.
        if (Util.getMarket (getActivity()) == 2) {                 // Amazon market
            terms.loadUrl ("file:///android_asset/eliteupgrade_amzn_tablet.html");
        } else {
            terms.loadUrl("file:///android_asset/eliteupgrade_tablet.html");
        }
        // Fully transparent ARGB, so the layout behind shows through.
        terms.setBackgroundColor(0x00000000);  //make the background transparent
        if (Util.isTablet (getActivity())) {
            terms.getSettings().setTextSize (WebSettings.TextSize.NORMAL);
        } else {
            terms.getSettings().setTextSize(WebSettings.TextSize.SMALLER);
        }

        return v;
    }
}
