package com.belnovia.webclients;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Chrome client of the ad web views (Util.getDFPWebView), which allow multiple windows. A window
 * the ad opens (window.open, a target=_blank click) is shown outside the app, in the browser. A
 * full-screen view the ad asks for (an expanded video, say) is laid over the ad's layout and
 * removed again when the ad hides it.
 */
public class FVWebChromeClient extends WebChromeClient {
	private static final String TAG = "FVWebChromeClient";

	private Context mCtx;
	private ViewGroup mLayout;
	private View mCustomView = null;
	private CustomViewCallback mCustomViewCallback = null;

	public FVWebChromeClient(Context context, ViewGroup layout) {
		mCtx = context;
		mLayout = layout;
	}

	/**
	 * The new window is a web view that is never shown: the first address it is asked to load is
	 * handed to the browser.
	 */
	@Override
	public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
		WebView window = new WebView(mCtx);
		window.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView w, String url) {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				try {
					mCtx.startActivity(intent);
				} catch (ActivityNotFoundException e) {
					Log.w(TAG, "No activity to open " + url);
				}
				w.destroy();
				return true;
			}
		});
		WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
		transport.setWebView(window);
		resultMsg.sendToTarget();
		return true;
	}

	@Override
	public void onShowCustomView(View view, CustomViewCallback callback) {
		if (mCustomView != null || mLayout == null) {
			callback.onCustomViewHidden();
			return;
		}
		mCustomView = view;
		mCustomViewCallback = callback;
		mLayout.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
	}

	@Override
	public void onHideCustomView() {
		if (mCustomView == null) {
			return;
		}
		mLayout.removeView(mCustomView);
		mCustomView = null;
		if (mCustomViewCallback != null) {
			mCustomViewCallback.onCustomViewHidden();
			mCustomViewCallback = null;
		}
	}
}
