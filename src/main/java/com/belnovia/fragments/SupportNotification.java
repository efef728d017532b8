/*
 * Builds a support page that shows push-notification diagnostics for the device and offers
 * refresh, push re-registration, a push on/off toggle and an emailed diagnostic report.
 * onCreateView inflates the layout and captures the host activity, and every later method depends
 * on those two fields. loadView runs on each resume and on refresh; it fills the labels and stores
 * each label text in a field. generateEmailMessage reads those stored strings back, so the email
 * reflects the most recent loadView rather than a fresh read. The options menu and the dialogs
 * route user actions to the handlers, which call loadView again afterwards.
 */
package com.belnovia.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.belnovia.common.APIHelper;
import com.belnovia.common.BaseAppCompatFragment;
import com.belnovia.db.FlightViewDbHelper;
import com.belnovia.fcm.FcmEventHistory;
import com.belnovia.fcm.FcmMessages;
import com.belnovia.fcm.FcmUtil;
import com.belnovia.flightview.R;
import com.belnovia.flightview.Util;
import com.belnovia.flightview.UtilFlight;
import com.belnovia.receivers.FlightStatusIntentService;

import java.util.List;

/*
    This is the front end view for the support/notification page.
*/
public class SupportNotification extends BaseAppCompatFragment {
    /**
     * Log tag used by the debug messages written when push is toggled.
     */
    protected final static String TAG = "SupportNotification";
    /**
     * Root view from onCreateView; loadView looks up every label inside it, so it must not run
     * before onCreateView has returned.
     */
    private View mView;
    /**
     * Host activity captured in onCreateView and passed as the context to every helper, preference
     * and database call.
     */
    private Activity mCtx;
    private Menu mMenu = null;
    private SubMenu mSubMenu = null;
    /**
     * Label texts cached by loadView; the version, account, intent, app version, device and
     * carrier strings are never displayed and exist only for the email body.
     */
    protected String mPushStr;
    protected String mVersionStr;
    protected String mAccountStr;
    protected String mIntentStr;
    protected String mAppVerStr;
    protected String mDeviceStr;
    protected String mCarrierStr;
    /**
     * Shown on screen but not used in the email, which rebuilds the token line itself with a
     * different placeholder.
     */
    protected String mTokenStr;
    protected String mTokenTimeStr;
    protected String mAlertStr;
    protected String mErrorStr;
    protected String mErrorTimeStr;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        mView = inflater.inflate(R.layout.notification_support, container, false);
        // Without this the fragment's onCreateOptionsMenu is not called, and the refresh, email
        // and reset items would not appear.
        setHasOptionsMenu(true);
        mCtx = this.getActivity();
        return mView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloading on every resume keeps the page current after the user returns from the email
        // chooser or elsewhere.
        loadView();
    }

    protected void loadView() {
        // One capability check drives both the true/false label and which explanation message is
        // shown below it.
        boolean isPush = Util.isFcmCapable(mCtx);

        TextView tvPush = (TextView)mView.findViewById(R.id.pushEnabled);
        if (tvPush != null) {
            mPushStr = getString(R.string.pushenabled) + " " + Boolean.toString(isPush);
            tvPush.setText(mPushStr);
            // Tapping the push label opens the enable/disable confirmation dialog.
            tvPush.setOnClickListener(v -> togglePush());
        }

        String verStr = Build.VERSION.RELEASE;
        int sdk = Build.VERSION.SDK_INT;
        // For example, release "13" with SDK level 33 gives the label followed by "13(33)".
        mVersionStr = getString(R.string.androidversion) + " " + verStr + "(" + sdk + ")";

        TextView tvPushMsg = (TextView)mView.findViewById(R.id.pushMessage);
        String pushMessage;
        // Enabled push gets black text; otherwise red text, where a manual disable takes
        // precedence and only then does the SDK level (8 or above versus lower) pick between the
        // two remaining messages.
        if (isPush) {
            tvPushMsg.setTextColor(getResources().getColor(android.R.color.black));
            pushMessage = FcmMessages.getMessage("PUSH_ENABLED");
        }
        else {
            tvPushMsg.setTextColor(getResources().getColor(R.color.red));
            if (FcmUtil.getPushDisabled(mCtx)) {
                pushMessage = FcmMessages.getMessage("PUSH_MANUAL_DISABLE_DIALOG");
            }
            else {
                if (sdk >= 8)
                    pushMessage = FcmMessages.getMessage("PUSH_REQUIREMENTS_MISSING");
                else
                    pushMessage = FcmMessages.getMessage("PUSH_VERSION_NOT_SUPPORTED");
            }
        }
        // A null message lookup is shown as empty text rather than passed to setText.
        if (pushMessage == null)
            pushMessage = "";
        tvPushMsg.setText(pushMessage);

        TextView tvToken = (TextView)mView.findViewById(R.id.deviceToken);
        String typetoken = FcmUtil.getRegistrationId(mCtx);
        // A missing or empty token is shown as "INVALID" here, while the email writes "NONE" for
        // the same case.
        if (typetoken == null || typetoken.equals("")) {
            typetoken = "INVALID";
        }
        mTokenStr = getString(R.string.devicetoken) + " " + typetoken;
        tvToken.setText(mTokenStr);

        TextView tvState = (TextView)mView.findViewById(R.id.registrationTime);
        mTokenTimeStr = getString(R.string.registrationtime) + " " + FcmUtil.getRegistrationIdTime(mCtx);
        tvState.setText(mTokenTimeStr);

        TextView tvError = (TextView)mView.findViewById(R.id.registrationError);
        String err = FcmUtil.getRegistrationError(mCtx);
        // No stored error is displayed as "None" instead of a blank value.
        if (err == null || err.equals(""))
            mErrorStr = getString(R.string.registrationerror) + " None";
        else
            mErrorStr = getString(R.string.registrationerror) + " " + err;
        tvError.setText(mErrorStr);

        TextView tvErrorTs = (TextView)mView.findViewById(R.id.errorTime);
        String ts = FcmUtil.getRegistrationErrorTime(mCtx);
        if (ts == null || ts.equals(""))
            mErrorTimeStr = getString(R.string.errortime) + " None";
        else
            mErrorTimeStr = getString(R.string.errortime) + " " + ts;
        tvErrorTs.setText(mErrorTimeStr);

        TextView tvErrorMsg = (TextView)mView.findViewById(R.id.errorMessage);
        // The raw stored error, which may be null or empty, is used as the lookup key; a null
        // result becomes empty text.
        String errorString = FcmMessages.getErrorMessage(err);
        if (errorString == null)
            errorString = "";
        tvErrorMsg.setText(errorString);

        TextView tvAlerts = (TextView)mView.findViewById(R.id.alertsEnabled);
        // The database is opened and closed around this single fetch, so no connection is held
        // while the fragment is visible.
        FlightViewDbHelper db = new FlightViewDbHelper(mCtx);
        db.open();
        List<UtilFlight> flights = db.fetchAllFlightsWithAlert();
        db.close();

        // Joins airline code and flight number with commas, e.g. "AA"+"100" and "UA"+"20" give
        // "AA100, UA20"; with no alerted flights the label ends in a single space.
        StringBuilder build = new StringBuilder();
        boolean first = true;
        for (UtilFlight flight : flights) {
            if (!first)
                build.append(", ");
            else
                first = false;
            build.append(flight.mAirline + flight.mFlightNumber);
        }
        mAlertStr = getString(R.string.alertsenabled) + " " + build.toString();
        tvAlerts.setText(mAlertStr);

        APIHelper helper = APIHelper.getInstance();
        String []accounts = helper.getGoogleAccounts(mCtx);
        // Only the count of accounts goes into the report, not the account names.
        mAccountStr = getString(R.string.googleaccounts) + " " + Integer.toString(accounts.length);

        boolean intent = Util.findRegistrationIntent(mCtx);
        mIntentStr = getString(R.string.pushintent) + " " + Boolean.toString(intent);

        String appVersion = Util.getAppVersion(mCtx);
        mAppVerStr = getString(R.string.appversion) + appVersion;

        String kind = Build.MODEL;
        mDeviceStr = getString(R.string.deviceid) + " " + kind;

        String brand = Build.BRAND;
        mCarrierStr = getString(R.string.carrier) + " " + brand;
    }

    /**
     * Writes the report one item per line, in a fixed order. The push-disabled flag and the token
     * are read fresh, while the rest comes from the strings cached by the last loadView. The "Push
     * Event Log:" header is always written, but the event lines follow only when addLog is true.
     */
    protected String generateEmailMessage(boolean addLog) {
        StringBuilder build = new StringBuilder();
        build.append(mPushStr); build.append("\n");
        build.append("Push Manually Disabled: "); build.append(FcmUtil.getPushDisabled(mCtx)); build.append("\n");
        build.append(mVersionStr); build.append("\n");
        build.append(mAccountStr); build.append("\n");
        build.append(mIntentStr); build.append("\n");
        String typetoken = FcmUtil.getRegistrationId(mCtx);
        if (typetoken == null || typetoken.equals("")) {
            typetoken = "NONE";
        }
        // Re-reads the token instead of using mTokenStr so that a missing token reads "NONE" in
        // the email.
        build.append(getString(R.string.devicetoken)); build.append(" "); build.append(typetoken); build.append("\n");
        build.append(mTokenTimeStr); build.append("\n");
        build.append(mErrorStr); build.append("\n");
        build.append(mErrorTimeStr); build.append("\n");
        build.append(mAppVerStr); build.append(" ");
        // Edition is decided by checking Free first, then Elite, with Standard as the fallback;
        // the email subject uses the same order.
        if (Util.isFree(mCtx))
        {
            build.append("Free"); build.append("\n");
        }
        else if (Util.isElite(mCtx))
        {
            build.append("Elite"); build.append("\n");
        }
        else
        {
            build.append("Standard"); build.append("\n");
        }
        build.append(mDeviceStr); build.append("\n");
        build.append(mCarrierStr); build.append("\n");
        build.append(mAlertStr); build.append("\n");
        build.append("\n");
        build.append("Push Event Log:"); build.append("\n");
        if (addLog) {
            String []events = FcmEventHistory.getEventHistory(mCtx);
            for (String event : events)   {
                build.append(event); build.append("\n");
            }
        }
        return (build.toString());
    }

    @Override
    public void onCreateOptionsMenu (Menu menu, MenuInflater inflater) {
        // The three menu resources add the refresh, email/send and push reset items handled below.
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.refresh, menu);
        inflater.inflate(R.menu.support_email_phone, menu);
        inflater.inflate(R.menu.support_reset_push, menu);
    }

    @Override
    public boolean onOptionsItemSelected (MenuItem item) {
        // Send and email share one handler; any other item goes to the superclass, and its result
        // is returned.
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.menu_reset: {
                handled = true;
                handlePushReregistration();
                break;
            }
            case R.id.menu_send:
            case R.id.menu_email: {
                handled = true;
                handleEmail();
                break;
            }
            case R.id.menu_refresh: {
                handled = true;
                handleRefresh();
                break;
            }
        }

        if (!handled) {
            return super.onOptionsItemSelected(item);
        }
        return handled;
    }

    protected void handleRefresh() {
        loadView();
        // The toast confirms the reload, since labels may change without any visible cue.
        Toast.makeText(mCtx, "Refresh complete", Toast.LENGTH_LONG).show();
    }

    /**
     * Shows an explanation dialog before composing the email. If the layout or either text view is
     * missing, no dialog appears and nothing happens.
     */
    protected void showCreateEmailDialog() {
        LayoutInflater inflater = mCtx.getLayoutInflater();
        View layout = inflater.inflate(R.layout.dialog_info_error,  null);

        if (layout != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(mCtx);

            TextView title = (TextView) layout.findViewById(R.id.titlebar);
            TextView msg = (TextView) layout.findViewById(R.id.textMessage);

            if (title != null && msg != null) {
                title.setText("Create Email");
                msg.setText(getResources().getString(R.string.pushemail));

                builder.setView(layout);
                builder.setPositiveButton("OK", (dialog, id) -> {
                    // A plain-text ACTION_SEND intent offered through a chooser lets the user pick
                    // any mail-capable app.
                    final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
                    emailIntent.setType("text/plain");
                    String[] addys = {"appsupport@mail.example"};
                    emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, addys);
                    // Subject is the app name, edition and version, e.g. Elite with version "5.2"
                    // gives the name followed by " Elite 5.2".
                    StringBuilder build = new StringBuilder("FlightView");
                    if (Util.isFree(mCtx)) {
                        build.append(" Free ");
                    } else if (Util.isElite(mCtx)) {
                        build.append(" Elite ");
                    } else {
                        build.append(" Standard ");
                    }
                    build.append(Util.getAppVersion(mCtx));
                    emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, build.toString());
                    // The body always includes the push event history.
                    emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, generateEmailMessage(true));
                    startActivity(Intent.createChooser(emailIntent, "Send email"));
                });

                builder.setNegativeButton("Cancel", (dialog, id) -> {
                    dialog.cancel();
                });
                builder.show();
            }
        }
    }

    protected void handleEmail() {
        showCreateEmailDialog();
    }

    /**
     * Re-registration is attempted only when the device is push-capable. It records a history
     * event, clears the upgrade-complete flag and starts registration. The toast tells the user to
     * refresh later for the result, although the page is also reloaded immediately.
     */
    protected void handlePushReregistration() {
        if (Util.isFcmCapable(mCtx)) {
                FcmEventHistory.addEvent(mCtx, "Manual Push Reset");
                FcmUtil.setPushUpgradeComplete(mCtx, false);
                FcmUtil.register(mCtx);
                Toast.makeText(mCtx, "Registration service started successfully...refresh page for result", Toast.LENGTH_LONG).show();
                loadView();
            }
        else {
            Toast.makeText(mCtx, "Your device does not support push or it is disabled", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Confirms and flips the manual push-disable preference. The dialog text reflects the current
     * state.
     */
    protected void togglePush() {
        String dlgMsg;
        if (FcmUtil.getPushDisabled(mCtx)) {
            dlgMsg = mCtx.getString(R.string.togglepushon_dialog);
        }
        else {
            dlgMsg = mCtx.getString(R.string.togglepushoff_dialog);
        }

        LayoutInflater inflater = mCtx.getLayoutInflater();
        View layout = inflater.inflate(R.layout.dialog_info_error,  null);

        if (layout != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(mCtx);

            TextView title = (TextView) layout.findViewById(R.id.titlebar);
            TextView msg = (TextView) layout.findViewById(R.id.textMessage);

            if (title != null && msg != null) {
                title.setText("Toggle Push Notifications");
                msg.setText(dlgMsg);

                builder.setView(layout);
                builder.setPositiveButton("Yes", (dialog, id) -> {
                    // The flag is read again at click time rather than captured when the dialog
                    // opened. Enabling starts push registration, and disabling schedules the
                    // polling alarm so flight status still updates; either way the page reloads.
                    if (FcmUtil.getPushDisabled(mCtx)) {
                        Log.d(TAG, "Manual Push Enable");
                        FcmUtil.setPushDisabled(mCtx, false);
                        Log.d(TAG, "Registering for Push and setting preference to register saved flights with FV server");
                        FcmUtil.register(mCtx);
                    } else {
                        Log.d(TAG, "Manual Push Disable");
                        FcmUtil.setPushDisabled(mCtx, true);
                        Log.d(TAG, "Enabling polling service for flight status updates");
                        FlightStatusIntentService.setAlarmForNextUpdate(mCtx);
                    }
                    handleRefresh();
                });

                // Declining leaves the preference unchanged.
                builder.setNegativeButton("No", (dialog, id) -> dialog.cancel());
                builder.show();
            }
        }
    }
}
