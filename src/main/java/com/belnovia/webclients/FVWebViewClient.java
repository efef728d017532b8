package com.belnovia.webclients;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Web view client of the ad web views (Util.getDFPWebView). The ad itself is loaded as data;
 * any link the user follows from it, such as an ad click, opens outside the app instead of
 * replacing the ad in its small view.
 */
public class FVWebViewClient extends WebViewClient {
	private static final String TAG = "FVWebViewClient";

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			view.getContext().startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Log.w(TAG, "No activity to open " + url);
		}
		return true;
	}
}
