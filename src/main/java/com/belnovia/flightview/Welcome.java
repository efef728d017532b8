/*
 * First-run screen that shows one of two panels depending on whether the user is logged in, and
 * sends every button to the main phone activity with extras saying what to do next. It also saves
 * the current app version name in the app preferences as the version for which this screen was
 * shown. Analytics see it under a screen name taken from resources.
 */
package com.belnovia.flightview;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.belnovia.analytics.HitInfo;
import com.belnovia.analytics.RecordableScreen;

public class Welcome extends Activity implements RecordableScreen {
    /**
     * Forwarded as the offline extra on every launch; nothing here changes it from false.
     */
    private boolean mOffline = false;
    private Context mCtx = null;

    @Override
    protected void onCreate (Bundle icicle) {
        super.onCreate(icicle);

        mCtx = this;

        setContentView(R.layout.welcome);

        View loggedIn = findViewById(R.id.loggedin);
        View notLoggedIn = findViewById(R.id.notloggedin);

        // Are we logged in?
        if (Util.loggedIn(mCtx)) {
            loggedIn.setVisibility(View.VISIBLE);
            notLoggedIn.setVisibility(View.GONE);

            Button ok = findViewById(R.id.okbutton);
            ok.setOnClickListener(view -> {
                Intent intent = new Intent(mCtx, FlightViewPhoneActivity.class);
                intent.putExtra("offline", mOffline);
                // finish only marks this activity to close, so startActivity below still runs and
                // the welcome screen leaves the back stack.
                finish();
                startActivity(intent);
            });
        }
        else {
            loggedIn.setVisibility(View.GONE);
            notLoggedIn.setVisibility(View.VISIBLE);

            Button registernow = findViewById(R.id.registernow);
            registernow.setOnClickListener(view -> {
                Intent intent = new Intent(mCtx, FlightViewPhoneActivity.class);
                intent.putExtra("signup", true);
                intent.putExtra("offline", mOffline);
                finish();
                startActivity(intent);
            });

            Button login = findViewById(R.id.login);
            login.setOnClickListener(view -> {
                Intent intent = new Intent(mCtx, FlightViewPhoneActivity.class);
                intent.putExtra("login", true);
                intent.putExtra("offline", mOffline);
                finish();
                startActivity(intent);
            });

            Button later = findViewById(R.id.later);
            later.setOnClickListener(view -> {
                Intent intent = new Intent(mCtx, FlightViewPhoneActivity.class);
                intent.putExtra("offline", mOffline);
                finish();
                startActivity(intent);
            });
        }

        // Runs on every creation whichever panel is shown; if the package lookup fails, the
        // exception is printed and the preferences are not written.
        try {
            Util.FVPreferences preferences = Util.readPreferences(mCtx);
            PackageInfo pkgInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            preferences.mWelcomeShownVersion = pkgInfo.versionName;
            Util.writePreferences(mCtx, preferences);
        }
        catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public String getAnalyticsScreenName() {
        return getString(R.string.screen_welcome);
    }

    @Override
    public HitInfo getAnalyticsHitInfo() {
        return null;
    }
}
