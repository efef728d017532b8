/*
 * Builds a support and diagnostics screen and can send its contents as a support email. loadView
 * gathers display metrics, push registration state from GCMUtil, alert-enabled flights and config
 * versions from FlightViewDbHelper, and writes them into the layout's TextViews. It also caches
 * each line in the m...Str fields. generateEmailMessage reads those cached fields back, so the
 * email body is only as current as the last loadView call. The push toggle and push reset change
 * the stored push state and then run loadView again so the screen shows the new state.
 */
package com.belnovia.fragments.options;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.text.util.Linkify;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.belnovia.common.APIHelper;
import com.belnovia.flightview_free.FlightViewDbHelper;
import com.belnovia.flightview_free.R;
import com.belnovia.flightview_free.Util;
import com.belnovia.flightview_free.UtilFlight;
import com.belnovia.gcm.GCMEventHistory;
import com.belnovia.gcm.GCMMessages;
import com.belnovia.gcm.GCMUtil;
import com.belnovia.receivers.FlightStatusIntentService;

import java.util.ArrayList;
import java.util.List;

public class OptionsSupportFragment extends SherlockFragment {
    /**
     * Tag string passed to the debug log calls in togglePush's confirm handler, alongside LOG_TAG.
     */
    public static final String TAG = "options_support";

    public static final String LOG_TAG = OptionsSupportFragment.class.getSimpleName();

    /**
     * Set in onCreateView; every other method uses it, so none of them may run before the view is
     * created.
     */
    private Activity mCtx;

    /**
     * Cached display lines written by loadView and read by generateEmailMessage; until loadView
     * has run with a non-null view they stay null and are appended to the email as the text
     * "null".
     */
    protected String mAccountStr;
    protected String mErrorTimeStr;
    protected String mTokenTimeStr;
    protected String mTokenStr;
    protected String mAlertStr;
    protected String mErrorStr;
    protected String mAppVerStr;
    protected String mDeviceStr;
    protected String mCarrierStr;
    protected String mVersionStr;
    protected String mIntentStr;
    protected String mDeviceInfoStr;
    protected String mPushStr;

