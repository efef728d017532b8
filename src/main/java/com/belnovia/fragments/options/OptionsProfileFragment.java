/*
 * Shows the signed-in user's profile, lets the user edit it, and sends changes through UserDbApi,
 * keeping each value twice: a Received copy from stored preferences and an Edited copy of unsaved
 * input. onResume starts a repeating timer, copies preferences into the Received fields, builds
 * the widgets with loadView and creates a UserDbApi bound to mHandler, whose success message
 * rereads preferences and redraws. enableEditMode asks for the profile through mGetHandler, which
 * seeds the Edited fields and redraws in edit mode. disableEditMode(true) builds a Bundle from the
 * widgets for mUpdateHandler, which writes the reply into preferences and leaves edit mode. Lookup
 * buttons capture edits with saveEditedFields before the activity search, so setLookupSelection
 * can put the chosen value back.
 */
package com.belnovia.fragments.options;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.belnovia.flightview_free.FlightViewDbHelper;
import com.belnovia.flightview_free.R;
import com.belnovia.flightview_free.SlashDashAutoCompleteTextView;
import com.belnovia.flightview_free.Util;
import com.belnovia.fragments.listeners.HelpEventListener;
import com.belnovia.search.SearchType;
import com.belnovia.userdb.UserDbApi;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class OptionsProfileFragment extends SherlockFragment {
    public static final String LOOKUP_SELECTION = "lookup_selection";
    public static final String TAG = "options_profile";
    public static final String LOG_TAG = OptionsProfileFragment.class.getSimpleName();

    /**
     * Request code matched in onActivityResult; a result with this code and RESULT_OK carries the
     * chosen text under LOOKUP_SELECTION.
     */
    private static final int SEARCH_RESULT = 1;

    /**
     * Shared by the three progress dialogs, so only the most recently shown one is held; each
     * handler dismisses whichever dialog this refers to.
     */
    ProgressDialog mProgress = null;
    private Context mCtx = null;
    private UserDbApi mSignupApi = null;
    private SlashDashAutoCompleteTextView mAirlines = null;
    private List<Map<String, String>> mAirlinesList = null;
    private SlashDashAutoCompleteTextView mAirports = null;
    private List<Map<String, String>> mAirportsList = null;
    private SlashDashAutoCompleteTextView mHomes = null;
    private List<Map<String, String>> mHomesList = null;
    protected HelpEventListener mListener = null;
    private boolean mEditMode = false;
    private EditText mFirstEdit = null;
    private EditText mLastEdit = null;
    private CheckBox mAllowOffersCheckBox = null;
    private TextView mEmailText = null;
    private ViewGroup mAlternatesGroup = null;
    /**
     * The Received fields hold values from stored preferences and are shown read-only when
     * mEditMode is false; the Edited fields below hold the user's unsaved input and are shown when
     * it is true.
     */
    private String mFirstReceived = "";
    private String mLastReceived = "";
    private String mHomeReceived = "";
    private boolean mAllowOffersReceived = false;
    private String mEmailReceived = "";
    private List<String> mAlternatesReceived;
    private String mAirportReceived = "";
    private String mAirlineReceived = "";
    private String mFirstEdited = "";
    private String mLastEdited = "";
    private String mHomeEdited = "";
    private boolean mAllowOffersEdited = false;
    private String mAirportEdited = "";
    private String mAirlineEdited = "";
    private UserDbApi mGetProfile = null;
    private UserDbApi mSetProfile = null;
    private boolean mOffline = false;
    private Timer mTimer = null;

    /**
     * Receives the reply to the profile request made in onResume and on every timer tick. It acts
     * only on messages whose what is 2, the value loadUserProfile passes when creating its
     * UserDbApi. Handler() binds to the looper of the thread that constructs the fragment, so a
     * reply to a request made on the timer thread is still handled on that looper.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 2) {
                if (mProgress != null) {
                    mProgress.dismiss();
                }
                UserDbApi ua = (UserDbApi) msg.obj;
                // A request stopped through a progress dialog's cancel is ignored even if it
                // reports success. On success the view is rebuilt from preferences, not from the
                // message itself.
                if (msg.arg1 == 1 && !ua.isCancelled()) {
                    getSavedProfile();
                    // In edit mode loadView fills the widgets from the Edited fields, so the
                    // user's current typing is captured first; otherwise the redraw would replace
                    // it with whatever the Edited fields held earlier.
                    if (mEditMode) {
                        saveEditedFields();
                    }
                    loadView(getView());
                } else {
                    // Only arg2 values 102 and 305 produce a dialog and a listener call; any other
                    // failure is dropped silently, unlike in mUpdateHandler.
                    if (msg.arg2 == 102) {
                        Util.showInfoErrorDialog(getActivity(), "Logged Out", "The FlightView systems have logged you out.");
                        mListener.onHelpItemSelected(27, "", 0);
                    } else if (msg.arg2 == 305) {
                        Util.showInfoErrorDialog(getActivity(), "Unknown User", "User does not exist.");
                        mListener.onHelpItemSelected(27, "", 0);
                    }
                }
            }
        }
    };

    /**
     * Handles the reply to enableEditMode's request. On success it switches to edit mode and
     * overwrites the Edited values captured from the widgets with the stored preferences, then
     * redraws and puts focus on the airport field.
     */
    private Handler mGetHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 2) {
                if (mProgress != null) {
                    mProgress.dismiss();
                }
                UserDbApi ua = (UserDbApi) msg.obj;
                if (msg.arg1 == 1 && !ua.isCancelled()) {
                    mEditMode = true;
                    Util.FVPreferences prefs = Util.readPreferences(mCtx);
                    mFirstEdited = prefs.mFirst;
                    mLastEdited = prefs.mLast;
                    mHomeEdited = prefs.mHome;
                    mAllowOffersEdited = prefs.mAllowOffers;
                    mAirportEdited = prefs.mAirport;
                    mAirlineEdited = prefs.mAirline;
                    refresh();
                    mAirports.requestFocus();
                } else {
                    if (msg.arg2 == 102) {
                        Util.showInfoErrorDialog(getActivity(), "Logged Out", "The FlightView systems have logged you out.");
                        mListener.onHelpItemSelected(27, "", 0);
                    } else if (msg.arg2 == 305) {
                        Util.showInfoErrorDialog(getActivity(), "Unknown User", "User does not exist.");
                        mListener.onHelpItemSelected(27, "", 0);
                    }
                }
            }
        }
    };

    /**
     * Handles the reply to the save sent by disableEditMode; it checks for what equal to 3, the
     * value passed there. On success each value is copied from ua.getParams() into both its
     * Received field and the stored preferences, which are then written and shown read-only.
     */
    private Handler mUpdateHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 3) {
                if (mProgress != null) {
                    mProgress.dismiss();
                }
                UserDbApi ua = (UserDbApi) msg.obj;
                if (msg.arg1 == 1 && !ua.isCancelled()) {
                    Bundle b = ua.getParams();
                    Util.FVPreferences prefs = Util.readPreferences(mCtx);
                    mEmailReceived = b.getString("EmailAddress");
                    prefs.mEmail = mEmailReceived;
                    prefs.mPassword = b.getString("Password");
                    mFirstReceived = b.getString("FirstName");
                    prefs.mFirst = mFirstReceived;
                    mLastReceived = b.getString("LastName");
                    prefs.mLast = mLastReceived;
                    mHomeReceived = b.getString("_Home");
                    prefs.mHome = mHomeReceived;
                    // AllowOffers is true only for "Y" or "y"; null, empty, "N" or any other text
                    // leave it false.
                    mAllowOffersReceived = false;
                    String flag = b.getString("AllowOffers");
                    if (flag != null && !flag.equals("")) {
                        if (flag.toLowerCase().equals("y")) {
                            mAllowOffersReceived = true;
                        }
                    }
                    prefs.mAllowOffers = mAllowOffersReceived;
                    mAirlineReceived = b.getString("PreferredAirline");
                    prefs.mAirline = mAirlineReceived;
                    mAirportReceived = b.getString("HomeAirport");
                    prefs.mAirport = mAirportReceived;
                    Util.writePreferences(mCtx, prefs);
                    Util.showInfoErrorDialog(getActivity(), "Update Successful", "Your profile has been updated.");
                    mEditMode = false;
                    refresh();
                } else {
                    if (msg.arg2 == 102) {
                        Util.showInfoErrorDialog(getActivity(), "Logged Out", "The FlightView systems have logged you out.");
                        mListener.onHelpItemSelected(27, "", 0);
                    } else if (msg.arg2 == 305) {
                        Util.showInfoErrorDialog(getActivity(), "Unknown User", "User does not exist.");
                        mListener.onHelpItemSelected(27, "", 0);
                    } else {
                        Util.showInfoErrorDialog(getActivity(), "Unable to Update Profile", "Your changes were not successfully saved.  Please try again.");
                    }
                }
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_options_profile, container, false);
        // mCtx is set here and used by almost every other method, including the timer and
        // UserDbApi calls, so they rely on the view having been created first.
        mCtx = this.getActivity();
        return v;
    }

    @Override
    public void onAttach(Activity activity) {
        try {
            // The activity must implement HelpEventListener; the cast failure is rethrown with a
            // message naming the activity.
            mListener = (HelpEventListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement HelpEventListener");
        }

        super.onAttach(activity);
    }

    /**
     * Expects loadView to have run at least once, because it reads the widget fields directly. It
     * copies the current widget values into the Edited fields so the refresh shows the same text,
     * now editable, until mGetHandler replaces them with stored preferences.
     */
    public void enableEditMode() {
        mEditMode = true;
        this.initGetProfileProgress();
        Bundle params = new Bundle();
        params.putString("_Caller", "EditProfile");
        mGetProfile = new UserDbApi(mCtx, mGetHandler, 2, params);
        mAirports.requestFocus();
        mFirstEdited = mFirstEdit.getText().toString();
        mLastEdited = mLastEdit.getText().toString();
        mHomeEdited = mHomes.getText().toString();
        mAllowOffersEdited = mAllowOffersCheckBox.isChecked();
        mAirportEdited = mAirports.getText().toString();
        mAirlineEdited = mAirlines.getText().toString();
        refresh();
    }

    /**
     * With save false, edits are discarded and the view redraws from the Received values. With
     * save true, the Bundle is built from the widgets that exist and sent with what 3; the refresh
     * at the end runs at once, so the Received values are shown until mUpdateHandler applies the
     * reply.
     */
    public void disableEditMode(boolean save) {
        mEditMode = false;
        if (save) {
            Bundle params = new Bundle();
            Util.FVPreferences prefs = Util.readPreferences(mCtx);
            params.putString("CreatedUtc", prefs.mCreatedUtc);
            params.putString("UpdatedUtc", prefs.mUpdatedUtc);
            if (mFirstEdit != null) {
                params.putString("FirstName", mFirstEdit.getText().toString());
            }
            if (mLastEdit != null) {
                params.putString("LastName", mLastEdit.getText().toString());
            }
            if (mHomes != null) {
                params.putAll(Util.createHomeBundle(mHomes.getText().toString()));
            }
            if (mAllowOffersCheckBox != null) {
                if (mAllowOffersCheckBox.isChecked()) {
                    params.putString("AllowOffers", "Y");
                } else {
                    params.putString("AllowOffers", "N");
                }
            }
            if (mEmailText != null) {
                params.putString("EmailAddress", mEmailText.getText().toString());
            }
            // Airport entries of 3 or more characters are cut to the first 3 and upper-cased, e.g.
            // "bos - Boston" becomes "BOS"; shorter text is sent as typed.
            if (mAirports != null) {
                String code = mAirports.getText().toString();
                if (code != null && code.length() >= 3) {
                    code = code.substring(0, 3).toUpperCase();
                }
                params.putString("HomeAirport", code);
            }
            // Entries of 2 or more characters are cut to the first 2 and upper-cased, e.g. "aa -
            // American" becomes "AA". Shorter text is sent exactly as typed, with no upper-casing.
            if (mAirlines != null) {
                String code = mAirlines.getText().toString();
                if (code != null && code.length() >= 2) {
                    code = code.substring(0, 2).toUpperCase();
                }
                params.putString("PreferredAirline", code);
            }
            this.initSetProfileProgress();
            mSetProfile = new UserDbApi(mCtx, mUpdateHandler, 3, params);
        }
        this.refresh();
    }

    /**
     * Reads stored preferences into the Received fields only; the Edited fields are left
     * untouched. The alternate emails are stored as a single string and become a one-item list.
     * When that string is null, mAlternatesReceived keeps whatever list it held before.
     */
    void getSavedProfile() {
        Util.FVPreferences prefs = Util.readPreferences(mCtx);
        mFirstReceived = prefs.mFirst;
        mLastReceived = prefs.mLast;
        mHomeReceived = prefs.mHome;
        mAllowOffersReceived = prefs.mAllowOffers;
        mEmailReceived = prefs.mEmail;
        if (prefs.mAlternateEmails != null) {
            mAlternatesReceived = new ArrayList<String>();
            mAlternatesReceived.add(prefs.mAlternateEmails);
        }
        mAirportReceived = prefs.mAirport;
        mAirlineReceived = prefs.mAirline;
    }

    /**
     * The null check keeps repeated onResume calls from starting a second timer. The start Date is
     * set one interval in the past and the interval is converted to milliseconds, e.g. 300 seconds
     * gives a Date 300000 ms before now and a period of 300000.
     */
    private void createTimer() {
        Log.i(TAG, "create timer - begin");
        if (mTimer == null) {
            Util.FVPreferences prefs = Util.readPreferences(mCtx);
            Date d = new Date();
            d.setTime(d.getTime() - (prefs.mProfileAttemptIntervalMinimumSeconds * 1000));
            mTimer = Util.createRefreshTimer(new ProfileTimerTask(), d, prefs.mProfileAttemptIntervalMinimumSeconds * 1000);
        }
        Log.i(TAG, "create timer - end");
    }

    /**
     * A cancelled java.util.Timer cannot schedule further tasks, so the field is cleared and
     * createTimer builds a new one on the next resume.
     */
    private void destroyTimer() {
        if (mTimer != null) {
            Log.i(TAG, "stopping timer");
            mTimer.cancel();
            mTimer.purge();
            mTimer = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        createTimer();
        getSavedProfile();
        loadView(getView());
        loadUserProfile();
    }

    @Override
    public void onPause() {
        destroyTimer();
        super.onPause();
    }

    public void refresh() {
        loadView(getView());
    }

    /**
     * Rebuilds every widget of the given view, doing nothing when it is null. mEditMode decides
     * whether each field is enabled and focusable and whether it shows its Edited or Received
     * value. Because setSelectionAndClearDropDown requests focus, in edit mode focus ends on the
     * last field it fills, the home field, whose focus listener then sets the search type.
     */
    protected void loadView(View v) {
        if (v != null) {

            mFirstEdit = (EditText) v.findViewById(R.id.first);
            mFirstEdit.setEnabled(mEditMode);
            mFirstEdit.setFocusable(mEditMode);
            mFirstEdit.setFocusableInTouchMode(mEditMode);
            if (mEditMode) {
                mFirstEdit.setText(mFirstEdited);
                mFirstEdit.setTextColor(getResources().getColor(R.color.black));
            } else {
                mFirstEdit.setText(mFirstReceived);
                mFirstEdit.setTextColor(getResources().getColor(R.color.darkgray));
            }

            mLastEdit = (EditText) v.findViewById(R.id.last);
            mLastEdit.setEnabled(mEditMode);
            mLastEdit.setFocusable(mEditMode);
            mLastEdit.setFocusableInTouchMode(mEditMode);
            if (mEditMode) {
                mLastEdit.setText(mLastEdited);
                mLastEdit.setTextColor(getResources().getColor(R.color.black));
            } else {
                mLastEdit.setText(mLastReceived);
                mLastEdit.setTextColor(getResources().getColor(R.color.darkgray));
            }

            mAllowOffersCheckBox = (CheckBox) v.findViewById(R.id.optin);
            mAllowOffersCheckBox.setEnabled(mEditMode);
            mAllowOffersCheckBox.setFocusable(mEditMode);
            mAllowOffersCheckBox.setFocusableInTouchMode(mEditMode);
            if (mEditMode) {
                mAllowOffersCheckBox.setChecked(mAllowOffersEdited);
            } else {
                mAllowOffersCheckBox.setChecked(mAllowOffersReceived);
            }

            // The email address always shows the Received value and is never switched into edit
            // mode here.
            mEmailText = (TextView) v.findViewById(R.id.email);
            mEmailText.setText(mEmailReceived);

            // IME_NULL is reported for the Enter key; the listener consumes both the key-down and
            // key-up events and, on key-up, highlights the first drop-down suggestion.
            TextView.OnEditorActionListener enterToValidate = new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    boolean selected = false;
                    if (actionId == EditorInfo.IME_NULL) {
                        if (event.getAction() == KeyEvent.ACTION_UP) {
                            AutoCompleteTextView airack = (AutoCompleteTextView) v;
                            airack.setListSelection(0);
                        }
                        selected = true;
                    }
                    return selected;
                }
            };


            // The airport suggestions are read from the database once and cached in the field;
            // later redraws reuse the list and only build a new adapter.
            if (mAirportsList == null) {
                FlightViewDbHelper mDbHelper = new FlightViewDbHelper(mCtx);
                mDbHelper.open();
                mAirportsList = mDbHelper.fetchAllAirportSearchnamesList();
                mDbHelper.close();
            }
            String[] from = new String[]{"searchname"};
            int[] to = new int[]{android.R.id.text1};
            SimpleAdapter airports = new SimpleAdapter(
                    mCtx, mAirportsList,
                    android.R.layout.simple_list_item_1, from, to);
            mAirports = (SlashDashAutoCompleteTextView) v.findViewById(R.id.airport);
            mAirports.setEnabled(mEditMode);
            mAirports.setFocusable(mEditMode);
            mAirports.setFocusableInTouchMode(mEditMode);
            if (mEditMode) {
                // The text is set before setAdapter on this pass, so on the first pass the helper
                // finds no SimpleAdapter to restore and the adapter is attached just below.
                setSelectionAndClearDropDown(mAirports, mAirportEdited);
            } else {
                setSelectionAndClearDropDown(mAirports, mAirportReceived);
            }
            mAirports.setHint(R.string.homeairportoptional);
            mAirports.setAdapter(airports);
            mAirports.setOnEditorActionListener(enterToValidate);
            mAirports.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    mAirports.setListSelection(position);
                    mAirports.dismissDropDown();
                }
            });
            mAirports.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View arg0, boolean hasFocus) {
                    if (hasFocus) {
                        // Each field stores its search type when it gains focus (2 here, 0 for
                        // airlines, 4 for home) so setLookupSelection knows which field a search
                        // result belongs to.
                        SearchType.setValue(2);
                    }
                }
            });

            ImageView airportLookup = (ImageView) v.findViewById(R.id.airportLookup);
            // Lookup clicks are wired only while editing. Each click stores the search type and
            // the current input before the activity's search starts, so the result can be placed
            // without losing the other edits.
            if (airportLookup != null && mEditMode) {
                airportLookup.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        SearchType.setValue(2);
                        saveEditedFields();
                        getActivity().onSearchRequested();
                    }
                });
            }

            if (mAirlinesList == null) {
                FlightViewDbHelper mDbHelper = new FlightViewDbHelper(mCtx);
                mDbHelper.open();
                mAirlinesList = mDbHelper.fetchAllAirlineSearchnamesList();
                mDbHelper.close();
            }
            from = new String[]{"searchname"};
            to = new int[]{android.R.id.text1};
            SimpleAdapter airlines = new SimpleAdapter(mCtx, mAirlinesList, android.R.layout.simple_list_item_1, from, to);
            mAirlines = (SlashDashAutoCompleteTextView) v.findViewById(R.id.airline);
            mAirlines.setEnabled(mEditMode);
            mAirlines.setFocusable(mEditMode);
            mAirlines.setFocusableInTouchMode(mEditMode);

            if (mEditMode) {
                setSelectionAndClearDropDown(mAirlines, mAirlineEdited);
            } else {
                setSelectionAndClearDropDown(mAirlines, mAirlineReceived);
            }
            mAirlines.setHint(R.string.favoriteairlineoptional);
            mAirlines.setAdapter(airlines);
            mAirlines.setOnEditorActionListener(enterToValidate);
            mAirlines.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    mAirlines.setListSelection(position);
                    mAirlines.dismissDropDown();
                }
            });

            mAirlines.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View arg0, boolean hasFocus) {
                    if (hasFocus) {
                        SearchType.setValue(0);
                    }
                }
            });

            ImageView airlineLookup = (ImageView) v.findViewById(R.id.airlineLookup);
            if (airlineLookup != null && mEditMode) {
                airlineLookup.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        SearchType.setValue(0);
                        saveEditedFields();
                        getActivity().onSearchRequested();
                    }
                });
            }


            // Home suggestions come from a string array resource, each wrapped in a map under
            // "searchname" to match the adapter's from key; the list is built once and cached like
            // the others.
            String[] entries = getResources().getStringArray(R.array.home_entries);
            if (mHomesList == null) {
                mHomesList = new ArrayList<Map<String, String>>();
                for (int entry = 0; entry < entries.length; entry++) {
                    HashMap<String, String> hash = new HashMap<String, String>();
                    hash.put("searchname", entries[entry]);
                    mHomesList.add(hash);
                }
            }

            from = new String[]{"searchname"};
            to = new int[]{android.R.id.text1};
            SimpleAdapter homes = new SimpleAdapter(
                    getActivity(), mHomesList,
                    android.R.layout.simple_list_item_1, from, to);
            mHomes = (SlashDashAutoCompleteTextView) v.findViewById(R.id.home);
            mHomes.setEnabled(mEditMode);
            mHomes.setFocusable(mEditMode);
            mHomes.setFocusableInTouchMode(mEditMode);
            mHomes.setHint(R.string.home);
            mHomes.setAdapter(homes);
            if (mEditMode) {
                setSelectionAndClearDropDown(mHomes, mHomeEdited);
            } else {
                setSelectionAndClearDropDown(mHomes, mHomeReceived);
            }
            mHomes.setOnEditorActionListener(enterToValidate);
            mHomes.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    mHomes.setListSelection(position);
                    mHomes.dismissDropDown();
                }
            });
            mHomes.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View arg0, boolean hasFocus) {
                    if (hasFocus) {
                        SearchType.setValue(4);
                    }
                }
            });

            ImageView homeLookup = (ImageView) v.findViewById(R.id.homeLookup);
            if (homeLookup != null && mEditMode) {
                homeLookup.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        SearchType.setValue(4);
                        saveEditedFields();
                        getActivity().onSearchRequested();
                    }
                });
            }

            mAlternatesGroup = (ViewGroup) v.findViewById(R.id.alternates);
            // The group is cleared first so repeated redraws do not stack duplicate rows; each
            // alternate address gets its own inflated TextView in white.
            mAlternatesGroup.removeAllViews();
            if (mAlternatesReceived != null) {
                Iterator<String> it = mAlternatesReceived.iterator();
                while (it.hasNext()) {
                    String alternate = it.next();
                    View altView = LayoutInflater.from(mCtx).inflate(R.layout.alternateemaillistitem, null);
                    TextView tv = (TextView) altView.findViewById(android.R.id.text1);
                    tv.setText(alternate);
                    tv.setTextColor(getResources().getColor(R.color.white));
                    mAlternatesGroup.addView(tv);
                }
            }

            View changePwButton = v.findViewById(R.id.changepassword);
            if (changePwButton != null) {
                changePwButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mListener.onHelpItemSelected(33, "", 0);
                    }
                });
                Util.FVPreferences prefs = Util.readPreferences(mCtx);
                // The change-password button appears only when the stored preferences say a
                // password is defined.
                if (prefs.mPasswordDefined) {
                    changePwButton.setVisibility(View.VISIBLE);
                } else {
                    changePwButton.setVisibility(View.GONE);
                }
            }

            View manageEmailsButton = v.findViewById(R.id.manageemails);
            manageEmailsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mListener.onHelpItemSelected(34, "", 0);
                }
            });

        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        switch (requestCode) {
            case SEARCH_RESULT:
                // Only a successful search result is applied; a cancelled search leaves the fields
                // unchanged.
                if (resultCode == Activity.RESULT_OK) {
                    String selection = intent.getStringExtra(LOOKUP_SELECTION);

                    setLookupSelection(selection);
                }
                break;
            default:
                // For any other request code, an "offline" extra, when present, replaces mOffline.
                if (intent != null && intent.hasExtra("offline")) {
                    mOffline = intent.getBooleanExtra("offline", mOffline);
                    Intent i = new Intent();
                    i.putExtra("offline", mOffline);
                }

        }
    }

    /**
     * Only search types 0 (airline), 1 or 2 (airport) and 4 (home) store the selection. Any other
     * type is ignored, as is a null or empty selection. The search type is always reset to 0
     * afterwards and the soft keyboard is hidden.
     */
    public void setLookupSelection(String selection) {
        Log.d(LOG_TAG, "search suggestion selected: " + selection);
        if (selection != null && !selection.equals("")) {
            switch (SearchType.getValue()) {
                case 0:
                    // Storing the choice in the Edited field as well as the widget keeps it when
                    // loadView redraws in edit mode.
                    mAirlineEdited = selection;
                    setSelectionAndClearDropDown(mAirlines, selection);
                    break;
                case 1:
                case 2:
                    mAirportEdited = selection;
                    setSelectionAndClearDropDown(mAirports, selection);
                    break;
                case 4:
                    mHomeEdited = selection;
                    setSelectionAndClearDropDown(mHomes, selection);
                    break;
            }
        }

        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        SearchType.setValue(0);
    }

    /**
     * Copies the six editable widgets into the Edited fields; it is used before a lookup search
     * and by mHandler before a redraw in edit mode. It reads the widget fields directly, so
     * loadView must have run first.
     */
    void saveEditedFields() {
        // save the edited values before starting a lookup search
        mFirstEdited = mFirstEdit.getText().toString();
        mLastEdited = mLastEdit.getText().toString();
        mHomeEdited = mHomes.getText().toString();
        mAllowOffersEdited = mAllowOffersCheckBox.isChecked();
        mAirportEdited = mAirports.getText().toString();
        mAirlineEdited = mAirlines.getText().toString();
    }

    /**
     * The adapter is detached while the text is set so that setText does not filter suggestions or
     * pop up the drop-down, then attached again. Only a SimpleAdapter or ArrayAdapter is put back;
     * with any other adapter, or none, the view is left without one. The null cast picks the
     * generic setAdapter overload.
     */
    private void setSelectionAndClearDropDown(AutoCompleteTextView view, String text) {
        ListAdapter a = view.getAdapter();
        view.setAdapter((SimpleAdapter) null);
        view.setText(text);
        view.requestFocus();
        if (a instanceof SimpleAdapter) {
            view.setAdapter((SimpleAdapter) a);
        } else if (a instanceof ArrayAdapter) {
            view.setAdapter((ArrayAdapter) a);
        }
    }

    /**
     * Only the first name, last name, airport and airline fields are checked; the keyboard is
     * hidden for whichever of them is the current input target.
     */
    protected void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (mFirstEdit != null) {
            if (mFirstEdit.isInputMethodTarget()) {
                imm.hideSoftInputFromWindow(mFirstEdit.getWindowToken(), 0);
            }
        }
        if (mLastEdit != null) {
            if (mLastEdit.isInputMethodTarget()) {
                imm.hideSoftInputFromWindow(mLastEdit.getWindowToken(), 0);
            }
        }
        if (mAirports != null) {
            if (mAirports.isInputMethodTarget()) {
                imm.hideSoftInputFromWindow(mAirports.getWindowToken(), 0);
            }
        }
        if (mAirlines != null) {
            if (mAirlines.isInputMethodTarget()) {
                imm.hideSoftInputFromWindow(mAirlines.getWindowToken(), 0);
            }
        }
    }

    private void initProgress() {
        mProgress = ProgressDialog.show(mCtx, "", "Signing up",
                true, true, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface arg0) {
                if (mSignupApi != null && mSignupApi.isRunning()) {
                    mSignupApi.stop();
                }

            }
        });
    }

    /**
     * Cancelling this dialog stops the profile read if it is still running; mGetHandler then sees
     * a cancelled UserDbApi and ignores its result.
     */
    private void initGetProfileProgress() {
        mProgress = ProgressDialog.show(mCtx, "", "Reading profile",
                true, true, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface arg0) {
                if (mGetProfile != null && mGetProfile.isRunning()) {
                    mGetProfile.stop();
                }

            }
        });
    }

    /**
     * Cancelling stops the running save, and mUpdateHandler then shows the generic failure dialog,
     * since a cancelled API fails its success check.
     */
    protected void initSetProfileProgress() {
        mProgress = ProgressDialog.show(mCtx, "", "Updating profile",
                true, true, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface arg0) {
                if (mSetProfile != null && mSetProfile.isRunning()) {
                    mSetProfile.stop();
                }

            }
        });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        getView();
    }

    /**
     * Runs on the Timer's own thread on each tick, repeating the request from onResume; the reply
     * is handled by mHandler.
     */
    private class ProfileTimerTask extends TimerTask {
        @Override
        public void run() {
            Log.i(TAG, "refreshing via timer");
            loadUserProfile();
        }
    }

    /**
     * The UserDbApi is not kept in a field, so no progress dialog can stop it. "_Caller" is
     * "ViewProfile" here and "EditProfile" in enableEditMode.
     */
    private void loadUserProfile() {
        Bundle params = new Bundle();
        params.putString("_Caller", "ViewProfile");
        new UserDbApi(mCtx, mHandler, 2, params);
    }
}
