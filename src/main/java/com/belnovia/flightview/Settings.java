/*
 * Settings screen for the account, codeshare display, dark mode, units, and notification sound and
 * vibration. The whole layout is rebuilt by loadView on every onResume, so changes made in the
 * login, profile or system settings screens show up on return, and logout calls onResume to
 * redraw. Most options are read from Util preferences and saved by a fresh read-modify-write on
 * each change, while dark mode is stored through SharedPreferencesUtil. On Android O and later,
 * sound and vibration are read from the app's notification channel and edited in the system
 * channel settings. On older versions they are stored in the preferences, and the sound is chosen
 * with a ringtone picker whose result arrives in onActivityResult.
 */
package com.belnovia.flightview;

import android.app.NotificationChannel;
import android.content.Context;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.DialogFragment;

import com.facebook.login.LoginManager;
import com.belnovia.analytics.FAUtil;
import com.belnovia.common.ActionBarHelper;
import com.belnovia.common.BaseAppCompatActivity;
import com.belnovia.db.FlightViewDbHelper;
import com.belnovia.dialog.UnitsDialogFragment;
import com.belnovia.fcm.SharedPreferencesUtil;
import com.belnovia.userdb.SyncManager;

import java.util.HashMap;
import java.util.Map;

public class Settings extends BaseAppCompatActivity implements UnitsDialogFragment.UnitsDialogListener {

    /**
     * Set in onResume before loadView; every listener built there uses it.
     */
    private Context mCtx = null;
    /**
     * Handed to the units dialog so that its positive click calls onUnitsDialogPositiveClick on
     * this activity.
     */
    private UnitsDialogFragment.UnitsDialogListener mListener = this;
    /**
     * Current sound: null or "" means the default sound, RINGTONE_SILENT means none, and anything
     * else is a ringtone URI string.
     */
    String mSoundUriString = null;

