/*
 * Welcome screen that shows either a logged-in or a not-logged-in message. Each button sends the
 * user on to the phone or tablet main activity, with extras saying what to do there. Only the
 * visible group's buttons get listeners. Every button finishes this activity before starting the
 * next one, so Back does not return here. onCreate ends by saving the app's version name into
 * preferences.
 */
package com.belnovia.flightview_free;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import com.belnovia.phone.FlightViewPhoneActivity;
import com.belnovia.tablet.FlightViewTabletActivity;

public class Welcome extends Activity {

	/**
	 * Never reassigned here, so every outgoing intent carries offline=false.
	 */
	private boolean mOffline = false;
	/**
	 * Kept so the anonymous click listeners can build intents and query Util with this activity as
	 * context.
	 */
	private Context mCtx = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mCtx = this;
		
		// Tablet builds are forced to landscape before the layout is inflated. The Kindle Fire
		// model is also made fullscreen.
		if (Util.isTabletVersion(mCtx)) {
			if (Build.MODEL.equalsIgnoreCase("Kindle Fire")) {
				//Kindle fire: make fullscreen
				this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					    WindowManager.LayoutParams.FLAG_FULLSCREEN);
			}
			
			// SCREEN_ORIENTATION_SENSOR_LANDSCAPE exists from API 9 and allows either landscape
			// direction. Older releases fall back to the fixed landscape constant.
			if (Build.VERSION.SDK_INT >= 9 /*Build.VERSION_CODES.GINGERBREAD*/) {
				this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
			} else {
				this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			}
		}
		
		// Must come before the findViewById calls below, which would otherwise return null.
		setContentView(R.layout.welcome);
		
		View loggedin = findViewById(R.id.loggedin);
		View notLoggedin = findViewById(R.id.notloggedin);
		
		// Exactly one of the two message groups is shown, and only that group's buttons are looked
		// up and wired.
		if(Util.loggedIn(mCtx)){
			//logged in message
			loggedin.setVisibility(View.VISIBLE);
			notLoggedin.setVisibility(View.GONE);
			
			Button okButton = (Button)findViewById(R.id.okbutton);
			okButton.setOnClickListener (new Button.OnClickListener () {
				
				@Override
				public void onClick(View v) {
					//go to app
					@SuppressWarnings("rawtypes")
					Class firstActivity = FlightViewPhoneActivity.class;
					
					if(Util.isTabletVersion(mCtx)){
						//check for tablet firstactivity
						firstActivity = FlightViewTabletActivity.class;
					}

					Intent intent = new Intent(mCtx, firstActivity);
					intent.putExtra("offline", mOffline);
					// Finishing first removes this screen from the back stack; the intent was
					// already built from mCtx, so the start still works.
					finish();
					startActivity(intent);
				}
				
			});
			
		}else{
			//not logged in message
			loggedin.setVisibility(View.GONE);
			notLoggedin.setVisibility(View.VISIBLE);
			
			Button registerButton = (Button)findViewById(R.id.registernow);
			registerButton.setOnClickListener (new Button.OnClickListener () {

				@Override
				public void onClick(View v) {
					//register now button
					@SuppressWarnings("rawtypes")
					Class firstActivity = FlightViewPhoneActivity.class;
					
					if(Util.isTabletVersion(mCtx)){
						//check for tablet firstactivity
						firstActivity = FlightViewTabletActivity.class;
					}

					Intent intent = new Intent(mCtx, firstActivity);
					
					// The signup extra is the only difference from the intent the later button
					// sends.
					intent.putExtra("signup", true);
					intent.putExtra("offline", mOffline);
					finish();
					startActivity(intent);
					
				}
				
			});

			Button loginButton = (Button)findViewById(R.id.login);
			loginButton.setOnClickListener (new Button.OnClickListener () {

				@Override
				public void onClick(View v) {
					//login now button
					@SuppressWarnings("rawtypes")
					Class firstActivity = FlightViewPhoneActivity.class;
					
					if(Util.isTabletVersion(mCtx)){
						//check for tablet firstactivity
						firstActivity = FlightViewTabletActivity.class;
					}

					Intent intent = new Intent(mCtx, firstActivity);
					// The login extra is the only difference from the intent the later button
					// sends.
					intent.putExtra("login", true);
					intent.putExtra("offline", mOffline);
					finish();
					startActivity(intent);
				}
				
			});

			Button laterButton = (Button)findViewById(R.id.later);
			laterButton.setOnClickListener (new Button.OnClickListener () {

				@Override
				public void onClick(View v) {
					//register later button
					@SuppressWarnings("rawtypes")
					Class firstActivity = FlightViewPhoneActivity.class;
					
					if(Util.isTabletVersion(mCtx)){
						//check for tablet firstactivity
						firstActivity = FlightViewTabletActivity.class;
					}

					// Same intent as the logged-in OK button: the main activity opens with no
					// signup or login request.
					Intent intent = new Intent(mCtx, firstActivity);
					intent.putExtra("offline", mOffline);
					finish();
					startActivity(intent);
				}
				
			});

		}
		//remember the app version for which the welcome screen was shown
		try {
			// Preferences are read whole, one field is changed, and the whole object is written
			// back, so other saved settings are kept.
			Util.FVPreferences prefs = Util.readPreferences(mCtx);
			PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			prefs.mWelcomeShownVersion = pInfo.versionName;
			Util.writePreferences(mCtx, prefs);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
	}

}
