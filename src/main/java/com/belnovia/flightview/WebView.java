/*
 * Full-screen activity that shows a title and loads a URL, both passed as intent extras, in an
 * embedded web view with JavaScript enabled. The view is rebuilt in every onResume and by the
 * refresh button, and each rebuild clears the web cache and reloads the URL. A page client shows a
 * connecting dialog when loading starts and dismisses it when loading finishes. onPause also
 * dismisses the dialog and detaches the refresh listener.
 */
package com.belnovia.flightview;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.belnovia.common.BaseAppCompatActivity;

public class WebView extends BaseAppCompatActivity {
    private String mTitle = null;
    private String mUrl = null;

    private ProgressDialog mProgress = null;

    @Override
    protected void onCreate (Bundle icicle){
        super.onCreate(icicle);

        Bundle extras = getIntent().getExtras();

        if (icicle != null) {
            mTitle = icicle.getString("title");
            mUrl = icicle.getString("url");
        }

        // Intent extras are applied after saved state, so when both exist the extras win.
        if (extras != null) {
            mTitle = extras.getString("title");
            mUrl = extras.getString("url");
        }

        ActionBar toolbar = getSupportActionBar();
        if (toolbar != null) {
            // The action bar is hidden; the title is shown in the layout's own text view instead.
            toolbar.hide();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        loadView();
    }

    /**
     * setContentView replaces the previous view tree, so each refresh gets a fresh web view and a
     * new click listener.
     */
    private void loadView() {
        setContentView(R.layout.webview);

        TextView textView = findViewById(R.id.title);
        textView.setText(mTitle);

        android.webkit.WebView webView = findViewById(R.id.web);
        webView.setWebViewClient(new FVWebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        Util.clearWebViewCache(this, webView);
        webView.loadUrl(mUrl);

        final View refresh = findViewById(R.id.refresh);
        refresh.setOnClickListener(view -> loadView());
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Closes a dialog left showing when the activity leaves the foreground; the next page
        // start creates a new one.
        if (mProgress != null && mProgress.isShowing()) {
            try {
                mProgress.dismiss();
			} catch (Exception e) {
				e.printStackTrace();
			}
            mProgress = null;
        }

        View refresh = findViewById(R.id.refresh);

        if (refresh != null) {
            refresh.setOnClickListener(null);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putString("title", mTitle);
        outState.putString("url", mUrl);
    }

    protected void cleanup() {
        View refresh = findViewById(R.id.refresh);

        if (refresh != null) {
            refresh.setOnClickListener(null);
        }
    }

    final class FVWebViewClient extends WebViewClient {
        @Override
        public void onPageFinished(android.webkit.WebView webView,String url) {
            super.onPageFinished(webView, url);

            if (mProgress != null && mProgress.isShowing()) {
                try {
                    mProgress.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                mProgress = null;
            }

        }

        @Override
        public void onPageStarted(android.webkit.WebView webView, String url, Bitmap favicon) {
            super.onPageStarted(webView, url, favicon);

            // Only one dialog at a time: a new one appears only after the previous one was
            // dismissed and the field cleared.
            if (mProgress == null && !isFinishing()) {
                mProgress = ProgressDialog.show(webView.getContext(), "", "Connecting...", true, true);
            }
        }
    }
}