    public static String RINGTONE_SILENT = "silent";
    /**
     * Request code that onActivityResult checks to recognise the ringtone picker's reply.
     */
    private static int RINGTONE_REQUEST = 999;
    private SharedPreferencesUtil sharedPreferencesUtil;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Created in onCreate because loadView, which runs from onResume after onCreate, reads the
        // dark mode flag through it.
        sharedPreferencesUtil = new SharedPreferencesUtil(this);
    }

    @Override
    protected void onResume() {

        mCtx = this;

        // Rebuilding on every resume replaces the content view and all listeners, so state changed
        // on other screens is shown.
        loadView();

        super.onResume();
    }

    private void loadView() {

        setContentView(R.layout.settings);
        
        // show actionbar
        final ActionBar actionBar =  getSupportActionBar();
        if (actionBar != null) {
            setupToolbar(actionBar, getString(R.string.settings), true, true);
        }

        Util.FVPreferences prefs = Util.readPreferences(mCtx);
        
    	View login = (View) findViewById(R.id.userlayout);
        View myprofile = (View) findViewById(R.id.myprofilelayout);
    	View logout = (View) findViewById(R.id.logout);
    	View loginlayout = (View) findViewById(R.id.loginlayout);
        View signuplayout = (View) findViewById(R.id.signuplayout);
    	// When logged out, only the login and signup rows are visible; when logged in, the email,
    	// profile and logout rows are visible.
    	if (!Util.loggedIn(mCtx)) {
        	login.setVisibility(View.GONE);
            myprofile.setVisibility(View.GONE);
            logout.setVisibility(View.GONE);
        	loginlayout.setVisibility(View.VISIBLE);
            signuplayout.setVisibility(View.VISIBLE);

        	loginlayout.setOnClickListener(v -> {
                Intent login1 = new Intent(mCtx, Login.class);
                startActivity(login1);
            });
            signuplayout.setOnClickListener(v -> {
                Intent intent = new Intent(mCtx, Signup.class);
                intent.putExtra("calling_page", 1);
                startActivity(intent);
            });
        }
    	else {
            login.setVisibility(View.VISIBLE);
            myprofile.setVisibility(View.VISIBLE);
            logout.setVisibility(View.VISIBLE);
        	loginlayout.setVisibility(View.GONE);
            signuplayout.setVisibility(View.GONE);

        	TextView user = (TextView) findViewById(R.id.user);
        	user.setText(prefs.mEmail);

            myprofile.setOnClickListener(v -> {
                Intent intent = new Intent(mCtx, Profile.class);
                startActivity(intent);
                FAUtil.logEvent(this, "profile_details");
            });

            logout.setOnClickListener(v -> {

                // Logout ends the Facebook session, blanks the stored account fields, resets the
                // local database and the sync state, then redraws the screen.
                LoginManager.getInstance().logOut();

                Util.FVPreferences prefs1 = Util.readPreferences(mCtx);
                prefs1.mEmail = "";
                prefs1.mAlternateEmails = "";
                prefs1.mPassword = "";
                prefs1.mFirst = "";
                prefs1.mLast = "";
                prefs1.mAirline = "";
                prefs1.mAirport = "";
                prefs1.mCookie = "";
                Util.writePreferences(mCtx, prefs1);

                FlightViewDbHelper db = new FlightViewDbHelper(mCtx);
                db.open();
                db.resetDataBase();
                db.close();
                SyncManager.resetLastSynCalled();

                // Running onResume again rebuilds the layout, which now shows the logged-out rows.
                onResume();
                Util.showInfoErrorDialog(this, "Logged Out", "You have logged out of your airtracker account.");
            });
    	}

        CheckBox codeshares = (CheckBox)findViewById(R.id.codeshares);
        codeshares.setChecked(prefs.mShowCodeshares);
        codeshares.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // Reads fresh preferences so that a stale copy loaded by loadView cannot overwrite
            // fields saved since then.
            Util.FVPreferences prefs12 = Util.readPreferences(mCtx);
            prefs12.mShowCodeshares = isChecked;
            Util.writePreferences(mCtx, prefs12);
        });

        SwitchCompat switchCompat = (SwitchCompat) findViewById(R.id.switchTheme);
        // dark mode off by default
        if (sharedPreferencesUtil.getBoolean("dark_mode_on",false)) {
            switchCompat.setChecked(true);
        }
       switchCompat.setOnCheckedChangeListener((buttonview,isChecked) -> {
            // Toggles according to the stored flag rather than isChecked; the two agree because
            // the switch was initialised from the same flag.
            if (!sharedPreferencesUtil.getBoolean("dark_mode_on",false)) {
               // setDefaultNightMode applies to the whole app, not just this screen.
               AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
               FAUtil.logEvent(getApplicationContext(), "dark_mode_on");
               sharedPreferencesUtil.putBoolean("dark_mode_on", true);
           } else {
               AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
               sharedPreferencesUtil.putBoolean("dark_mode_on", false);
           }
       });

        TextView units = (TextView)findViewById(R.id.units);
        // mUnits true means imperial and false means metric.
        if (prefs.mUnits) {
            units.setText(getString(R.string.imperial));
        }
        else {
            units.setText(getString(R.string.metric));
        }
        // The dialog is created on each tap with this activity as its listener.
        findViewById(R.id.unitslayout).setOnClickListener(v -> {
            UnitsDialogFragment dialog = new UnitsDialogFragment();
            dialog.setListener(mListener);
            dialog.show(getSupportFragmentManager(), "units");
        });

        // On O and later the notification channel is the source of the sound, so stored
        // preferences are not consulted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = Util.getChannel(mCtx);
            Uri uri = channel.getSound();
            // a channel without sound has no sound uri
            mSoundUriString = uri != null ? uri.toString() : RINGTONE_SILENT;
        }
        else {
            mSoundUriString = prefs.mNotificationsSoundUri;
        }
        setNotificationsSounds(mSoundUriString);

        findViewById(R.id.notificationssoundlayout).setOnClickListener(v -> {
            // For Oreo and up, can't change settings directly, so we take the user to the settings for this app notification channel (on the Android device)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Intent intent = new Intent(android.provider.Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
                intent.putExtra(android.provider.Settings.EXTRA_APP_PACKAGE, getPackageName());
                intent.putExtra(android.provider.Settings.EXTRA_CHANNEL_ID, Util.getChannel(mCtx).getId());
                startActivity(intent);
            }
            else { // Pre Oreo we use our in-App mechanism.
                Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, "Select sound for notifications:");
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, true);
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
                try {
                    // Tells the picker the current choice: null or "" selects the system default
                    // notification sound, RINGTONE_SILENT selects silent (a null URI), and
                    // anything else is parsed as the ringtone URI.
                    intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, ((mSoundUriString != null && !mSoundUriString.equals("")) ? (mSoundUriString.equals(RINGTONE_SILENT) ? null : Uri.parse(mSoundUriString)) : android.provider.Settings.System.DEFAULT_NOTIFICATION_URI));
                }
                catch (Exception exc) {
                    exc.printStackTrace();
                }
                startActivityForResult(intent, RINGTONE_REQUEST);
            }
        });

        CheckBox vibrate = (CheckBox)findViewById(R.id.notificationsvibrate);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            vibrate.setChecked(Util.getChannel(mCtx).shouldVibrate());
            // On O and later the checkbox only displays the channel's vibrate setting; tapping the
            // row opens the system channel settings instead.
            vibrate.setClickable(false);
            findViewById(R.id.notificationsvibratelayout).setOnClickListener(v -> {
                // For Oreo and up, can't change settings directly, so we take the user to the settings for this app notification channel (on the Android device)
                Intent intent = new Intent(android.provider.Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
                intent.putExtra(android.provider.Settings.EXTRA_APP_PACKAGE, getPackageName());
                intent.putExtra(android.provider.Settings.EXTRA_CHANNEL_ID, Util.getChannel(mCtx).getId());
                startActivity(intent);
            });
        }
        else {
            vibrate.setChecked(prefs.mNotificationsVibrate);
            vibrate.setOnCheckedChangeListener((buttonView, isChecked) -> {
                Util.FVPreferences prefs13 = Util.readPreferences(mCtx);
                prefs13.mNotificationsVibrate = isChecked;
                Util.writePreferences(mCtx, prefs13);
            });
        }

        Util.displayControlMessages(this);
        getDfpTargetingParameters();

    }

    /**
     * Maps a stored sound string to its label: null or "" gives the default label, RINGTONE_SILENT
     * gives "None", and any other value gives the ringtone's title, falling back to the default
     * label if the lookup throws.
     */
    void setNotificationsSounds(String uriString) {
        TextView text = (TextView)findViewById(R.id.notificationssound);
        if (uriString == null || uriString.equals("")) {
            text.setText("Default notification sound");
        }
        else if (uriString.equals(RINGTONE_SILENT)) {
            text.setText("None");
        }
        else {
            try {
                Ringtone ringtone = RingtoneManager.getRingtone(Settings.this, Uri.parse(uriString));
                text.setText(ringtone.getTitle(Settings.this));
            }
            catch (Exception exc) {
                exc.printStackTrace();
                text.setText("Default notification sound");
            }
        }
    }

    @Override 
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Only the picker's own successful reply is handled; cancelling the picker leaves the
        // setting unchanged.
        if (requestCode == RINGTONE_REQUEST && resultCode == RESULT_OK && intent.hasExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI)) {
            Uri uri = (Uri)intent.getExtras().get(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
            String uriString = null;
            Util.FVPreferences prefs = Util.readPreferences(mCtx);
            // The picker returns a null URI when silent is chosen, which is stored as
            // RINGTONE_SILENT so it is not mistaken for the default sound.
            if (uri == null) {
                uriString = RINGTONE_SILENT;
            }
            else {
                uriString = uri.toString();
            }
            prefs.mNotificationsSoundUri = uriString;
            Util.writePreferences(mCtx, prefs);

            setNotificationsSounds(uriString);
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = ActionBarHelper.onOptionsItemSelected(this, item, FlightViewPhoneActivity.class);
        if (!result) {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public String getAnalyticsScreenName() {
        return getString(R.string.screen_settings);
    }

    /**
     * Builds the ad targeting map for this screen with the page id "OTH".
     */
    public Map<String, String> getDfpTargetingParameters() {
        Map<String, String> targettingParametersMap = new HashMap<>();
        targettingParametersMap.put("pageid", "OTH");
        return targettingParametersMap;
    }

    @Override
    public void onUnitsDialogPositiveClick(DialogFragment dialog) {
        // Re-reads the preferences to refresh the units label after the dialog is confirmed.
        TextView units = (TextView)findViewById(R.id.units);
        Util.FVPreferences prefs = Util.readPreferences(mCtx);
        if (prefs.mUnits) {
            units.setText(getString(R.string.imperial));
        }
        else {
            units.setText(getString(R.string.metric));
        }
    }

}
