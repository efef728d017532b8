/*
 * Shows a remote web page in a WebView under the app toolbar and ad layout, with a progress bar
 * that is hidden once the page finishes loading. Up and home actions are handled by
 * ActionBarHelper, which targets FlightViewPhoneActivity, and any item it does not handle goes to
 * the default handling.
 */
package com.belnovia.flightview;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.appcompat.app.ActionBar;

import com.belnovia.common.ActionBarHelper;
import com.belnovia.common.BaseAppCompatActivity;

public class PrivacyPolicy extends BaseAppCompatActivity {

	private ProgressBar mProgress = null;

	@Override
    public void onCreate( Bundle savedInstanceState ) {

        super.onCreate( savedInstanceState );

        setContentView( R.layout.privacypolicy );

        loadAdLayout();

        mProgress = (ProgressBar)findViewById(R.id.progress);

        android.webkit.WebView privacyPolicyView = (android.webkit.WebView)findViewById(R.id.privacypolicy);
        // Text is zoomed to 150 percent; the wide viewport with overview mode fits the page to the
        // screen width, and pinch zoom works without on-screen zoom buttons.
        privacyPolicyView.getSettings().setTextZoom(150);
        privacyPolicyView.getSettings().setBuiltInZoomControls(true);
        privacyPolicyView.getSettings().setDisplayZoomControls(false);
        privacyPolicyView.getSettings().setLoadWithOverviewMode(true);
        privacyPolicyView.getSettings().setUseWideViewPort(true);
        privacyPolicyView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(android.webkit.WebView view, String url) {
                // Guard in case the layout has no progress view.
                if (mProgress != null) {
                    mProgress.setVisibility(View.GONE);
                }
            }
        });
        privacyPolicyView.loadUrl("https://www.airtracker.example/privacy-policy/");

        // show actionbar
        ActionBar actionBar =  getSupportActionBar();
        if (actionBar != null) {
            setupToolbar(actionBar, getString(R.string.privacypolicy), true, true);
        }

    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        // The helper gets the first chance at the item, and super handles it only when the helper
        // returns false.
        boolean result = ActionBarHelper.onOptionsItemSelected(this, item, FlightViewPhoneActivity.class);
        if (!result) {
            result = super.onOptionsItemSelected(item);
        }
        return result;
	}

    @Override
    public String getAnalyticsScreenName() {
        return getString(R.string.screen_privacypolicy);
    }

}
