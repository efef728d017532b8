/*
 * Builds the support screen: a text block describing the device's display, memory and build, the
 * app version, a button that opens a mail chooser with that text as the body, linkified help text,
 * and the values stored in the control tables of three databases. Everything is computed once in
 * onCreateView; onResume only asks Util to show pending control messages.
 */
package com.belnovia.fragments;

import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.util.Linkify;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.belnovia.common.BaseAppCompatFragment;
import com.belnovia.db.AirlineDbHelper;
import com.belnovia.db.AirportDbHelper;
import com.belnovia.db.FlightViewDbHelper;
import com.belnovia.flightview.R;
import com.belnovia.flightview.Util;

// handles general help screen
public class SupportInfo extends BaseAppCompatFragment {
	private AppCompatActivity mCtx = null;
	private FlightViewDbHelper mDbHelper = null;

	@Override  
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {  
		View view = inflater.inflate(R.layout.support, container, false);
		mCtx = (AppCompatActivity)getActivity();

		// get text for hardware configuration items
		TextView deviceInfoField = view.findViewById(R.id.deviceInfo);
		// versionText gathers one labelled line per item, separated by newlines; the finished
		// string is shown and also captured for the mail body.
		String versionText = "";

		// screen information
		DisplayMetrics metrics = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
		versionText += "Screen density: ";
		// Densities without a case add no word, leaving only the raw value, so 420 dpi prints as
		// "Screen density:  (420 dpi)".
		switch (metrics.densityDpi) {
		case DisplayMetrics.DENSITY_LOW:
		  versionText += "low";
		  break;
				
		case DisplayMetrics.DENSITY_MEDIUM:
			versionText += "medium";
			break;
				
		case DisplayMetrics.DENSITY_TV:
		  versionText += "tv";
		  break;
				
		case DisplayMetrics.DENSITY_HIGH:
		  versionText += "high";
		  break;
				
		case DisplayMetrics.DENSITY_XHIGH:
		  versionText += "xhigh";
		  break;

		default:
		  break;
		}

        // append raw value
        versionText += " (" + String.valueOf(metrics.densityDpi) + " dpi)";

		versionText += "\nScreen size: ";
        // Masking screenLayout keeps only the size bits; a size without a case prints as its
        // number.
        int screen_size = getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		switch (screen_size) {
    	  default:
            versionText += String.valueOf(screen_size);
            break;
    	  case Configuration.SCREENLAYOUT_SIZE_SMALL  :
            versionText += "small";
            break;

          case Configuration.SCREENLAYOUT_SIZE_NORMAL :
            versionText += "normal";
            break;
            
          case (Configuration.SCREENLAYOUT_SIZE_LARGE) :
            versionText += "large";
            break;
   
          case Configuration.SCREENLAYOUT_SIZE_XLARGE     :
           versionText += "xlarge";
           break;
        }
		
		versionText += "\nUsable screen width: ";
        versionText += Integer.toString(metrics.widthPixels);
        versionText += "\nUsable screen height:  ";
        versionText += Integer.toString(metrics.heightPixels);
        
        // orientation
		versionText += "\nOrientation: ";
		// Orientation values without a case add nothing after the label.
		switch (Util.getOrientation(getActivity())) {
		  	case Configuration.ORIENTATION_UNDEFINED:
		    	versionText += "undefined";
		    	break;
		    		
		  	case Configuration.ORIENTATION_LANDSCAPE:
		    	versionText += "landscape";
		    	break;
		    		
		  	case Configuration.ORIENTATION_PORTRAIT:
		    	versionText += "portrait";
		    break;
		    		
		  	case Configuration.ORIENTATION_SQUARE:
		    	versionText += "square";
		    break;

		  	default:
		    break;
		}

		versionText += "\nMax heap size: ";
		long maxMemory = Runtime.getRuntime().maxMemory();
		// Two integer divisions truncate: 536870912 bytes gives 512MB, and any remainder under a
		// megabyte is dropped.
		maxMemory = maxMemory / 1024 / 1024;
		versionText += Long.toString(maxMemory) + "MB";

		// build
		versionText += "\nDevice brand: " + Build.BRAND;
		versionText += "\nDevice: " + Build.DEVICE;
		versionText += "\nDevice model: " + Build.MODEL;
		versionText += "\nAndroid version: " + Build.VERSION.RELEASE + " (" + Integer.toString(Build.VERSION.SDK_INT) + ")";
		deviceInfoField.setText(versionText);
		// Final copy so the click lambda can capture the finished text.
		final String deviceInfo = versionText;

		TextView softwareversion = view.findViewById(R.id.softwareversion);
		softwareversion.setText(Util.getAppVersion(mCtx));

		View sendMailButton = view.findViewById(R.id.btn_send_mail);
		sendMailButton.setOnClickListener(v -> {
			// ACTION_SENDTO with a mailto: URI directs the chooser to mail apps; recipient,
			// subject and the device text go in as extras.
			Intent intent2 = new Intent(Intent.ACTION_SENDTO);
			intent2.setData(Uri.parse("mailto:"));      

			String[] tos = { "support@example.com" };       
			intent2.putExtra(android.content.Intent.EXTRA_EMAIL, tos);       
			intent2.putExtra(Intent.EXTRA_SUBJECT, "Android support");
			intent2.putExtra(android.content.Intent.EXTRA_TEXT, deviceInfo + "\r\r");
			startActivity(Intent.createChooser(intent2, "Support mail"));
		});

		// because multi-line text it is necessary to make all text clickable
		TextView infoField = view.findViewById(R.id.helpcontent);
		if (infoField != null) {
          // Autolink is switched off so Linkify alone decides: web links only when
          // Util.getEmailInfo returns null, otherwise all link types, including email addresses.
          infoField.setAutoLinkMask(0);
          if (Util.getEmailInfo(mCtx) == null) {
             Linkify.addLinks(infoField, Linkify.WEB_URLS);
          }
          // for items such as help/support which need email addresses also build in email link
          else {
             Linkify.addLinks(infoField, Linkify.ALL);
          }
		}
		
		// display version info
		String configversion;
		String aircraftversion;
		String airportversion;
		String airlineversion;
		
		// Each helper is opened, read and closed in turn; the finally block closes the main helper
		// again so a failing lookup still releases it.
		mDbHelper = new FlightViewDbHelper(mCtx);
		try {
			mDbHelper.open();
			configversion = mDbHelper.fetchControl("controlversion");
			aircraftversion = mDbHelper.fetchControl("aircraftdate");
			mDbHelper.close();
	
			AirportDbHelper mADbHelper = new AirportDbHelper(mCtx);
			mADbHelper.open();
			airportversion = mADbHelper.fetchControl("airportdate");
			mADbHelper.close();
						
			AirlineDbHelper mAirDbHelper = new AirlineDbHelper(mCtx);
			mAirDbHelper.open();
			airlineversion = mAirDbHelper.fetchControl("airlinedate");
			mAirDbHelper.close(); 
			
			// Shows the four stored values in their fields.
			TextView mVersion = view.findViewById(R.id.configversion);
			mVersion.setText(configversion);
			mVersion = view.findViewById(R.id.airportsversion);
			mVersion.setText(airportversion);
			mVersion = view.findViewById(R.id.airlinesversion);
			mVersion.setText(airlineversion);
			mVersion = view.findViewById(R.id.aircraftversion);
			mVersion.setText(aircraftversion);
		} finally {
			mDbHelper.close();
		}
	
		return view;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();

		// dispose of database
		mDbHelper.close();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Runs on every resume, not only when the view is first shown.
		Util.displayControlMessages(mCtx);
	}
}
