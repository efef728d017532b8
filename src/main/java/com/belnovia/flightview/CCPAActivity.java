/*
 * Shows the CCPA privacy page in a WebView below an action bar titled "CCPA".
 */
package com.belnovia.flightview;

import android.os.Bundle;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

public class CCPAActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ccpa);
        getSupportActionBar().setTitle("CCPA");

        WebView view = (WebView) this.findViewById(R.id.webview);
        view.loadUrl("https://company.example/privacy-policy/ccpa.asp");
        // Overview mode together with a wide viewport zooms the page out to fit the screen width.
        view.getSettings().setLoadWithOverviewMode(true);
        view.getSettings().setUseWideViewPort(true);
    }
}
