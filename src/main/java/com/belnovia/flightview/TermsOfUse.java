/*
 * Displays the terms of use from a bundled HTML asset in a WebView, choosing the terms_white.html
 * variant when the app's default night mode is forced on.
 */
package com.belnovia.flightview;

import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.WebView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatDelegate;

import com.belnovia.common.ActionBarHelper;
import com.belnovia.common.BaseAppCompatActivity;

public class TermsOfUse extends BaseAppCompatActivity {
	
	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.terms);

        WebView webViewTerms = (WebView) findViewById(R.id.terms);
        Util.clearWebViewCache(this, webViewTerms);
        	
        // Only MODE_NIGHT_YES picks terms_white.html; follow-system and every other mode get
        // terms.html.
        if (AppCompatDelegate.getDefaultNightMode() == AppCompatDelegate.MODE_NIGHT_YES) {
        	webViewTerms.loadUrl("file:///android_asset/terms_white.html");
        } else {
	        webViewTerms.loadUrl("file:///android_asset/terms.html");
        }
        // Fully transparent ARGB, so the activity's own background shows through the page.
        webViewTerms.setBackgroundColor(0x00000000);
        // 100 * .75 gives a text zoom of 75, showing the page text at 75% of normal size.
        webViewTerms.getSettings().setTextZoom((int) (100 * .75));
            
        Util.displayControlMessages(this);
        
        ActionBar actionbar = getSupportActionBar();
        if (actionbar != null) {
			setupToolbar(actionbar, "Terms of Use", true, true);
		}
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The helper handles the item first with FlightViewPhoneActivity as its target; the base
		// class gets whatever it leaves.
		boolean handled = ActionBarHelper.onOptionsItemSelected(this, item,
				FlightViewPhoneActivity.class);
		if (!handled) {
			handled = super.onOptionsItemSelected(item);
		}

		return handled;
	}
	
	/* (non-Javadoc)
	 * @see com.belnovia.common.BaseAppCompatActivity#getAnalyticsScreenName()
	 */
	@Override
	public String getAnalyticsScreenName()
	{
		String screenName = getString(R.string.screen_termsofuse);
		return screenName;
	}
}