    ProgressDialog mProgress = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_options_support, container, false);
        // Captured here so later callbacks and dialogs have the host activity without calling
        // getActivity again.
        mCtx = getActivity();
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads on every resume so push and database changes made elsewhere show up when the
        // user returns.
        loadView (getView());
    }

    /**
     * Called from the push toggle's confirm handler; reloads the same view and then reports
     * completion with a toast.
     */
    public void refresh() {
        loadView (getView());
        Toast.makeText(mCtx, "Refresh complete", Toast.LENGTH_LONG).show();
    }

    protected void loadView(View v) {

        // getView is null before onCreateView or after the view is destroyed, in which case
        // nothing is read or cached.
        if (v != null){

            boolean isC2DMCapable = Util.isGCMCapable(mCtx);

            /* Device info */
            TextView deviceInfo = v.findViewById(R.id.deviceInfo);
            if(deviceInfo != null) {
                // Add debugging info
                mDeviceInfoStr = "Screen density: ";
                DisplayMetrics metrics = new DisplayMetrics();
                getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
                // A density not in the listed buckets adds no word, only the number, e.g. 480 dpi
                // gives "Screen density:  (480 dpi)".
                switch (metrics.densityDpi) {
                    case DisplayMetrics.DENSITY_LOW:
                        mDeviceInfoStr += "low";
                        break;
                    case DisplayMetrics.DENSITY_MEDIUM:
                        mDeviceInfoStr += "medium";
                        break;
                    case DisplayMetrics.DENSITY_HIGH:
                        mDeviceInfoStr += "high";
                        break;
                    case DisplayMetrics.DENSITY_XHIGH:
                        mDeviceInfoStr += "xhigh";
                        break;
                    case DisplayMetrics.DENSITY_TV:
                        mDeviceInfoStr += "tv";
                        break;
                    default:
                        break;
                }
                mDeviceInfoStr += " (" + String.valueOf(metrics.densityDpi) + " dpi)";

                // Determine screen size
                mDeviceInfoStr += "\nScreen size: ";
                Configuration config = getResources().getConfiguration();
                // The mask keeps only the size bits of screenLayout; an unrecognised size is shown
                // as its raw integer.
                int size = config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
                switch (size) {
                    case Configuration.SCREENLAYOUT_SIZE_XLARGE:
                        mDeviceInfoStr += "xlarge";
                        break;
                    case Configuration.SCREENLAYOUT_SIZE_LARGE:
                        mDeviceInfoStr += "large";
                        break;
                    case Configuration.SCREENLAYOUT_SIZE_NORMAL:
                        mDeviceInfoStr += "normal";
                        break;
                    case Configuration.SCREENLAYOUT_SIZE_SMALL:
                        mDeviceInfoStr += "small";
                        break;
                    default:
                        mDeviceInfoStr += String.valueOf(size);
                        break;
                }

                mDeviceInfoStr += "\nUsable screen width: ";
                mDeviceInfoStr += Integer.toString(metrics.widthPixels);
                mDeviceInfoStr += "\nUsable screen height:  ";
                mDeviceInfoStr += Integer.toString(metrics.heightPixels);

                mDeviceInfoStr += "\nOrientation: ";
                int orientation = Util.getOrientation(getActivity());
                // Any orientation value not listed leaves the label empty.
                switch (orientation) {
                    case Configuration.ORIENTATION_LANDSCAPE:
                        mDeviceInfoStr += "landscape";
                        break;
                    case Configuration.ORIENTATION_PORTRAIT:
                        mDeviceInfoStr += "portrait";
                        break;
                    case Configuration.ORIENTATION_SQUARE:
                        mDeviceInfoStr += "square";
                        break;
                    case Configuration.ORIENTATION_UNDEFINED:
                        mDeviceInfoStr += "undefined";
                        break;
                }

                mDeviceInfoStr += "\nMax heap size: ";
                long memory = Runtime.getRuntime().maxMemory();
                // maxMemory is in bytes and the integer division truncates, e.g. 100000000 bytes /
                // 1024 = 97656, / 1024 = 95, shown as "95MB".
                mDeviceInfoStr += Long.toString(memory / 1024 / 1024) + "MB";
                mDeviceInfoStr += "\nDevice brand: " + Build.BRAND;
                mDeviceInfoStr += "\nDevice: " + Build.DEVICE;
                mDeviceInfoStr += "\nDevice model: " + Build.MODEL;
                mDeviceInfoStr += "\nAndroid version: " + Build.VERSION.RELEASE + " (" + Integer.toString(Build.VERSION.SDK_INT) + ")";

                deviceInfo.setText(mDeviceInfoStr);
            }

            /* Push Enabled? */
            TextView pushEnabled = v.findViewById(R.id.pushEnabled);
            if (pushEnabled != null) {
                // The label shows push capability, and tapping it opens the enable/disable
                // confirmation rather than changing state directly.
                mPushStr = getString(R.string.pushenabled) + " " + Boolean.toString(isC2DMCapable);
                pushEnabled.setText(mPushStr);
                pushEnabled.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        togglePush();
                    }
                });
            }
            // Kept for the pre-FROYO check that picks the push message below.
            int sdkVersion = Build.VERSION.SDK_INT;                                             // API Level of this device
            String versionName = Build.VERSION.RELEASE;

            mVersionStr = getString(R.string.androidversion) + " " + versionName +
                          "(" + sdkVersion + ")";

            TextView pushMessage = v.findViewById(R.id.pushMessage);

            String message;
            // Message priority: capable devices get the enabled text; otherwise a manual disable
            // wins over the version check, and only then is the generic requirements message used.
            if (isC2DMCapable) {                                                                // device is capable
                pushMessage.setTextColor(getResources().getColor(R.color.white));
                // Get push enabled message
                message = GCMMessages.getMessage("PUSH_ENABLED");
            } else {                                                                            // device not capable
                pushMessage.setTextColor(getResources().getColor(R.color.red));
                boolean disable = GCMUtil.getPushDisabled(mCtx);
                if (disable) {
                    message = GCMMessages.getMessage("PUSH_MANUAL_DISABLE_DIALOG");
                } else if (sdkVersion < Build.VERSION_CODES.FROYO) {
                    message = GCMMessages.getMessage("PUSH_VERSION_NOT_SUPPORTED");
                } else {
                    message = GCMMessages.getMessage("PUSH_REQUIREMENTS_MISSING");
                }
            }

            // Both missing message lookups are turned into an empty string so setText gets a real
            // string.
            if (message == null) {
                message = "";
            }

            pushMessage.setText(message);

            TextView deviceToken = v.findViewById(R.id.deviceToken);
            // The screen only says VALID or INVALID; the full registration id appears only in the
            // email body built by generateEmailMessage.
            String regId = GCMUtil.getRegistrationId(mCtx);
            String displayId = "VALID";
            if ( (regId == null) || (regId.equals("")) ) {
                displayId = "INVALID";
            }
            mTokenStr = getString(R.string.devicetoken) + " " + displayId;
            deviceToken.setText(mTokenStr);

            TextView registrationTime = v.findViewById(R.id.registrationTime);
            mTokenTimeStr = getString(R.string.registrationtime) + " " + GCMUtil.getRegistrationIdTime(mCtx);
            registrationTime.setText(mTokenTimeStr);

            TextView registrationError = v.findViewById(R.id.registrationError);

            // A null or empty stored error is shown as "None"; the raw errorStr, possibly null, is
            // also used for the error explanation below.
            String errorStr = GCMUtil.getRegistrationError(mCtx);
            if ( (errorStr != null) && (!errorStr.equals("")) ) {
                mErrorStr = getString(R.string.registrationerror) + " " + errorStr;
            } else {
                mErrorStr = getString(R.string.registrationerror) + " None";
            }
            registrationError.setText(mErrorStr);

            TextView regErrorTime = v.findViewById(R.id.errorTime);
            String errorTimeStr = GCMUtil.getRegistrationErrorTime(mCtx);
            if ( (errorTimeStr != null) && (!errorTimeStr.equals("")) ) {
                mErrorTimeStr = getString(R.string.errortime) + " " + errorTimeStr;
            } else {
                mErrorTimeStr = getString(R.string.errortime) + " None";
            }
            regErrorTime.setText(mErrorTimeStr);

            TextView errorMessage = v.findViewById(R.id.errorMessage);
            // Maps the stored error code to an explanatory text; no mapping gives an empty line.
            message = GCMMessages.getErrorMessage(errorStr);
            if (message == null) {
                message = "";
            }
            errorMessage.setText(message);

            TextView alertsEnabled = v.findViewById(R.id.alertsEnabled);
            // Only flights whose mAlert field is exactly "1" are listed as having alerts.
            List<UtilFlight> alerts = new ArrayList<>();
            FlightViewDbHelper dbhelper = new FlightViewDbHelper(mCtx);
            Cursor flights = null;
            // Any failure while opening or reading is swallowed, so the list holds whatever rows
            // were read before the failure, possibly none.
            try {
                dbhelper.open();
                flights = dbhelper.fetchAllFlights();
                if (flights.moveToFirst()) {
                    while (!flights.isAfterLast()) {
                        UtilFlight f = new UtilFlight(flights);
                        if (f.mAlert.equals("1")) {
                            alerts.add(f);
                        }
                        flights.moveToNext();
                    }
                }
            } catch (Exception e) {
                // Ignore read errors; show whatever alerts were collected
            }
            finally {
                // Cursor and database are closed on every path so the helper can be reopened for
                // the control read below.
                if (flights != null) {
                    flights.close();
                }
                dbhelper.close();
            }
            StringBuilder sbuf = new StringBuilder();

            boolean first = true;
            // Joins entries with ", " and no separator between airline and number, e.g. airline XY
            // with flights 12 and 345 gives "XY12, XY345"; no alerts gives an empty list after the
            // label.
            for (UtilFlight f : alerts) {
                if (!first) {
                    sbuf.append(", ");
                } else {
                    first = false;
                }
                sbuf.append(f.mAirline + f.mFlightNumber);

            }

            mAlertStr = getString(R.string.alertsenabled) + " " + sbuf.toString();
            alertsEnabled.setText(mAlertStr);


            // Only the account count is kept; this line and the next four are not shown on screen
            // and exist for the email body.
            APIHelper accts = APIHelper.getInstance();
            String[] accounts = accts.getGoogleAccounts(mCtx);
            mAccountStr = getString(R.string.googleaccounts) + " " + Integer.toString(accounts.length);

            boolean intent = Util.findRegistrationIntent(mCtx);
            mIntentStr = getString(R.string.pushintent) + " " + Boolean.toString(intent);

            mAppVerStr = getString(R.string.appversion) + Util.getAppVersion(mCtx);

            // By the code, the device id line carries Build.MODEL and the carrier line carries
            // Build.BRAND.
            mDeviceStr = getString(R.string.deviceid) + " " + Build.MODEL;

            mCarrierStr = getString(R.string.carrier) + " " + Build.BRAND;

            TextView versionText = v.findViewById(R.id.softwareversion);
            String version = Util.getAppVersion(mCtx);
            versionText.setText (version);

            // Each of these three link views is optional in the layout; when present, its existing
            // text is scanned so addresses or URLs become tappable.
            TextView email = v.findViewById(R.id.supportemailtext);
            if (email != null) {
                Linkify.addLinks(email, Linkify.EMAIL_ADDRESSES);
            }

            TextView urlText = v.findViewById (R.id.supporturltext);
            if (urlText != null) {
                Linkify.addLinks(urlText, Linkify.WEB_URLS);
            }

            TextView absurl = v.findViewById (R.id.absurl);
            if (absurl != null) {
                Linkify.addLinks(absurl, Linkify.WEB_URLS);
            }

            // Reuses the same helper, opened in read mode this time; the four version views keep
            // their layout text when the control table has no rows.
            Cursor control = null;
            try {
                dbhelper.openRead();
                control = dbhelper.fetchControl();
                if (control != null){
                    if(control.getCount() > 0) {
                        TextView configVersionText = v.findViewById (R.id.configversion);
                        String text = control.getString (control.getColumnIndexOrThrow ("controlversion"));
                        configVersionText.setText (text);

                        TextView airportsVersionText = v.findViewById (R.id.airportsversion);
                        text = control.getString (control.getColumnIndexOrThrow ("airportdate"));
                        airportsVersionText.setText (text);

                        TextView airlinesVersionText = v.findViewById (R.id.airlinesversion);
                        text = control.getString (control.getColumnIndexOrThrow ("airlinedate"));
                        airlinesVersionText.setText (text);

                        TextView aircraftVersionText = v.findViewById (R.id.aircraftversion);
                        text = control.getString (control.getColumnIndexOrThrow ("aircraftdate"));
                        aircraftVersionText.setText (text);
                    }
                    control.close();
                }
            } catch (Exception e) {
                // Failures here are only logged, so the rest of the screen still loads.
                Log.e (LOG_TAG, "Error reading config versions", e);
            } finally {
                if (control != null) {
                    control.close();
                }
                dbhelper.closeRead();
            }


            // Runs last, after the database has been closed.
            Util.displayControlMessages(mCtx);
        }
    }

    /**
     * The dialog wording is chosen from the push state at the time of the tap; the Yes handler
     * reads the state again when clicked.
     */
    private void togglePush() {
        String message;
        if (GCMUtil.getPushDisabled(mCtx)) {                                                    // push is disabled
            message = mCtx.getString(R.string.togglepushon_dialog);                             //   Turn push on
        } else {
            message = mCtx.getString(R.string.togglepushoff_dialog);                            //   Turn push off
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(mCtx);
        builder.setMessage(message);
        builder.setCancelable(false);
        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                if (GCMUtil.getPushDisabled(mCtx)) {
                    Log.d( LOG_TAG, "Manual Push Enable");
                    // Enabling clears the manual-disable flag before registering.
                    GCMUtil.setPushDisabled(mCtx, false);
                    Log.d(TAG, "Registering for Push and setting preference to register saved flights with FV server");
                    GCMUtil.register (mCtx);
                } else {
                    Log.d(TAG, "Manual Push Disable");
                    // Disabling sets the flag and schedules the polling alarm for flight status
                    // updates.
                    GCMUtil.setPushDisabled(mCtx, true);
                    Log.d(TAG, "Enabling polling service for flight status updates");
                    FlightStatusIntentService.setAlarmForNextUpdate(mCtx);
                }

                // Reloads and toasts so the push label and messages match the new state.
                OptionsSupportFragment.this.refresh();                                          // reload support page
            }
        });
        builder.setNegativeButton("No",  new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // No leaves the push state unchanged.
                dialog.cancel();
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();

    }

    /**
     * Only acts when Util.isGCMCapable is true; the event is recorded in the push history, which
     * is included in support emails.
     */
    public void resetPush() {
        if (Util.isGCMCapable(mCtx)) {

            GCMEventHistory.addEvent(mCtx, "Manual Push Reset");
            GCMUtil.register(mCtx);
            String message = "Registration service started successfully...refresh page for result";
            Toast.makeText(mCtx, message, Toast.LENGTH_LONG).show();
            // The view is reloaded right after register is called, and the toast tells the user to
            // refresh for the result.
            loadView(getView());
            return;
        } else {
            Toast.makeText (mCtx, "Your device does not support push or it is disabled", Toast.LENGTH_LONG).show();
        }
    }

    public void sendEmail() {
        showCreateEmailDialog();

    }

    /**
     * Builds a confirmation dialog from a custom layout; if either text view is missing from it,
     * no dialog is shown.
     */
    protected void showCreateEmailDialog() {
        final View createEmailDialog;
        //inflate the dialog with custom view
        createEmailDialog = mCtx.getLayoutInflater().inflate(R.layout.dialog_info_error, null);
        if (createEmailDialog != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder (mCtx);

            TextView titleMessageTextView =  createEmailDialog.findViewById(R.id.titlebar);
            TextView textMessageTextView = createEmailDialog.findViewById (R.id.textMessage);
            if (titleMessageTextView != null) {
                if (textMessageTextView != null) {
                    titleMessageTextView.setText("Create Email");
                    textMessageTextView.setText(getResources().getString(R.string.pushemail));
                    builder.setView(createEmailDialog);
                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            final Intent emailIntent = new Intent(Intent.ACTION_SEND);
                            emailIntent.setType("text/plain");
                            emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL,
                                    new String[]{"androidappsupport@mail.example"});
                            // The subject is the fixed prefix, then the tier word padded with
                            // spaces, then the app version, using the same tier order as the email
                            // body.
                            StringBuilder subject = new StringBuilder("FlightView");
                            // Subject line shows the Free, Elite or Standard label
                            if (Util.isFree(mCtx)) {
                                subject.append(" Free ");
                            } else if (Util.isElite(mCtx)) {
                                subject.append(" Elite ");
                            } else {
                                subject.append(" Standard ");
                            }
                            subject.append(Util.getAppVersion(mCtx));
                            emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject.toString());

                            // The body includes the push event history and uses the values cached
                            // by the last loadView.
                            emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, generateEmailMessage(true));
                            startActivity(Intent.createChooser(emailIntent, "Send email"));
                        }
                    });
                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
                    builder.show();
                }
            }
        }
    }

    /**
     * Concatenates the cached loadView lines with the live manual-disable flag, the full
     * registration id ("NONE" when absent or empty) and the tier word; with includeHistory true,
     * stored push events follow one per line.
     */
    protected String generateEmailMessage(boolean includeHistory) {
        StringBuilder s = new StringBuilder();

        s.append(mDeviceInfoStr).append("\n");
        s.append(mPushStr).append("\n");
        s.append("Push Manually Disabled: ").append(GCMUtil.getPushDisabled(mCtx)).append("\n");
        s.append(mVersionStr).append("\n");
        s.append(mAccountStr).append("\n");
        s.append(mIntentStr).append("\n");
        String regId = GCMUtil.getRegistrationId(mCtx);
        if ( (regId == null) || (regId.equals("")) ) {
            regId = "NONE";
        }
        s.append(getString(R.string.devicetoken)).append(" ").append(regId).append("\n");
        s.append(mTokenTimeStr).append("\n");
        s.append(mErrorStr).append("\n");
        s.append(mErrorTimeStr).append("\n");
        s.append(mAppVerStr).append(" ");
        if (Util.isFree(mCtx)) {
            s.append("Free").append("\n");
        } else if (Util.isElite(mCtx)) {
            s.append("Elite").append("\n");
        } else {
            s.append("Standard").append("\n");
        }
        s.append(mDeviceStr).append("\n");
        s.append(mCarrierStr).append("\n");
        s.append(mAlertStr).append("\n");

        // Push Event History
        s.append("\n").append("Push Event Log:\n");
        if (includeHistory)
        {
            String[] events = GCMEventHistory.getEventHistory(mCtx);
            for (String event : events)
            {
                s.append(event).append("\n");
            }
        }

        return s.toString();
    }
}
