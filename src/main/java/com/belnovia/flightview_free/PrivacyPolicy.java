package com.belnovia.flightview_free;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;
import com.belnovia.common.ActionBarHelper;
import com.belnovia.common.BaseSherlockActivity;
import com.belnovia.phone.FlightViewPhoneActivity;

/**
 * Shows the privacy policy page in a WebView, with a progress bar until the page finishes loading.
 */
public class PrivacyPolicy extends BaseSherlockActivity {
	
	private ProgressBar mProgress = null;

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		
		setContentView(R.layout.privacypolicy);
		
		loadAdLayout();

		mProgress = (ProgressBar)findViewById(R.id.progress);

		WebView web = (WebView)findViewById(R.id.privacypolicy);
 		WebSettings webSettings = web.getSettings();
 		// JavaScript is enabled for the loaded page.
 		webSettings.setJavaScriptEnabled(true);
 		
 		// Nothing here shows the progress bar again, so later navigations inside the WebView run
 		// without it.
 		web.setWebViewClient(new WebViewClient() {
 			@Override
 			public void onPageFinished(WebView view, String url) {
				// When page finished loading, turn off the progress indicator
				if (mProgress != null) {
					mProgress.setVisibility(View.GONE);
				}
 			}
 		});
		web.loadUrl("http://www.skytrack.example/corporate/legal/privacy-policy.aspx");

		ActionBar ab = getSupportActionBar();
		// The action bar may be absent, in which case setup is skipped.
		if (ab != null) {
			// Call the global to setup the action bar, but also indicate that we're at the top
			setupActionBar(ab, getString(R.string.privacypolicy), true, true);
		}
	}

	/**
	 * Gets called when a menu item is tapped, but since there are not action items, this only includes the home button
	 * So if this is not the home button, let the sherlock framework handle it
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = ActionBarHelper.onOptionsItemSelected(this, item, FlightViewPhoneActivity.class);
		if (!result) {
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

}
