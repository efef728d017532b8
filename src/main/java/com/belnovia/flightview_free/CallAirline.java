/*
 * Shows an airline's name and up to two phone numbers, and optionally a shortcut into the contacts
 * app. Values come from saved state first, or else from intent extras. loadView turns each number
 * into a dial button when some activity can handle its tel: URI, and into plain text when none
 * can. Dial and contacts launches share one request code, and any result for that code closes this
 * screen. onDestroy removes the click listeners.
 */
package com.belnovia.flightview_free;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.belnovia.common.APIHelper;

/**
 * The "Call Airline" screen.
 *
 */
public class CallAirline extends Activity {

    /**
     * Request code used for the dialer and for contacts. onActivityResult finishes on it.
     */
    public static final int ACTIVITY_CALL = 0;   
    private String mAirline = null;
    private String mPhoneFree = null;
    private String mPhoneOther = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Restored values take priority. A null "fullname" makes the intent extras be read
        // instead.
        if (savedInstanceState != null) {
            mAirline = savedInstanceState.getString("fullname");
            mPhoneFree = savedInstanceState.getString("phonefree");
            mPhoneOther = savedInstanceState.getString("phoneother");
        }

        // fill out through our intent
        if (mAirline == null) {            
            // Missing extras leave all three fields null. loadView then shows no number rows, and
            // the airline text is set to null.
            Bundle extras = getIntent().getExtras();
            mAirline = extras != null ? extras.getString("fullname") : null;
            mPhoneFree = extras != null ? extras.getString("phonefree") : null;
            mPhoneOther = extras != null ? extras.getString("phoneother") : null;
        }

        loadView();
    }

    /**
     * Both number blocks may change the shared header and the label of the leave button. When both
     * numbers exist, the "other" block runs last and decides the final state.
     */
    private void loadView() {
        setContentView(R.layout.callairline);

        // set the action for the leave button
        Button b = (Button)findViewById(R.id.cancel);
        b.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // now set up our header information
        TextView tv = (TextView)findViewById(R.id.airline);
        tv.setText(mAirline);

        TextView phoneheader = (TextView)findViewById(R.id.phoneheader);

        // see if we have a "free call" phone number
        if (mPhoneFree != null && !mPhoneFree.equals("")) {
            Button phonefree = (Button)findViewById(R.id.phonefree);
            TextView phonefreetext = (TextView)findViewById(R.id.phonefreetext);
            
            // see if we have the ability to call this phone number
            Intent intent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("tel:" + mPhoneFree));
            // resolveActivity returns null when nothing can handle tel: URIs, for example on a
            // device without a dialer.
            ResolveInfo info = getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
            if (info != null) {
                // we can call this number so make it a button
                phonefreetext.setVisibility(View.GONE);
                phoneheader.setVisibility(View.GONE);
                phonefree.setVisibility(View.VISIBLE);
                phonefree.setText(mPhoneFree);
                phonefree.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent phoneIntent = new Intent(Intent.ACTION_VIEW,
                                Uri.parse("tel:" + mPhoneFree));
                        try {
                            // Launched for a result so that coming back from the dialer ends this
                            // screen through onActivityResult.
                            startActivityForResult(phoneIntent, ACTIVITY_CALL);
                        } catch (ActivityNotFoundException ex) {
                            Log.d("CallAirline", "Unable to find Activity to handle phone", ex);
                        }
                    }
                });
                // With a tappable number, the leave button reads cancel. The text-only case labels
                // it done.
                b.setText(R.string.cancel);
            } else {
                // we can't call, so just display the number as text
                phoneheader.setVisibility(View.VISIBLE);
                phonefreetext.setVisibility(View.VISIBLE);
                phonefreetext.setText(mPhoneFree);
                phonefree.setVisibility(View.GONE);
                b.setText(R.string.done);
            }
        }

        // see if we have an "other" phone number
        if (mPhoneOther != null && !mPhoneOther.equals("")) {
            Button phoneother = (Button)findViewById(R.id.phoneother);
            TextView phoneothertext = (TextView)findViewById(R.id.phoneothertext);
            
            // see if we can call this number
            Intent intent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("tel:" + mPhoneOther));
            ResolveInfo info = getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
            if (info != null) {
                phoneothertext.setVisibility(View.GONE);
                phoneheader.setVisibility(View.GONE);
                phoneother.setVisibility(View.VISIBLE);
                phoneother.setText(mPhoneOther);
                phoneother.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent phoneIntent = new Intent(Intent.ACTION_VIEW,
                                Uri.parse("tel:" + mPhoneOther));
                        try {
                            startActivityForResult(phoneIntent, ACTIVITY_CALL);
                        } catch (ActivityNotFoundException ex) {
                            Log.d("CallAirline", "Unable to find Activity to handle phone", ex);
                        }
                    }
                });
                b.setText(R.string.cancel);
            } else {
                // we can't call so display the number as text
                phoneother.setVisibility(View.GONE);
                phoneheader.setVisibility(View.VISIBLE);
                phoneothertext.setVisibility(View.VISIBLE);
                phoneothertext.setText(mPhoneOther);
                b.setText(R.string.done);
            }
        }

        // button for using an address book number
        Button contacts = (Button)findViewById(R.id.contacts);
        // APIHelper supplies the contacts intent. The button appears only when some activity can
        // resolve that intent.
        Intent intent = APIHelper.getInstance().getContactsViewIntent();
        ResolveInfo contactsviewinfo = 
            getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
        if (contactsviewinfo != null) {
            // we have contacts installed, so make it visible
            contacts.setVisibility(View.VISIBLE);
            contacts.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = APIHelper.getInstance().getContactsViewIntent();
                    try {
                        // Uses the same request code as the dialer, so returning from contacts
                        // also closes this screen.
                        startActivityForResult(intent, ACTIVITY_CALL);
                    } catch (ActivityNotFoundException ex) {
                        Log.d("CallAirline", "Unable to find Activity to handle contacts", ex);
                    }
                }
            });
        } else {
            // no contacts installed on this device, so don't show this button
            contacts.setVisibility(View.GONE);
        }
    }

    /** Save our state */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("fullname", mAirline);
        outState.putString("phonefree", mPhoneFree);
        outState.putString("phoneother", mPhoneOther);
    }
    
    /** Handle results from the phone dialer or contacts */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Only ACTIVITY_CALL is handled, and it finishes whatever the result code was.
        switch(requestCode) {
        case ACTIVITY_CALL: {
            // the launched activity came back to us, so let's leave
            finish();
            break;
        }
        }
    }
    
    @Override
    protected void onDestroy() {
        cleanup();
        super.onDestroy();
    }

    /**
     * Each view is null-checked so that this also works when some of them are missing from the
     * layout.
     */
    protected void cleanup() {
        Button cancel = (Button)findViewById(R.id.cancel);
        if (cancel != null)
            cancel.setOnClickListener(null);
        
        Button phonefree = (Button)findViewById(R.id.phonefree);
        if (phonefree != null)
            phonefree.setOnClickListener(null);
        
        Button phoneother = (Button)findViewById(R.id.phoneother);
        if (phoneother != null)
            phoneother.setOnClickListener(null);
                
        Button contacts = (Button)findViewById(R.id.contacts);
        if (contacts != null)
            contacts.setOnClickListener(null);
    }

 }
