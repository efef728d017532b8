/*
 * Home-screen widget provider that shows up to two saved flights. updateWidgetAllFlights builds a
 * single RemoteViews, hides both flight slots, and fills a slot for each stored flight whose
 * widget number is 1 or 2. It then sets empty-state messages from the flight count and pushes the
 * result to every instance of this provider. onUpdate runs that full refresh once per widget id,
 * each time with a freshly opened and closed database helper. Tapping the header or an empty
 * message opens Startup; tapping a flight slot opens the phone or tablet activity on that flight.
 */
package com.belnovia.flightview_free;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.widget.RemoteViews;

import com.belnovia.fvxml.Flight;
import com.belnovia.phone.FlightViewPhoneActivity;
import com.belnovia.tablet.FlightViewTabletActivity;

import java.util.Date;

public class Widget extends AppWidgetProvider {

    @Override
    public void onEnabled(Context context) {
    	super.onEnabled(context);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
    	super.onReceive(context, intent);
    }
    
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
    	final int N = appWidgetIds.length;

    	// Perform this loop procedure for each App Widget that belongs to this provider
    	for (int i=0; i<N; i++) {
    	    // updateWidgetAllFlights updates by component name, not by id, so each iteration
    	    // repeats the same full refresh.
    	    FlightViewDbHelper fDb = new FlightViewDbHelper(context);
    	    fDb.open();
    	    updateWidgetAllFlights(context, fDb);
    	    fDb.close();
    	}
    }

    /*
     * Update all widget records based on fDb and show those flights on widget
     */
    public static void updateWidgetAllFlights(Context ctx, FlightViewDbHelper fDb){
        // Get the layout for the App Widget and attach an on-click listener
        // to the header and empty messages
        RemoteViews views = new RemoteViews(ctx.getPackageName(), R.layout.widget);

        Intent intent = new Intent(ctx, Startup.class);
        // Request code 0 and flags 0: one shared PendingIntent for all three launcher targets
        // below.
        PendingIntent pendingIntent = PendingIntent.getActivity(ctx, 0, intent, 0);
        views.setOnClickPendingIntent(R.id.header, pendingIntent);
        views.setOnClickPendingIntent(R.id.noflights, pendingIntent);
        views.setOnClickPendingIntent(R.id.noflight2, pendingIntent);

        
        // Both slots start hidden; only updateWidget makes a slot visible, so a slot whose flight
        // is gone stays hidden.
        clearWidget(ctx, views);

    	int countFlights = 0;
        Cursor mCursor = fDb.fetchAllFlights();
        if(mCursor != null){
            // Counts every stored flight, not only those assigned to a slot, so the empty messages
            // follow the total count.
            countFlights = mCursor.getCount();
            mCursor.moveToFirst();

            while(!mCursor.isAfterLast()){
                // Each cursor row becomes a UtilFlight; updateWidget then decides from the
                // database whether it occupies a slot.
                UtilFlight utilFlight = new UtilFlight(mCursor);
                updateWidget(ctx, views, fDb, utilFlight);
                mCursor.moveToNext();
            }
            // Closed only when non-null; the helper itself is closed by the caller.
            mCursor.close();
        }

        setEmptyMessages(ctx, views, countFlights);

        // Push update for this widget to the home screen
        ComponentName thisWidget = new ComponentName(ctx, Widget.class);
        AppWidgetManager manager = AppWidgetManager.getInstance(ctx);
        // Updating by ComponentName replaces the views of every widget instance of this provider
        // at once.
        manager.updateAppWidget(thisWidget, views);
    }
    
    //clear all flights on widget
    public static void clearWidget(Context ctx, RemoteViews views){
    	views.setViewVisibility(R.id.flight1, View.INVISIBLE);
    	views.setViewVisibility(R.id.flight2, View.INVISIBLE);
    }
    
    /**
     * 0 (or less) shows the first message, exactly 1 shows the second message, and 2 or more hides
     * both.
     */
    public static void setEmptyMessages(Context ctx, RemoteViews views, int count){
    	if(count < 2){
    		if(count == 1){
    			//just one flight
    			views.setViewVisibility(R.id.noflights, View.INVISIBLE);
    			views.setViewVisibility(R.id.noflight2, View.VISIBLE);
    		}else{
    			//no flights - show /first/ message
    			views.setViewVisibility(R.id.noflights, View.VISIBLE);
    			views.setViewVisibility(R.id.noflight2, View.INVISIBLE);
    		}
    	}else{
    		//at least 2 flights - show no message
			views.setViewVisibility(R.id.noflights, View.INVISIBLE);
			views.setViewVisibility(R.id.noflight2, View.INVISIBLE);
    	}
    }
    
    /*
     * Update single flight on widget, looking up status from fDb to see if it appears on widget at all
     */
    public static void updateWidget(Context ctx, RemoteViews views, FlightViewDbHelper fDb, Flight f){
    	// Converts the Flight into a UtilFlight and takes the same path as cursor-loaded flights.
    	UtilFlight utilFlight = new UtilFlight(ctx, f);
    	updateWidget(ctx, views, fDb, utilFlight);
    }

    /*
     * Update single flight on widget, looking up status from fDb to see if it appears on widget at all
     */
    public static void updateWidget(Context ctx, RemoteViews views, FlightViewDbHelper fDb, UtilFlight f){
    	// Any widget number other than 1 or 2 means the flight is not on the widget, and no views
    	// are touched.
    	int wFlight = fDb.fetchFlightWidgetNum(f);
    	if(wFlight == 1 || wFlight == 2){
       	    //set viewids, etc
           	int departid;
           	int arriveid;
           	int statusid;
           	int iconid;
           	int airlineid;
           	int flightnumid;
           	int departtimeid;
           	int arrivetimeid;
           	int flightid;
           	// Picks one of two sets of view ids, so the rest of the method fills either slot with
           	// the same code.
           	if(wFlight == 1){
           		departid = R.id.departairport1;
           		arriveid = R.id.arriveairport1;
           		statusid = R.id.status1;
           		iconid = R.id.icon1;
           		airlineid = R.id.airline1;
           		flightnumid = R.id.flightnumber1;
           		departtimeid = R.id.departure1;
           		arrivetimeid = R.id.arrival1;
           		flightid = R.id.flight1;
           	}else{
           		departid = R.id.departairport2;
           		arriveid = R.id.arriveairport2;
           		statusid = R.id.status2;
           		iconid = R.id.icon2;
           		airlineid = R.id.airline2;
           		flightnumid = R.id.flightnumber2;
           		departtimeid = R.id.departure2;
           		arrivetimeid = R.id.arrival2;
           		flightid = R.id.flight2;
           	}
           	
           	views.setViewVisibility(flightid, View.VISIBLE);

           	Date mNow = new Date();
           	StringBuilder dateStr = new StringBuilder();

           	// Converts to a 12-hour clock from the device's local time. Hour 0 becomes 12 AM, 12
           	// stays 12 PM, and 13 becomes 1 PM. Minutes under 10 get a leading zero, so 13:05
           	// renders as "1:05 PM, " followed by the month abbreviation and day of month.
           	int hour = mNow.getHours();
           	int minute = mNow.getMinutes();
           	String AMPM = " AM";
           	if(hour == 0){
           		hour = 12;
           	}else{
           		if(hour >= 12){
           			AMPM = " PM";
           			if(hour > 12){
           				hour = hour - 12;
           			}
           		}
           	}
           	dateStr.append(hour).append(":");
           	if(minute < 10){
           		dateStr.append("0");
           	}
           	dateStr.append(minute).append(AMPM).append(", ");
           	dateStr.append(Util.getMonthAbbrev(mNow.getMonth())).append(" ").append(mNow.getDate()).append(" ");

           	//update_view with current times
           	views.setTextViewText(R.id.updated, dateStr.toString());
           	
           	//airports
           	String from = fDb.fetchAirportCity(f.mDepartAirport);
           	views.setTextViewText(departid, from);
           	String to = fDb.fetchAirportCity(f.mArriveAirport);
           	views.setTextViewText(arriveid, to);

           	//status
           	String status = f.mFlightStatus;
           	views.setTextViewText(statusid, status);

        	// Codes 0 to 2 set both the text colour and the icon. Any other code leaves whatever
        	// colour and icon the views already had.
        	switch(Util.getColorFromStatus(status)){
        	case 0:	//green
        		views.setTextColor(statusid, ctx.getResources().getColor(R.color.green));
        		views.setImageViewResource(iconid, R.drawable.icon_green);
        		break;
        	case 1:	//red
        		views.setTextColor(statusid, ctx.getResources().getColor(R.color.red));
        		views.setImageViewResource(iconid, R.drawable.icon_red);
        		break;
        	case 2: //gray
        		views.setTextColor(statusid, ctx.getResources().getColor(R.color.gray));
        		views.setImageViewResource(iconid, R.drawable.icon_gray);
        		break;
        	}

        	
           	//airline
        	String airline = f.mAirline;
           	views.setTextViewText(airlineid, airline);
           	
           	//flightnum
        	String flightnum = f.mFlightNumber;
           	views.setTextViewText(flightnumid, flightnum);

           	//times
   	        String mTime = f.mDepartData;
   	        if(mTime == null){
   	        	mTime = f.mSchedDepart;
   	        }
   	        
		    int mloc = mTime.indexOf(", ");
		    if(mloc != -1){
				views.setTextViewText(departtimeid, mTime);
		    }

   	        mTime = f.mArriveData;
   	        // Arrival has no scheduled fallback: null gives -1, and the view is left unchanged.
   	        mloc = (mTime == null) ? -1 : mTime.indexOf(", ");
   	        if(mloc != -1){
   	        	views.setTextViewText(arrivetimeid, mTime);
   	        }

           	//single-flight intent
            //choose class to open based on tablet, etc
            Class<?> activityClass = FlightViewPhoneActivity.class;
            final boolean isTabletVersion = Util.isTabletVersion(ctx);
            if(isTabletVersion){
            	//tablet version
            	activityClass = FlightViewTabletActivity.class;
            }
            Intent singleFlightIntent = new Intent(ctx, activityClass);
        	// Page index 0 plus the widgetClick flag tell the main activity the launch came from a
        	// widget flight.
        	singleFlightIntent.putExtra("calling_page", 0);	//flights page
            singleFlightIntent = f.populateIntent(singleFlightIntent);
        	singleFlightIntent.putExtra("widgetClick", true);
     
        	//include data for uniqueness
        	Uri idUri = Uri.parse(f.mAirline+f.mFlightNumber+f.mDepartCompare);
        	singleFlightIntent.setData(idUri);
        	// On tablets, CLEAR_TOP with SINGLE_TOP reuses an existing activity instance at the
        	// top of the task, delivering the intent to it rather than stacking a new copy.
        	if(isTabletVersion){
        		singleFlightIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        	}
        	singleFlightIntent.setAction("com.belnovia.SHOWFLIGHT");
           	PendingIntent pendingSingleFlightIntent = PendingIntent.getActivity(ctx, 0, singleFlightIntent, PendingIntent.FLAG_UPDATE_CURRENT);
           	views.setOnClickPendingIntent(flightid, pendingSingleFlightIntent);
       	}
    }
}
