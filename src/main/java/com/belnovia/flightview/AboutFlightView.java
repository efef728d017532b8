/*
 * Shows the app's About page as a local HTML asset in a WebView. Night mode picks the white-text
 * variant, tablets get larger text, and the background is made transparent. A custom WebViewClient
 * catches three asset links and opens the terms, privacy and CCPA screens as activities instead of
 * loading them in the WebView. Action bar items go first to ActionBarHelper, with
 * FlightViewPhoneActivity as the parent screen.
 */
package com.belnovia.flightview;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatDelegate;

import com.belnovia.common.ActionBarHelper;
import com.belnovia.common.BaseAppCompatActivity;

public class AboutFlightView extends BaseAppCompatActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);

		WebView aboutView = findViewById(R.id.about_view);

		if (aboutView != null) {

			aboutView.getSettings().setJavaScriptEnabled(true);
			// The cache is cleared before loading so the page is read fresh from the assets.
			Util.clearWebViewCache(this, aboutView);

			// Only the default night mode set through AppCompatDelegate is checked, and only
			// MODE_NIGHT_YES selects about_white.html. Every other mode, including follow-system,
			// loads about.html.
			int nightMode = AppCompatDelegate.getDefaultNightMode();

			if (nightMode == AppCompatDelegate.MODE_NIGHT_YES) {
				aboutView.loadUrl("file:///android_asset/about_white.html");
			} else {
				aboutView.loadUrl("file:///android_asset/about.html");
			}

			aboutView.setBackgroundColor(Color.TRANSPARENT);

			if (Util.isTablet(this)) {
				aboutView.getSettings().setTextSize(WebSettings.TextSize.NORMAL); // bigger text on tablets
			} else {
				aboutView.getSettings().setTextSize(WebSettings.TextSize.SMALLER);
			}

			aboutView.setWebViewClient(new WebViewClient() {
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					// Returning true for these three exact URLs stops the WebView from trying to
					// load them. Any other URL falls through to the default handling.
					if ("file:///android_asset/terms".equals(url)) {
						Intent intent = new Intent(view.getContext(), TermsOfUse.class);
						view.getContext().startActivity(intent);
						return true;
					} else if ("file:///android_asset/privacy".equals(url)) {
						Intent intent = new Intent(view.getContext(), PrivacyPolicy.class);
						view.getContext().startActivity(intent);
						return true;
					} else if ("file:///android_asset/ccpa".equals(url)) {
						Intent intent = new Intent(view.getContext(), CCPAActivity.class);
						view.getContext().startActivity(intent);
						return true;
					}
					return super.shouldOverrideUrlLoading(view, url);
				}
			});

		}

		Util.displayControlMessages(this);

		ActionBar ab = getSupportActionBar();

		if (ab != null) {
			setupToolbar(ab, "About flightview", true, true);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Items ActionBarHelper does not handle are passed to the superclass.
		boolean handled = ActionBarHelper.onOptionsItemSelected(this, item, FlightViewPhoneActivity.class);

		if (!handled) {
			return super.onOptionsItemSelected(item);
		}

		return handled;
	}

	@Override
	public String getAnalyticsScreenName() {
		return getString(R.string.screen_aboutflightview);
	}
}
