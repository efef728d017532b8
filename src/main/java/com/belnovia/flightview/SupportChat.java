package com.belnovia.flightview;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import im.crisp.sdk.Crisp;

/**
 * A helper class for displaying the crisp activity so support can be contacted.
 */
public class SupportChat extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Crisp is initialized before getInstance is called and before the chat layout is
        // inflated.
        Crisp.initialize(this);
        Crisp.getInstance().setWebsiteId("YOUR_CRISP_WEBSITE_ID");
        setContentView(R.layout.activity_support_chat);
    }
}
