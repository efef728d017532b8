/*
 * Redraws this app's home-screen widgets so that each shows a header and a window of the flights
 * stored in the FlightView database. onUpdate and onAppWidgetOptionsChanged open a
 * FlightViewDbHelper, pass it down and close it after drawing, so the helper must be open for the
 * whole call. updateWidgetAllFlights picks a layout and row count from the widget's size and
 * orders the flights landed, then in the air, then scheduled. It chooses the first flight to show
 * and hands each chosen flight to updateWidget, which appends one clickable row. The static
 * mAppWidgetIds holds the ids of the widgets drawn last.
 */
package com.belnovia.flightview;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.RemoteViews;

import com.belnovia.common.ArrivalComparator;
import com.belnovia.common.DepartureComparator;
import com.belnovia.db.AirportDbHelper;
import com.belnovia.db.FlightViewDbHelper;
import com.belnovia.fvxml.Flight;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class Widget extends AppWidgetProvider {
	@Override
	public void onEnabled(Context context) {
        super.onEnabled(context);
	}
	
    @Override
    public void onReceive(Context context, Intent intent) {
        // The superclass turns widget broadcasts into calls to onUpdate, onAppWidgetOptionsChanged
        // and the other callbacks, so dropping this call would stop every redraw.
        super.onReceive(context, intent);
    }
    
    /**
     * Shared across the process and replaced on every call to updateWidgetsAllFlights, so it holds
     * whatever set of ids was drawn most recently.
     */
    public static int[] mAppWidgetIds;
    
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
    		// Kept static so other callers can refresh the widgets.
    		mAppWidgetIds = appWidgetIds.clone();
        FlightViewDbHelper dbHelper=new FlightViewDbHelper(context);
    		dbHelper.open();
    		updateWidgetsAllFlights(context, dbHelper);
    		dbHelper.close();
    }

    public static void updateWidgetsAllFlights(Context context, FlightViewDbHelper dbHelper) {
		// The ids are read from the widget host, so only the widgets still placed are redrawn,
		// also in a process where onUpdate has not run yet.
		mAppWidgetIds = AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, Widget.class));
		// A null result draws nothing, and so does an empty array, since the loop then never runs.
		if (mAppWidgetIds != null)
			for (int i = 0; i < mAppWidgetIds.length; i++)
				updateWidgetAllFlights(context, dbHelper, mAppWidgetIds[i]);
    }
	
	private static boolean isPortrait(Context context) {
		Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		// A square display counts as landscape.
		if (size.x == size.y) {
			return false;
		}
		else {
			return size.x < size.y;
		}
	}
	
	//finds the best flights to show and fills the widget rows with them
	public static void updateWidgetAllFlights(Context context, FlightViewDbHelper dbHelper,  int widgetFacilityNumber) {
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
		int rowsToShow = 5;
		int layoutResId = R.layout.widget_header_larger;
    		// Reading a widget's size options needs API 16 or later, so older systems always get
    		// the small header with two rows.
    		if (Build.VERSION.SDK_INT >= 16) {
        		Bundle myOptions = appWidgetManager.getAppWidgetOptions(widgetFacilityNumber);
        		// With no options the widget falls back to the small header and two rows in the
        		// else branch below.
        		if (myOptions == null)
        			Log.d("Widget", "appWidgetOptions is null");
        		if (myOptions != null) {
	    			int minWidth;
	    			// In portrait the maximum height is read and in landscape the minimum, which
	    			// fits the height the widget has in each orientation; the value is in pixels
	    			// and is divided by the density below to get dp.
	    			if (isPortrait(context)) {
	    				minWidth = myOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT);
	    			}
	    			else {
	    				minWidth = myOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);
	    			}
	        		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
	        		Display display = wm.getDefaultDisplay();
	        		DisplayMetrics displaymetrics = new DisplayMetrics();
	        		display.getMetrics(displaymetrics);
	        		int dp_width=(int)(minWidth/displaymetrics.density);
	        		Log.d("Widget", "widget height = "+dp_width);
	        		//row height is 40dp
	        		//add 20dp for padding
	        		int cells = (dp_width + 20) / 40;
	        		Log.d("Widget", "widgetCellsHigh = " + cells);
	        		// Example: 110 dp gives (110+20)/40 = 3, so the larger header and 3 rows; 180
	        		// dp gives 5, so 6 rows. Results of 0, 1 or 6 and more fall to the default of
	        		// 2 rows.
	        		switch (cells) {
	        			case 2:
	        	    			layoutResId = R.layout.widget_header;
	        	    			rowsToShow = 2;
	        	    			break;
	        			case 3:
	        	    			layoutResId = R.layout.widget_header_larger;
	        	    			rowsToShow = 3;
	        				break;
	        			case 4:
	        	    			layoutResId = R.layout.widget_header;
	        	    			rowsToShow = 5;
	        	    			break;
	        			case 5:
	        	    			layoutResId = R.layout.widget_header_larger;
	        	    			rowsToShow = 6;
	        	    			break;
	        			default:
	        	    			layoutResId = R.layout.widget_header;
	        	    			rowsToShow = 2;
	        	    			break;
	        		}
        		}
        		else {
	    			layoutResId = R.layout.widget_header;
	    			rowsToShow = 2;
        		}
        		
    		}
    		else {
    			layoutResId = R.layout.widget_header;
    			rowsToShow = 2;
    		}
    		
        // A fresh root is built on every redraw, and the list is emptied before the header goes
        // in. Without that, rows from earlier updates would pile up in the host's view.
        RemoteViews views=new RemoteViews(context.getPackageName(), R.layout.widget);
		
		views.removeAllViews(R.id.list);
		RemoteViews header = new RemoteViews(context.getPackageName(), layoutResId);
		views.addView(R.id.list, header);
		
		//when the user clicks on the header clicking anywhere except the rows should start the app
		Intent startupIntent = new Intent(context, Startup.class);
		int pendingIntentExtraFlags;
		// From API 31 a PendingIntent must state its mutability, or creating it fails.
		if (Build.VERSION.SDK_INT >= 31) {
			pendingIntentExtraFlags = PendingIntent.FLAG_IMMUTABLE;
		}
		else {
			pendingIntentExtraFlags = 0;
		}
		PendingIntent pendingIntentStartup = PendingIntent.getActivity(context, 0, startupIntent, pendingIntentExtraFlags);  
		header.setOnClickPendingIntent(R.id.header, pendingIntentStartup);
		// The "no flights" message also opens the app.
		views.setOnClickPendingIntent(R.id.noflights, pendingIntentStartup);
		
		List<UtilFlight> flightsList = dbHelper.fetchAllFlightsList();

		List<UtilFlight> landedFlights = new ArrayList<UtilFlight>();
		List<UtilFlight> airFlights = new ArrayList<UtilFlight>();
		List<UtilFlight> scheduledFlights = new ArrayList<UtilFlight>();
		// Any status that is neither in the scheduled group nor "In Air" counts as landed,
		// including statuses these checks do not know.
		for (UtilFlight ufi : flightsList) {
			if (ufi.mFlightStatus.equals("Scheduled") ||
				ufi.mFlightStatus.startsWith("Delayed") ||
				ufi.mFlightStatus.equals("Cancelled") ||
				ufi.mFlightStatus.equals("Expected")) {
				scheduledFlights.add(ufi);
			}
			else if (ufi.mFlightStatus.equals("In Air")) {
				airFlights.add(ufi);
			}
			else {
				landedFlights.add(ufi);
				}
		}
		Collections.sort(scheduledFlights, new DepartureComparator());
		Collections.sort(airFlights, new ArrivalComparator());
		Collections.sort(landedFlights, new ArrivalComparator());	
		// flightsList now runs landed, then in the air, then scheduled, so index
		// landedFlights.size() is the first flight not yet landed.
		flightsList.clear();
		flightsList.addAll(landedFlights);
		flightsList.addAll(airFlights);
		flightsList.addAll(scheduledFlights);
		
		// The walk steps back over landed flights that arrived less than an hour ago (3600000 ms).
		// It stops once rowsToShow landed flights are covered, or when an arrival time cannot be
		// parsed. Example: 4 landed and 2 rows, both recent: the walk starts at 4, moves to 3,
		// then to 2, and breaks because 2+2 <= 4, so the last two landed flights are shown.
		int iCurrentFlight = landedFlights.size();
		while (iCurrentFlight > 0) {
			UtilFlight ufTestThisOne = flightsList.get(iCurrentFlight - 1);
			try {
				Date dateArrive = Flight.UTCDATECOMPAREFORMAT.parse(ufTestThisOne.mArriveCompareUtc);
				Date dateNow = new Date();
				if ((dateArrive.getTime() + 3600000L <= dateNow.getTime()) || (iCurrentFlight + rowsToShow <= landedFlights.size())) {
					break; //showing already landed flights would be confusing; only show flights that arrived within the last hour
				}
			} catch (Exception e) {
				e.printStackTrace();
				break;
			}
			iCurrentFlight--;
		}
		// The window is pulled back so that it ends on the last flight, which fills the widget
		// with earlier flights. Example: 3 flights, 5 rows and a start of 3 gives 3 - (8-3) = -2.
		if (iCurrentFlight + rowsToShow > flightsList.size())
			iCurrentFlight -= ((iCurrentFlight + rowsToShow) - flightsList.size());
		
    	for (int i = 0; i < rowsToShow; i++) {
    		int iUseFlight = iCurrentFlight + i;
    		// The window may start below zero when there are fewer flights than rows. Those slots
    		// are skipped, so for the example above rows 2 to 4 show flights 0 to 2.
    		if (iUseFlight >= 0 && iUseFlight < flightsList.size())
        			updateWidget(context, views, i, flightsList.get(iUseFlight));
    	}
		
		if (flightsList.size() < 1) {
			views.setViewVisibility(R.id.noflights, View.VISIBLE);
		}
        else {
			views.setViewVisibility(R.id.noflights, View.INVISIBLE);
			}
		
        // Each instance gets the views computed for its own id.
        appWidgetManager.updateAppWidget(widgetFacilityNumber, views);
	}
    
	/**
	 * Appends one row for flight uf to the list in views, after any rows already added.
	 * widgetFlightNumber is only logged, so the row's place comes from the order of the calls.
	 */
	static public void updateWidget(Context context, RemoteViews views, int widgetFlightNumber, UtilFlight uf) {
		Log.d("Widget", "widgetFlightNumber = " + widgetFlightNumber);
		RemoteViews row = new RemoteViews(context.getPackageName(), R.layout.widget_row);

		// Stamps the parent's "updated" text with the current time in 12-hour form, and each row
		// call writes it again. Example: 0:05 gives "12:05 AM", 12:30 gives "12:30 PM" and 13:07
		// gives "1:07 PM", each followed by ", ", the month abbreviation and the day.
		Calendar c = Calendar.getInstance();
		StringBuilder sb = new StringBuilder();
		String ampm;
		int hour = c.get(Calendar.HOUR_OF_DAY);
		int minute = c.get(Calendar.MINUTE);
		if (hour == 0) {
			hour = 12;
			ampm = " AM";
		} else if (hour >= 12) {
			if (hour > 12)
				hour -= 12;
			ampm = " PM";
		} else {
			ampm = " AM";
		}
		sb.append(hour).append(":");
		if (minute < 10)
			sb.append("0");
		sb.append(minute).append(ampm).append(", ");
		int month = c.get(Calendar.MONTH);
		int day = c.get(Calendar.DAY_OF_MONTH);
		sb.append(Util.getMonthAbbrev(month)).append(" ").append(day)
				.append(" ");
		views.setTextViewText(R.id.updated, sb.toString());
		
		// An airport helper is opened and closed for every row, so it is never held across calls.
		AirportDbHelper adbHelper = new AirportDbHelper(context);
		adbHelper.open();
		String departureCity = adbHelper.fetchAirportCity(uf.mDepartAirport);
		row.setTextViewText(R.id.departairport, departureCity);
		String arrivalCity = adbHelper.fetchAirportCity(uf.mArriveAirport);
		row.setTextViewText(R.id.arriveairport, arrivalCity);
		String mFlightStatus = uf.mFlightStatus;
		row.setTextViewText(R.id.status, mFlightStatus);
		adbHelper.close();

		// These are the same statuses that updateWidgetAllFlights treats as not yet departed, so
		// both places must change together.
		if (mFlightStatus.equals("Scheduled") ||
			    mFlightStatus.startsWith("Delayed") ||
				mFlightStatus.equals("Cancelled") ||
				mFlightStatus.equals("Expected")) {
			//When the flight hasn't left show the terminal/gate from where the flight will depart.
			//If the terminal/gate where the flight will depart is unknown use the assigned arrival terminal/gate.
			if ((uf.mDepartTermGate != null) && !uf.mDepartTermGate.equals("")) {
				row.setTextViewText(R.id.termgatelabel, "Dep from:");
				row.setTextViewText(R.id.termgate, uf.mDepartTermGate);
			}
			else if ((uf.mArriveTermGate != null) && !uf.mArriveTermGate.equals("")) {
				row.setTextViewText(R.id.termgatelabel, "Arr at:");
				row.setTextViewText(R.id.termgate, uf.mArriveTermGate);
			}
			else {
				row.setTextViewText(R.id.termgatelabel, "");
				row.setTextViewText(R.id.termgate, "");
			}
		}
		else {
			//when the flight leaves or has departed show where it will/did arrive
			//if the arrival is not known show where it departed.
			if ((uf.mArriveTermGate != null) && !uf.mArriveTermGate.equals("")) {
				row.setTextViewText(R.id.termgatelabel, "Arr at:");
				row.setTextViewText(R.id.termgate, uf.mArriveTermGate);
			}
			else if ((uf.mDepartTermGate != null) && !uf.mDepartTermGate.equals("")) {
				row.setTextViewText(R.id.termgatelabel, "Dep from:");
				row.setTextViewText(R.id.termgate, uf.mDepartTermGate);
			}
			else {
				row.setTextViewText(R.id.termgatelabel, "");
				row.setTextViewText(R.id.termgate, "");
			}
		}
		
		// Only the values 0, 1 and 2 set a color and an icon; any other value leaves the layout's
		// defaults.
		int which = Util.getColorFromStatus(mFlightStatus);
		switch (which) {
		case 0:
			row.setTextColor(R.id.status, context.getResources().getColor(R.color.green));
			row.setImageViewResource(R.id.icon, R.drawable.icon_green);
			break;
		case 1:
			row.setTextColor(R.id.status, context.getResources().getColor(R.color.red));
			row.setImageViewResource(R.id.icon, R.drawable.icon_red);
			break;
		case 2:
			row.setTextColor(R.id.status, context.getResources().getColor(R.color.gray));
			row.setImageViewResource(R.id.icon, R.drawable.icon_gray);
			break;
		}
		row.setTextViewText(R.id.airline, uf.mAirline);
		row.setTextViewText(R.id.flightnumber, uf.mFlightNumber);
		// Departure text falls back to the scheduled departure when no departure data is stored.
		String departText = null;
		if (uf.mDepartData != null) {
			departText = uf.mDepartData;
		}
		else {
			departText = uf.mSchedDepart;
		}
		// Text goes in only when it contains ", "; otherwise the layout's own text stays in place.
		if (departText.indexOf(", ") != -1)
			row.setTextViewText(R.id.departure, departText);
		String arriveText = uf.mArriveData;
		if (arriveText.indexOf(", ") != -1)
			row.setTextViewText(R.id.arrival, arriveText);
		
		
		//when the user clicks on the row the FlightViewPhoneActivity should show the flight
		Intent carouselPageIntent = new Intent(context,
				FlightViewPhoneActivity.class);
		carouselPageIntent.putExtra("calling_page", 0);
		
		Intent widgetIntent = uf.populateIntent(carouselPageIntent);
		widgetIntent.putExtra("widgetClick", true);
		// Every PendingIntent here uses request code 0, so the data URI built from airline, flight
		// number and departure key is what keeps them apart. Without it, FLAG_UPDATE_CURRENT would
		// let all rows share one intent and open the last flight's extras.
		widgetIntent.setData(Uri.parse(uf.mAirline + uf.mFlightNumber
				+ uf.mDepartCompare));
		if (Build.VERSION.SDK_INT >= 31) {
			widgetIntent.setFlags(android.content.Intent.FLAG_ACTIVITY_NO_HISTORY|
					android.content.Intent.FLAG_ACTIVITY_MULTIPLE_TASK|
					android.content.Intent.FLAG_ACTIVITY_CLEAR_TOP);
		}
		else {
			widgetIntent.setFlags(android.content.Intent.FLAG_ACTIVITY_NO_HISTORY|
					android.content.Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
		}
		widgetIntent.setAction("com.belnovia.SHOWFLIGHT");
		
		int pendingIntentExtraFlags;
		if (Build.VERSION.SDK_INT >= 31) {
			pendingIntentExtraFlags = PendingIntent.FLAG_IMMUTABLE;
		}
		else {
			pendingIntentExtraFlags = 0;
		}
		PendingIntent pendingIntent4Activity = PendingIntent.getActivity(
				context, 0, widgetIntent, pendingIntentExtraFlags | PendingIntent.FLAG_UPDATE_CURRENT);
		row.setOnClickPendingIntent(R.id.flight, pendingIntent4Activity);

		views.addView(R.id.list, row);
	}	
	
	@Override
	public void onAppWidgetOptionsChanged (Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
		// Redraws only the resized widget; updateWidgetAllFlights reads its new size through
		// getAppWidgetOptions.
		FlightViewDbHelper dbHelper=new FlightViewDbHelper(context);
		dbHelper.open();
		updateWidgetAllFlights(context, dbHelper, appWidgetId);
		dbHelper.close();
		super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);
	}
}
