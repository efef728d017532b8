/*
 * Lets the user pick a device calendar and writes calendar events for one flight or for every
 * flight in a trip. onCreateDialog binds the host activity as the listener and calls loadView,
 * which fills the header, requests calendar permissions, lists calendars from apiHelper and
 * handles clicks on them. A click first calls getCalendarEntry to look for a matching event. If
 * one exists, showDuplicatesDialog asks whether to update, and a Yes goes through
 * handleDuplicates. Otherwise addCalendarEntry inserts the event. setFlight or setTrip must be
 * called before the dialog is created, because mCtx, mFlight and mTripRowId are shared by every
 * method.
 */
package com.belnovia.dialog;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.provider.CalendarContract.Events;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.belnovia.common.APIHelper;
import com.belnovia.db.AirlineDbHelper;
import com.belnovia.db.AirportDbHelper;
import com.belnovia.db.FlightViewDbHelper;
import com.belnovia.flightview.R;
import com.belnovia.flightview.Util;
import com.belnovia.flightview.UtilFlight;
import com.belnovia.fvxml.Flight;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class CalendarShareDialogFragment extends BaseDialogFragment {

	/**
	 * Reason codes passed to DismissListener.handleDismiss so the host can tell a normal close
	 * from one that needs a calendar permission request.
	 */
	public static final int DISMISS_NORMAL = 0;
	public static final int DISMISS_PERMREQUEST = 1;
	public static final int DISMISS_PERMDENIED = 2;
	/**
	 * The host activity must implement this; onCreateDialog casts the activity to it and fails
	 * with a ClassCastException if it does not.
	 */
	public interface DismissListener {
		public void handleDismiss(int reason);
	}

	protected static final String ACCESS_LEVEL_WRITE = "700";
	/**
	 * One shared helper instance supplies the calendar list, the event URIs and extra content
	 * values for every event written.
	 */
	private static APIHelper apiHelper = APIHelper.getInstance();
	
	private UtilFlight mFlight = null;
	private Long mTripRowId = null;
	private Activity mCtx = null;
	/**
	 * Rows map "name" and BaseColumns._ID to strings; a first row holding an "error" key marks a
	 * failed lookup, and loadView may append a "fliq_calendar" row.
	 */
	private ArrayList<HashMap<String,String>> mList = null;
	
	// ref to interface we'll call in activity when the user
	// chooses one of the buttons in the dialog
	public DismissListener mDismissListener = null;
	public View mView = null;
	
	public CalendarShareDialogFragment() {}
	
	/**
	 * Supplies the flight used for the header and for single-flight shares; it must be set before
	 * the dialog is created.
	 */
	public void setFlight (UtilFlight tempFlight) {
		mFlight = tempFlight;
	}
	
	/**
	 * A nonzero trip id sends list clicks down the trip path, where every flight stored for the
	 * trip is written.
	 */
	public void setTrip(long tempTripRowId){
		mTripRowId = tempTripRowId;
	}
	
	@Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Every database helper, dialog and content resolver call below uses mCtx, so it is
        // captured here before anything else runs.
        mCtx = getActivity();
        
        // make sure the calling activity implements
		// our listener callback
		try {
			// The cast is done eagerly so a host that does not implement the listener fails at
			// creation, not on the first button press.
			mDismissListener = (DismissListener)mCtx;
		} catch (ClassCastException e) {
			// the activity does not implement our interface	
			throw new ClassCastException(mCtx.toString() + " must implement DismissListener"); 
		}
        
        AlertDialog.Builder builder = new AlertDialog.Builder(mCtx);
        
        LayoutInflater inflater = mCtx.getLayoutInflater();
        mView = inflater.inflate(com.belnovia.flightview.R.layout.dialog_calendar_share, null);
        
        if (mView != null) {
        	loadView(mView);
        	
        	// show the view in the alert dialog
        	builder.setView(mView);
        	// With cancelling disabled, back presses and outside touches do not close the dialog;
        	// it closes through Cancel or the dismiss calls made by the list handlers.
        	builder.setCancelable(false);
			builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		                // The dialog is cancelled first and the host is told afterwards, so the
		                // host sees DISMISS_NORMAL only once the dialog is gone.
		                dialog.cancel();
		                if (mDismissListener != null) {
			                // tell calling activity we've closed the dialog
			                mDismissListener.handleDismiss(DISMISS_NORMAL);
		                }
		           }
		    });
        }
        AlertDialog alert = builder.create();
        return alert;
    }
	
	/**
	 * Can run twice, once from onCreateDialog and again after a permission grant; each run reloads
	 * the calendar list and replaces the adapter and click listener.
	 */
	protected void loadView(View view) {
		TextView flightInfo = (TextView) view.findViewById(R.id.flightinfo);
	    TextView instructions = (TextView) view.findViewById(R.id.instructions);

	    StringBuilder title = new StringBuilder();
	    // Flight header example: the looked-up airline name, a space and the flight number, giving
	    // something like "<airline name> 123".
	    if (mFlight != null && mFlight.mAirline != null) { 
	    	AirlineDbHelper dbAirlineHelper = new AirlineDbHelper(mCtx);
	    	dbAirlineHelper.open();
	    	String airline = dbAirlineHelper.fetchAirlineName(mFlight.mAirline);
	    	title.append(airline);
	    	title.append(" ");
	    	title.append(mFlight.mFlightNumber);
	    	dbAirlineHelper.close();
	    	instructions.setText(getString(R.string.select_calendar_flight));
	    } else if (mTripRowId != null) {
	    	// get name of trip
	    	FlightViewDbHelper dbHelper = new FlightViewDbHelper(mCtx);
	    	dbHelper.open();
	    	Cursor trip = dbHelper.fetchTrip(mTripRowId);
	    
			if (trip != null) {
	            // The cursor is handed to the activity's management and released again before
	            // close, so the activity never tries to requery a closed cursor.
	            mCtx.startManagingCursor(trip);
	            // A trip with no row leaves the header empty, but the trip instructions are still
	            // shown.
	            if (trip.getCount() > 0) {
		        	trip.moveToFirst();
		        	String tripName = trip.getString(trip.getColumnIndexOrThrow("name"));
		        	title.append(tripName);
	            }
	            mCtx.stopManagingCursor(trip);
	            trip.close();
	        }
	    	dbHelper.close();
	    	instructions.setText(getString(R.string.select_calendar_trip));
	    }
	    flightInfo.setText(title.toString());
	    
	    // get the list of calendars and show them in a dialog to allow the user to pick where
	    // to add the calendar entry
	    ListView listView = (ListView) view.findViewById(R.id.list);
	    // A permission request does not block, so getCalendars below runs before the user has
	    // answered.
	    if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_CALENDAR)
	            != PackageManager.PERMISSION_GRANTED)
		  {
			  ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.READ_CALENDAR}, 0);
		  }
		  
		  if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_CALENDAR)
		          != PackageManager.PERMISSION_GRANTED)
		  {
			  // Both requests use request code 0, which is the only code
			  // onRequestPermissionsResult acts on.
			  ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.WRITE_CALENDAR}, 0);
		  }
	    
	    mList = apiHelper.getCalendars(mCtx);
	    // An error row means the calendars could not be read; the host is asked to handle a
	    // permission request, or the dialog simply closes when no listener is set.
	    if (mList != null && mList.size() > 0 && mList.get(0).containsKey("error")) {
	    	if (mDismissListener != null) {
	    		mDismissListener.handleDismiss(DISMISS_PERMREQUEST);
	    	} else {
	    		dismiss();
	    	}
	    } else {
	    	// add special "Fliq" calendar
	    	if (Util.isFliqInstalled(mCtx)) {
	    		Log.d("CalendarShare", "Found Fliq calendar, adding to list");
	    		HashMap<String,String> row = new HashMap<String,String>();
	    		row.put(BaseColumns._ID, "fliq_calendar");
	    		row.put("name", "Fliq calendar");
	    		mList.add(row);
	    	}
	    	String[] from = new String[] {"name"};
			// Binds each row's "name" value to the row layout's text view.
			int[] to = new int[] { com.facebook.R.id.text };
	    	TextView instructionText = (TextView) view.findViewById(R.id.instructions);
	    	if (instructionText != null) {
		    	if (mList != null && mList.size() > 0) {
		    		// Uses the same test as the header, so the flight instructions show only when
		    		// a flight with an airline is set.
		    		instructionText.setText((mFlight != null && mFlight.mAirline != null) ? R.string.select_calendar_flight : R.string.select_calendar_trip);
		    	} else {
		    		instructionText.setText(R.string.nocalendars);
		    	}
	    	}
	    	listView.setAdapter(new com.belnovia.common.SimpleAdapter(mCtx, mList, R.layout.calendar_share_row, from, to));
	    	listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	    		@Override
	    		public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
	    			if (mList != null) {
		    			// send intent to insert calendar entry
		    			String name = mList.get(position).get("name");
		    			String calendarId = mList.get(position).get(BaseColumns._ID);
		    			// The "-1" row writes nothing and only closes this dialog.
		    			if (calendarId.equals("-1")) {
		    				// use default android picker
		    				dismiss();
		    			} else {
		    				// A trip id of null or 0 both count as a single flight, which uses
		    				// mFlight.
		    				if (mTripRowId == null || mTripRowId.longValue() == 0) { // single flight
		    					// A match means an event already exists for this flight and day,
		    					// so the user is asked to update it instead of getting a second
		    					// event.
		    					long calendarEntryId = getCalendarEntry(mFlight);
		    					if (calendarEntryId != -1) {
		    						showDuplicatesDialog("Would you like to change the start and end times of your calendar event with updated times for this flight?", calendarId, name);
		    					} else {
		    						// A null result comes from the Fliq path, which has already
		    						// opened the editor, or from a failed insert; neither shows a
		    						// message, but the dialog still closes.
		    						Uri inserted = addCalendarEntry(calendarId, name, mFlight);
			    					if (inserted != null) {
			    						StringBuilder message = new StringBuilder();
			    						message.append("Created ");
			    						
			    						message.append("entry ");
			    						message.append("in calendar \"");
			    						message.append(name);
			    						message.append("\"");
			    						showMessage(message);
			    						
		    						}
		    						dismiss();
		    					}
		    				} else { // it's a trip
		    					FlightViewDbHelper dbHelper = new FlightViewDbHelper(mCtx);
		    					dbHelper.open();
		    					List<Map<String,String>> flights = dbHelper.fetchFlightsInTrip(mTripRowId);
		    					dbHelper.close();
		    					if (flights != null) {
		    						// check for duplicates
		    						boolean duplicatesFound = false;
		    						// Counts every write attempted, including ones that returned
		    						// null, and feeds the "Created N entries" message.
		    						int counter = 0;
		    						Uri inserted = null;
		    						Iterator<Map<String,String>> it = flights.iterator();
		    						// The loop stops at the first flight with an existing event,
		    						// and earlier flights are already inserted by then. Example
		    						// with three flights where the second exists: the first is
		    						// inserted and the prompt appears. A Yes then re-runs all
		    						// three, updating the first two and inserting the third.
		    						while (it.hasNext()) {
		    							UtilFlight flight = new UtilFlight(it.next());
		    							long calendarEntryId = getCalendarEntry(flight);
				    					if (calendarEntryId != -1) {
				    						duplicatesFound = true;
		    								showDuplicatesDialog("Would you like to change the start and end times of your calendar events with updated times for this trip's flights?", calendarId, name);
		    								break;
				    					} else {
				    						Uri entryUri = addCalendarEntry(calendarId, name, flight);
				    						++counter;
	    		    						// Only the first non-null URI is kept; it decides
	    		    						// whether any success message is shown.
	    		    						if (inserted == null) {
			    		    					inserted = entryUri;
			    		    				}
				    					}
		    						}
		    						if (!duplicatesFound) {
		    							if (inserted != null) {
		    								StringBuilder message = new StringBuilder();
				    						message.append("Created ");
				    						// Example: counter 2 with calendar "Work" gives:
				    						// Created 2 entries in calendar "Work".
				    						message.append(counter);
				    						if (counter == 1) {
				    							message.append(" entry ");
				    						} else {
				    							message.append(" entries ");
				    						}
				    						message.append("in calendar \"");
				    						message.append(name);
				    						message.append("\"");
				    						showMessage(message);
				    					}
			    						dismiss();
		    						}
		    					}
		    				}
		    			}
	    			}
	    		}
	    	});
	    }
	}
	
	/**
	 * Builds the event title, which also serves as the exact-match key in getCalendarEntry, so
	 * changing this format stops older events from being found as duplicates. Example: trip
	 * "Vacation" gives "Vacation - Flight from <depart city> to <arrive city>".
	 */
	private String getCalendarTitle(UtilFlight flight) {
		// prefix the title with the trip name, if any
		FlightViewDbHelper dbTripHelper = new FlightViewDbHelper(mCtx);
		dbTripHelper.open();
		StringBuilder dbTitle = new StringBuilder();
		if (mTripRowId != null && mTripRowId != 0) {
			Cursor trip = dbTripHelper.fetchTrip(mTripRowId);
			if (trip != null) {
				if (trip.getCount() > 0) {
					// Any failure while reading the trip name is printed, and the title continues
					// without a prefix.
					try {
						String tripName = trip.getString(trip.getColumnIndexOrThrow("name"));
						if (tripName != null && !tripName.equals("")) {
							dbTitle.append(tripName);
							dbTitle.append(" - ");
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				trip.close();
			}
		}
		dbTripHelper.close();
		
		dbTitle.append("Flight from ");
		AirportDbHelper dbAirportHelper = new AirportDbHelper(mCtx);
		dbAirportHelper.open();
		String departCodeString = flight.mDepartAirport;
		dbTitle.append(dbAirportHelper.fetchAirportCityState(departCodeString)); 
		dbTitle.append(" to ");
		String arriveCodeString = flight.mArriveAirport;
		dbTitle.append(dbAirportHelper.fetchAirportCityState(arriveCodeString));
		dbAirportHelper.close();
		return dbTitle.toString();
	}
	
	/**
	 * Builds the event's ContentValues and returns the URI that was written. An existing matching
	 * event is updated; otherwise a new event is inserted, and the "fliq_calendar" id opens an
	 * editor and returns null.
	 */
	private Uri addCalendarEntry(String calendarId, String name, UtilFlight flight) {
		ContentValues values = new ContentValues();
		
		values.put(Events.TITLE, getCalendarTitle(flight));
		values.put(Events.CALENDAR_ID, calendarId);
		
		StringBuilder descriptionBuilder = new StringBuilder();
		AirlineDbHelper dbAirlineHelper = new AirlineDbHelper(mCtx);
    	dbAirlineHelper.open();
    	String flightTitle = dbAirlineHelper.fetchAirlineName(flight.mAirline);
    	dbAirlineHelper.close();
		// Falls back to the raw airline code when the lookup is empty or just returns the code
		// itself; the airport lines below use the same rule.
		if (flightTitle == null || flightTitle.equals("") || flightTitle.equals(flight.mAirline)) {
			descriptionBuilder.append(flight.mAirline);
			descriptionBuilder.append(" ");
		} else {
			descriptionBuilder.append(flightTitle);
			descriptionBuilder.append(" ");
		}
		descriptionBuilder.append(flight.mFlightNumber);
		descriptionBuilder.append("\n");
		
		AirportDbHelper dbAirportHelper = new AirportDbHelper(mCtx);
		dbAirportHelper.open();
		String departTitle = dbAirportHelper.fetchAirportName(flight.mDepartAirport);
		descriptionBuilder.append("From: ");
		if (departTitle == null || departTitle.equals("") || departTitle.equals(flight.mDepartAirport)) {
			descriptionBuilder.append(flight.mDepartAirport);
		} else {
			descriptionBuilder.append(departTitle);
		}
		descriptionBuilder.append("\n");
		
		// The pattern has no year, so a value such as "3:15 PM, Jan 5" parses into the epoch year
		// and needs the year copied in from the compare date below.
		SimpleDateFormat sdf = new SimpleDateFormat("h:mm aa, MMM d", Locale.US);
		
		// Looked up once here; it picks scheduled or expected times for the description, adds the
		// "Updated" marker, and chooses update over insert.
		long existingEntryId = getCalendarEntry(flight);
		
		// A parse failure here drops only the "Departs:" line; the rest of the description is
		// still built.
		try {
			Date departCompareDate = Flight.DATECOMPAREFORMAT.parse(flight.mDepartCompare);
			if (departCompareDate != null) {
				if (existingEntryId == -1) {
					if (flight.mSchedDepart != null) {
						Date departDate = sdf.parse(flight.mSchedDepart);
						// use the year from the depart compare date
						departDate.setYear(departCompareDate.getYear());
						if (departDate != null) {
							descriptionBuilder.append("Departs: ");
							descriptionBuilder.append(sdf.format(departDate));
							descriptionBuilder.append("\n");
						}
					}
				} else {
					// just use expected depart date
					descriptionBuilder.append("Departs: ");
					// On an update, the expected departure time from the compare date replaces the
					// scheduled one.
					descriptionBuilder.append(sdf.format(departCompareDate));
					descriptionBuilder.append("\n");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		String arrivalTitle = dbAirportHelper.fetchAirportName(flight.mArriveAirport);
		
		descriptionBuilder.append("To: ");
		if (arrivalTitle == null || arrivalTitle.equals("") || arrivalTitle.equals(flight.mArriveAirport)) {
			descriptionBuilder.append(flight.mArriveAirport);
		} else {
			descriptionBuilder.append(arrivalTitle);
		}
		descriptionBuilder.append("\n");
		
		// A parse failure here drops only the "Arrives:" line, mirroring the departure block.
		try {
			Date arriveCompareDate = Flight.DATECOMPAREFORMAT.parse(flight.mArriveCompare);
			if (arriveCompareDate != null) {
				if (existingEntryId == -1) {
					if (flight.mSchedArrive != null) {
						Date arriveDate = sdf.parse(flight.mSchedArrive);
						// use the year from the arrive compare date
						arriveDate.setYear(arriveCompareDate.getYear());
						if (arriveDate != null) {
							descriptionBuilder.append("Arrives: ");
							descriptionBuilder.append(sdf.format(arriveDate));
							descriptionBuilder.append("\n");
						}
					}
				} else {
					// just use expected arrive date
					descriptionBuilder.append("Arrives: ");
					descriptionBuilder.append(sdf.format(arriveCompareDate));
					descriptionBuilder.append("\n");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// Notes are set off from the flight details by a blank line.
		if (flight.mNotes != null && !flight.mNotes.equals("")) {
			descriptionBuilder.append("\n\n");
			descriptionBuilder.append(flight.mNotes); 
			descriptionBuilder.append("\n");
		}
		
		// add note saying the entry was updated
		if (existingEntryId != -1) {
			// Marks rewritten events so the user can see the event was refreshed.
			descriptionBuilder.append("\nUpdated\n");
		}
		
		values.put(Events.DESCRIPTION, descriptionBuilder.toString());
		
		String locationAirportFullName = dbAirportHelper.fetchAirportCityState(flight.mDepartAirport);
		StringBuilder locationAirport = new StringBuilder();
		// Example for departure code "SFO": "<city and state> (SFO) airport", or "SFO airport"
		// when the lookup gives nothing better.
		if (locationAirportFullName == null || locationAirportFullName.equals("") || locationAirportFullName.equals(flight.mDepartAirport)) {
			locationAirport.append(flight.mDepartAirport);
		} else {
			locationAirport.append(locationAirportFullName);
			locationAirport.append(" (");
			locationAirport.append(flight.mDepartAirport);
			locationAirport.append(")");
		}
		
		locationAirport.append(" airport");
		values.put(Events.EVENT_LOCATION, locationAirport.toString());
		dbAirportHelper.close();
		// The event's time zone is the device default, while DTSTART and DTEND below are absolute
		// UTC milliseconds.
		values.put(Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());
		
		try {
			// The UTC strings are read as GMT so the epoch milliseconds do not depend on the
			// device zone; if parsing fails, DTSTART is left out.
			SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			sdf2.setTimeZone(TimeZone.getTimeZone("GMT"));
			long gmtDepartStartTime = sdf2.parse(flight.mDepartCompareUtc).getTime();
			values.put(Events.DTSTART, gmtDepartStartTime);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		try {
			SimpleDateFormat sdf3 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			sdf3.setTimeZone(TimeZone.getTimeZone("GMT"));
			long gmtArriveEndTime = sdf3.parse(flight.mArriveCompareUtc).getTime();
			values.put(Events.DTEND, gmtArriveEndTime);
		} catch(ParseException e) {
			e.printStackTrace();
		}
		
		// Timed, confirmed events with no alarm; apiHelper may then add further values before the
		// write.
		values.put(Events.ALL_DAY, 0);
		values.put(Events.STATUS, Events.STATUS_CONFIRMED);
		values.put(Events.HAS_ALARM, 0);
		apiHelper.appendContentValues(values);
		
		if (calendarId.equals("fliq_calendar")) {
			openFliqCalendar(values);
			return null;
		} else {
			// getEventsUri with a row id addresses that event for the update, while -1 gives the
			// events collection used for the insert.
			if (existingEntryId != -1) {
				Uri updateUri = apiHelper.getEventsUri(existingEntryId);
				mCtx.getContentResolver().update(updateUri, values, null, null);
				return updateUri;
			} else {
				Uri insertUri = apiHelper.getEventsUri(-1);
				return mCtx.getContentResolver().insert(insertUri, values);
			}
		}
	}
	
	/**
	 * Returns the _ID of the first event whose title equals getCalendarTitle(flight) and whose
	 * description contains the airline, flight number and departure code. Its start must also fall
	 * on the same local day as the flight's UTC departure; otherwise it returns -1. The cursor
	 * comes from managedQuery, so the activity owns it and it is not closed here.
	 */
	public long getCalendarEntry(UtilFlight flight) {
		// returns entry id of existing entry for same/similar date
		long entryId = -1;
		String[] projection = new String[] {
        	    BaseColumns._ID, // 0
        	    Events.TITLE,
        	    Events.DESCRIPTION,
        	    Events.DTSTART,
        	    Events.DTEND
        	};
		Uri eventsUri = apiHelper.getEventsUri(-1);
		Cursor eventsCursor = mCtx.managedQuery(eventsUri, projection, Events.TITLE + "=?", new String[] {getCalendarTitle(flight)}, null);
		if (eventsCursor != null && eventsCursor.getCount() > 0) { // duplicates exist
        	eventsCursor.moveToFirst();
    		
        	while (eventsCursor.isAfterLast() == false) {
            	String description = eventsCursor.getString(eventsCursor.getColumnIndexOrThrow(Events.DESCRIPTION));
        		// match on flight, departure airport and departure day
        	    if (flight.mDepartCompareUtc != null) {
        			try {
        				Date parsedDate = Flight.DATECOMPAREFORMAT.parse(flight.mDepartCompareUtc);
        				if (parsedDate != null) {
        					Calendar searchDate = Calendar.getInstance();
							searchDate.setTime(parsedDate);
							
							// The day window runs through the device's default calendar. Example:
							// a parsed 14:30 gives bounds from 00:00:00 to 23:59:59 of that day.
							searchDate.set(Calendar.HOUR_OF_DAY, 0);
	            			searchDate.set(Calendar.MINUTE, 0);
	            			searchDate.set(Calendar.SECOND, 0);
		        			long searchDateLongStart = searchDate.getTimeInMillis();
		        			
		        			searchDate.set(Calendar.HOUR_OF_DAY, 23);
	            			searchDate.set(Calendar.MINUTE, 59);
	            			searchDate.set(Calendar.SECOND, 59);
		        			long searchDateLongEnd = searchDate.getTimeInMillis();
							
		        			String dbStartDateString = eventsCursor.getString(eventsCursor.getColumnIndexOrThrow(Events.DTSTART));
		        			if (dbStartDateString != null) {
		        				// DTSTART is read as a string and parsed back into epoch
		        				// milliseconds for the range test.
		        				long dbStartDate = Long.parseLong(dbStartDateString);
		        				
		        				if (description.contains(flight.mAirline) &&
		        						description.contains(flight.mFlightNumber) &&
		        						description.contains(flight.mDepartAirport) &&
		        						dbStartDate >= searchDateLongStart &&
		        						dbStartDate <= searchDateLongEnd) {
		        					entryId = eventsCursor.getLong(eventsCursor.getColumnIndexOrThrow(BaseColumns._ID));
		        					break;
		        				}
		        			}
        				}
        			} catch (Exception e) {
        				e.printStackTrace();
        			}
                }
        	    
             	eventsCursor.moveToNext();
			}
		}
		return entryId;
	}
    
    /**
     * Hands the event to an external editor via an ACTION_EDIT intent; title, description,
     * beginTime and endTime come from the values addCalendarEntry built.
     */
    private void openFliqCalendar(ContentValues values) {
		Intent intent = new Intent(Intent.ACTION_EDIT);
		intent.setType("vnd.markspace.cursor.item/event");
		
		intent.putExtra("title", values.getAsString(Events.TITLE)); //$NON-NLS-1$
 			
		String description = values.getAsString(Events.DESCRIPTION);
 		intent.putExtra("description", description); //$NON-NLS-1$
 		
		intent.putExtra("beginTime", values.getAsLong(Events.DTSTART).longValue()); //$NON-NLS-1$
 		
 		intent.putExtra("endTime", values.getAsLong(Events.DTEND).longValue()); //$NON-NLS-1$
 		
 		startActivity(intent);
	}
    
    /**
     * Runs after the user agrees to update. For a trip, every flight is rewritten, and
     * addCalendarEntry decides per flight whether to update or insert. An empty id or name skips
     * all writes, but this dialog is still dismissed.
     */
    public void handleDuplicates(String calendarId, String name) {
		if (calendarId != null && !calendarId.equals("") && name != null && !name.equals("")) {
			if (mTripRowId == null || mTripRowId.longValue() == 0) {
				// single event
				Uri inserted = addCalendarEntry(calendarId, name, mFlight);
				if (inserted != null) {
					showMessage(new StringBuilder("Updated entry in calendar \"").append(name).append("\""));
				}
				
			} else {
				Uri inserted = null;
				FlightViewDbHelper dbHelper = new FlightViewDbHelper(mCtx);
				dbHelper.open();
				List<Map<String,String>> flights = dbHelper.fetchFlightsInTrip(mTripRowId);
				dbHelper.close();
				int counter = 0;
				if (flights != null) {
					Iterator<Map<String,String>> it = flights.iterator();
					while (it.hasNext()) {
						UtilFlight flight = new UtilFlight(it.next());
						Uri entryUri = addCalendarEntry(calendarId, name, flight);
						// Like the create path, the count includes writes that returned null, so
						// "Updated N entries" reports attempts.
						++counter;
						if (inserted == null) {
							inserted = entryUri;
						}
					}
				}
				if (inserted != null) {
					StringBuilder message = new StringBuilder();
					message.append("Updated ");
					message.append(counter);
					if (counter == 1) {
						message.append(" entry ");
					} else {
						message.append(" entries ");
					}
					message.append("in calendar \"");
					message.append(name);
					message.append("\"");
					showMessage(message);
				}
			}
		}
		
		dismiss();
	}
    
    /**
     * Opens a separate confirmation dialog on the activity; its OK button is what finally reports
     * DISMISS_NORMAL to the host after a share.
     */
    protected void showMessage(StringBuilder message) {
		// open alert box confirming the share
		LayoutInflater inflater = mCtx.getLayoutInflater();
	    View alertView = inflater.inflate(com.belnovia.flightview.R.layout.dialog_info_error, null);
	    if (alertView != null) {
	        AlertDialog.Builder errorBuilder = new AlertDialog.Builder(mCtx);
	        TextView title = (TextView) alertView.findViewById(R.id.titlebar);
	        TextView text = (TextView) alertView.findViewById(R.id.textMessage);
	        if (title != null && text != null) {
	        	title.setText("Share successful");
	        	text.setText(message.toString());
		        errorBuilder.setView(alertView);
		        errorBuilder.setCancelable(false);
				errorBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {
			                dialog.cancel();
			                if (mDismissListener != null) {
				                // tell calling activity we've closed the dialog
				                mDismissListener.handleDismiss(DISMISS_NORMAL);
			                }
			           }
			    });
		       errorBuilder.show();
			}
		}
    }
	
    /**
     * Asks whether to update existing events. Yes calls handleDuplicates, which writes and closes
     * this fragment, and then notifies the host. No closes only the prompt, leaving the calendar
     * list open.
     */
    protected void showDuplicatesDialog(String message, String idString, String nameString) {
		// general method for providing duplicate event dialog
		LayoutInflater inflater = mCtx.getLayoutInflater();
	    View alertView = inflater.inflate(com.belnovia.flightview.R.layout.dialog_info_error, null);
	    if (alertView != null) {
	        AlertDialog.Builder errorBuilder = new AlertDialog.Builder(mCtx);
	        TextView title = (TextView) alertView.findViewById(R.id.titlebar);
	        TextView text = (TextView) alertView.findViewById(R.id.textMessage);
	        if (title != null && text != null) {
	        	title.setText("Share");
	        	text.setText(message);
		        errorBuilder.setView(alertView);
		        errorBuilder.setCancelable(false);
				errorBuilder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {
			        	   handleDuplicates(idString, nameString);
			        	   if (mDismissListener != null) {
			        		   // tell calling activity we've closed the dialog
			        		   mDismissListener.handleDismiss(DISMISS_NORMAL);
			        	   }
			           }
			    });
		        errorBuilder.setNegativeButton("No", new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {
			                dialog.cancel();
			                if (mDismissListener != null) {
				                // tell calling activity we've closed the dialog
				                mDismissListener.handleDismiss(DISMISS_NORMAL);
			                }
			           }
			   	});
		       errorBuilder.show();
			}
		}
    }

	@Override
	public void onDismiss (DialogInterface dialog) {
		super.onDismiss(dialog);
	}
	
	   /**
	    * Code 0 covers both calendar requests, and only the first grant result is checked. A grant
	    * reloads the view so the calendar list is queried again; a denial shows the no-calendars
	    * text.
	    */
	   @Override
	    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
			if (requestCode == 0) {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					try {
						if (mView != null) {
							loadView(mView);
						}
					} catch (SecurityException e) {
						e.printStackTrace();
					}
				} else {
					if (mView != null) {
       					TextView instructionText = (TextView) mView.findViewById(R.id.instructions);
       					instructionText.setText(R.string.nocalendars);
					}
				}
			}
	    }
}
