/*
 * Lets the user pick a calendar and writes an event for one flight, or one event per flight in a
 * stored trip. onCreate takes the flight and an optional trip row id from saved state or intent
 * extras, and onResume builds the header and the calendar list. A list click looks for a matching
 * event with getCalendarEntry, then either inserts through addCalendarEntry or asks through
 * ModalDialog whether to update. onActivityResult performs that update when the dialog returns
 * code 1. mFlight and mTripRowId are shared by all these paths, and the title from
 * getCalendarTitle is both the stored event title and the key for finding duplicates.
 */
package com.belnovia.flightview_free;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.belnovia.common.APIHelper;
import com.belnovia.fvxml.Flight;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Screen to select and add flight information events to calendar.
 * @see Flight
 */
public class CalendarShare extends Activity {
	/*
	 *  Calendar access level
	 */
	protected final static String ACCESS_LEVEL_WRITE = "700";
	
	/**
	 * Request code for the duplicate question sent to ModalDialog; onActivityResult handles only
	 * this code.
	 */
	private static final int ACTIVITY_QUERY = 1;

	/**
	 * Shared helper that supplies the calendar rows, the events URI and extra event values; being
	 * static, every instance uses the same one.
	 */
	private static APIHelper apiHelper = APIHelper.getInstance();

	/**
	 * Flight used in single-flight mode and written out in onSaveInstanceState; onResume shows
	 * flight text only when its airline is set.
	 */
	private UtilFlight mFlight = null;
	/**
	 * Trip row id; null or 0 means the click and result handlers work on mFlight alone instead of
	 * the trip's flights.
	 */
	private Long mTripRowId = null;
	private Context mCtx = null;
	/**
	 * Calendar rows, each a map with "_id" and "name"; list positions index straight into it, so
	 * it must stay in step with the adapter.
	 */
	private ArrayList<HashMap<String, String>> mList = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {  
		super.onCreate(savedInstanceState);  

		this.requestWindowFeature(Window.FEATURE_NO_TITLE);

		mCtx = this;
		
		Bundle extras = null;
		// Saved state wins: once mFlight is built from it, the intent extras below are not read.
		if (savedInstanceState != null) {
			mFlight = new UtilFlight(savedInstanceState);
			mTripRowId = savedInstanceState.containsKey("trip") ? (Long) savedInstanceState.getLong("trip") : null;
		} 

		if (mFlight == null) {
			extras = getIntent().getExtras();
			mFlight = new UtilFlight(extras);
			mTripRowId = (extras != null && extras.containsKey("trip"))?(Long)extras.getLong("trip"):null;
		} 
	} 
	
	@Override
	protected void onResume() {
		super.onResume();

		// The layout and listeners are rebuilt on every resume because cleanup in onPause detaches
		// the adapter and click listeners.
		setContentView(R.layout.calendar_share);
		TextView flightInfoText = (TextView)findViewById(R.id.flightinfo);
		TextView instructionsText = (TextView)findViewById(R.id.instructions);
		
		StringBuilder sb = new StringBuilder();
		// The header shows the airline name and flight number when a flight is present, otherwise
		// the trip's name; with neither it stays empty.
		if (mFlight != null && mFlight.mAirline != null) {
			FlightViewDbHelper dbHelper = new FlightViewDbHelper(mCtx);
			if (dbHelper != null) {
				dbHelper.open();
				sb.append(dbHelper.fetchAirlineName(mFlight.mAirline)).append(" ").append(mFlight.mFlightNumber);
				dbHelper.close();
			}
			instructionsText.setText(getString(R.string.select_calendar_flight));
		} else if (mTripRowId != null) {
			FlightViewDbHelper dbHelper = new FlightViewDbHelper(mCtx);
			if (dbHelper != null) {
				dbHelper.open();
				Cursor tripCursor = dbHelper.fetchTrip(mTripRowId);
				if (tripCursor != null) {
					// The Activity manages the cursor while it is read; it is released from that
					// before the close, so a restart does not requery a closed cursor.
					startManagingCursor(tripCursor); 
					if (tripCursor.getCount() > 0) {
						tripCursor.moveToFirst();
						sb.append(tripCursor.getString(tripCursor.getColumnIndexOrThrow("name")));
					}
					stopManagingCursor(tripCursor);
					tripCursor.close();
				}
				dbHelper.close();
			}
			instructionsText.setText(getString(R.string.select_calendar_trip));
		}
		
		flightInfoText.setText(sb.toString());
		
		View cancelView = findViewById(R.id.cancel);
		cancelView.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(android.view.View v) {
				finish();
			};
		});
		ListView listView = (ListView) findViewById(R.id.list);
		// The list is fetched again on each resume, and the Fliq row is appended after it, so it
		// is always last.
		mList = apiHelper.getCalendars(this);

		// Add Fliq if installed
		if (Util.isFliqInstalled(this)) {
			Log.d("CalendarShare", "Found Fliq calendar, adding to list");
			HashMap<String,String> fliq = new HashMap<String, String>();
			// This id is the marker addCalendarEntry checks to send the event to the Fliq editor
			// instead of the calendar provider.
			fliq.put("_id", "fliq_calendar");
			fliq.put("name", "Fliq calendar");

			mList.add(fliq);
		}

		String[] from = new String[] { "name" };
		int[] to = new int[] { R.id.text };

		// If no entries show "no calendars" message, otherwise show instruction to select calendar
		TextView instructionsView = (TextView) findViewById(R.id.instructions);
		if (instructionsView != null) {
			if (mList != null && mList.size() > 0) {
				instructionsView.setText(R.string.select_calendar_trip);
			} else {
				instructionsView.setText(R.string.nocalendars);
			}
		}

		SimpleAdapter calendars = new SimpleAdapter(mCtx, mList, R.layout.calendar_share_row, from, to);
		listView.setAdapter(calendars);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			// Three cases by row and mode: an id of "-1" closes the screen, a nonzero trip id
			// processes every flight in the trip, and anything else handles mFlight alone.
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Uri newEntryUri;
				if (mList != null) {
					String nameString = mList.get(position).get("name");

					String idString = mList.get(position).get("_id");

					if (idString.equals("-1")) {
						//no calendars, so just finish the screen to go back to Flight Status
						finish();
					} else if (mTripRowId != null && mTripRowId != 0) {
						FlightViewDbHelper dbHelper = new FlightViewDbHelper(mCtx);
						// Fill SQLite flight status structure from DB
						if (dbHelper != null) {
							dbHelper.open();
							List<Map<String,String>> flights = dbHelper.fetchFlightsInTrip(mTripRowId);
							dbHelper.close();

							Uri firstEntryUri = null;
							int numFlights = 0;
							if (flights != null) {
								boolean foundDuplicates = false;
								// The loop stops at the first flight that already has an event;
								// earlier flights are already inserted by then, and answering yes
								// re-runs every flight in onActivityResult, where those new events
								// now match and are updated.
								for (Map<String,String> flight : flights) {
									UtilFlight f = new UtilFlight(flight);
									//check here for dupes
									if (getCalendarEntry(f) == -1) {
										numFlights++;
										newEntryUri = addCalendarEntry(idString, nameString, f);
										if (firstEntryUri == null) {
											firstEntryUri = newEntryUri;
										}
									} else {
										foundDuplicates = true;
										//launch the modal dialog with duplicate question
										Intent intent = new Intent(mCtx, ModalDialog.class);
										intent.putExtra("message", "Would you like to change the start and end times of your calendar events with updated times for this trip's flights?");
										intent.putExtra("button", "Yes");
										intent.putExtra("button2", "No");
										intent.putExtra("calendarName", nameString);
										intent.putExtra("calendarId", idString);
										startActivityForResult(intent,ACTIVITY_QUERY);
										break;
									}
								}	
								// When a duplicate was found the screen stays open, and
								// onActivityResult finishes it after the dialog answers.
								if (!foundDuplicates) {
									if (firstEntryUri != null) {
										// Display success
										StringBuilder sb = new StringBuilder();

										// For example, three inserted flights in a calendar named
										// Work give: Created 3 entries in calendar "Work".
										sb.append("Created ");
										sb.append(numFlights);
										if (numFlights == 1) {
											sb.append(" entry ");
										} else {
											sb.append(" entries ");
										}
										sb.append("in calendar \"");
										sb.append(nameString);
										sb.append("\"");

										Intent intent = new Intent(mCtx, ModalDialog.class);
										intent.putExtra("message", sb.toString());
										intent.putExtra("button", "OK");
										mCtx.startActivity(intent);

									}
									// The screen closes even when nothing was inserted, for
									// example when the trip has no flights.
									finish();
								}
							}
						}						
					} else {
						//one flight, check for dupe and see if they want to over write
						if (getCalendarEntry(mFlight) != -1) {
							//launch the modal dialog for duplicate check
							Intent intent = new Intent(mCtx, ModalDialog.class);
							intent.putExtra("message", "Would you like to change the start and end times of your calendar event with updated times for this flight?");
							intent.putExtra("button", "Yes");
							intent.putExtra("button2", "No");
							intent.putExtra("calendarName", nameString);
							intent.putExtra("calendarId", idString);
							startActivityForResult(intent,ACTIVITY_QUERY);
						} else {
							// No matching event exists, so this inserts a new one; the success
							// dialog is shown only when a URI came back, which the Fliq path never
							// gives.
							newEntryUri = addCalendarEntry(idString, nameString, mFlight);
							if (newEntryUri != null) {
								Intent intent = new Intent(mCtx, ModalDialog.class);
								intent.putExtra("message", "Created entry in calendar \"" + nameString + "\"");
								intent.putExtra("button", "OK");
								mCtx.startActivity(intent);
							}
							finish();
						}
					}
				}
			}
		});
	}

	/**
	 * Builds the event title, for example "Paris trip - Flight from Boston, MA to Denver, CO".
	 * getCalendarEntry matches events by this exact title, so changing its format stops existing
	 * events from being found and makes them be inserted again. It opens its own database helper,
	 * separate from the one held by addCalendarEntry.
	 */
	private String getCalendarTitle(UtilFlight f) {
		FlightViewDbHelper dbHelper = new FlightViewDbHelper(mCtx);
		dbHelper.open();

		StringBuilder sb = new StringBuilder();

		// The trip name prefix is added only in trip mode and only when the name is non-empty; any
		// error reading it is printed and the prefix is left out.
		if (mTripRowId != null && mTripRowId != 0) {
			Cursor tripcursor = dbHelper.fetchTrip(mTripRowId);
			if (tripcursor != null) {
				if (tripcursor.getCount() > 0) {
					try {
						String tripName = tripcursor.getString(tripcursor.getColumnIndexOrThrow("name"));
						if ((tripName != null) && (!tripName.equals(""))) {
							sb.append(tripName).append(" - ");
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				tripcursor.close();
			}		}
		
		sb.append("Flight from ");
		sb.append(dbHelper.fetchAirportCityState(f.mDepartAirport));
		sb.append(" to ");
		sb.append(dbHelper.fetchAirportCityState(f.mArriveAirport));
		dbHelper.close();
		return sb.toString();
	}
	
	/**
	 * Add calendar entry using current flight data structure.
	 */
	private Uri addCalendarEntry(String calendarId, String calendarName, UtilFlight f) {
		// Create key / value pairs of data object
		ContentValues event = new ContentValues();
		
		// Builds the event values (title, calendar id, description, location, UTC start and end,
		// flags) and then inserts, updates or opens the Fliq editor. It returns the new or updated
		// event URI, or null on the Fliq path.
		FlightViewDbHelper dbHelper = new FlightViewDbHelper(mCtx);
		dbHelper.open();
		
		event.put("title", getCalendarTitle(f));
		event.put("calendar_id", calendarId);

		StringBuilder sb = new StringBuilder();
		
		// Get airline name if known, otherwise airline code
		String airlineName = dbHelper.fetchAirlineName(f.mAirline);
		// The code is used as a fallback when the looked-up name is null, empty or just the code
		// again; the airports below use the same rule.
		if ((airlineName != null) && (!airlineName.equals("")) && (!airlineName.equals(f.mAirline))) {
			sb.append(airlineName).append(" ");	
		} else {
			sb.append(f.mAirline).append(" ");
		}
		sb.append(f.mFlightNumber).append("\n");

		// Description
		String departAirportName = dbHelper.fetchAirportName(f.mDepartAirport);
		sb.append("From: ");
		if ((departAirportName != null) && (!departAirportName.equals("")) && (!departAirportName.equals(f.mDepartAirport))) {
			sb.append(departAirportName);   
		} else {
			sb.append(f.mDepartAirport);
		}
		sb.append("\n");

		// This pattern has no year, for example "3:05 PM, Jan 7", so parsing yields 1970; the year
		// is then copied from the compare date, and since getYear and setYear both use years
		// counted from 1900, the copy is exact.
		SimpleDateFormat sdf = new SimpleDateFormat("h:mm aa, MMM d", Locale.US);
		Date depDate;

		// -1 means no matching event. A new event shows the scheduled times, while an update shows
		// the compare times and gets an "Updated" marker.
		long calendarEntryID = getCalendarEntry(f);

		try {
			// A parse failure in either block is printed and leaves that time line out, but the
			// description is still built.
			depDate = Flight.DATECOMPAREFORMAT.parse(f.mDepartCompare);
			if (depDate != null) {
				if (calendarEntryID == -1) {
					if (f.mSchedDepart != null) {  
						//if original event, overwrite year with year like above so times are correct
						Date thedate1 = sdf.parse(f.mSchedDepart);
						thedate1.setYear(depDate.getYear());
						if (thedate1 != null) {
							sb.append("Departs: ");
							sb.append(sdf.format(thedate1)).append("\n");
						}
					}
				} else {
					sb.append("Departs: ");
					sb.append(sdf.format(depDate)).append("\n");
				}
			}
		} catch (Exception e1) {
			e1.printStackTrace();
		}

		// Get arrival airport name
		String arrivalAirportName = dbHelper.fetchAirportName(f.mArriveAirport);
		sb.append("To: ");

		if ((arrivalAirportName != null) && (!arrivalAirportName.equals("")) && (!arrivalAirportName.equals(f.mArriveAirport))) {
			sb.append(arrivalAirportName);
		} else {
			sb.append(f.mArriveAirport);  
		}
		sb.append("\n");


		Date arrDate;
		try {
			arrDate = Flight.DATECOMPAREFORMAT.parse(f.mArriveCompare);
			if (arrDate != null) {
				//if original event, overwrite year with year like above so times are correct
				if (calendarEntryID == -1) {
					if (f.mSchedArrive != null) {
						Date thedate = sdf.parse(f.mSchedArrive);
						thedate.setYear(arrDate.getYear());
						if (thedate != null) {
							sb.append("Arrives: ");
							sb.append(sdf.format(thedate)).append("\n");
						}
					}
				} else {
					sb.append("Arrives: ");
					sb.append(sdf.format(arrDate)).append("\n");
				}
			}
		} catch (Exception e1) {
			e1.printStackTrace();
		}


		if ((f.mNotes != null) && (!f.mNotes.equals(""))) {
			sb.append("\n\n");
			sb.append(f.mNotes).append("\n");
		}

		// Marks descriptions written by the update path.
		if (calendarEntryID != -1) {
			sb.append("\nUpdated\n");
		}

		event.put("description", sb.toString());
		
		// Set location (depart airport city, state)
		String departAirportCityState = dbHelper.fetchAirportCityState(f.mDepartAirport);
		sb = new StringBuilder();
		// For example, city "Boston, MA" and code BOS give "Boston, MA (BOS) airport"; without a
		// usable city it is "BOS airport".
		if ((departAirportCityState != null) && (!departAirportCityState.equals("")) && (!departAirportCityState.equals(f.mDepartAirport))) {
			sb.append(departAirportCityState).append(" (").append(f.mDepartAirport).append(")");
		} else {
			sb.append(f.mDepartAirport);  
		}
		sb.append(" airport");
		event.put("eventLocation", sb.toString());
		dbHelper.close();

		// Set time info
		event.put("eventTimezone", TimeZone.getDefault().getID());

		// Start time
		try {
			//update db layer stores times in utc, so must parse that and then convert to ms
			Date depart = null;
			// Parsing in GMT makes getTime give the true epoch milliseconds whatever the device
			// zone is; if parsing fails, dtstart is simply not put.
			SimpleDateFormat df1= new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			df1.setTimeZone(TimeZone.getTimeZone("GMT"));
			depart = df1.parse(f.mDepartCompareUtc);
			long departTime = depart.getTime();
			event.put("dtstart", departTime);
		} catch (ParseException e) {
			e.printStackTrace();
		}

		// End time
		try {
			//update db layer stores times in utc, so must parse that and then convert to ms
			Date arrive = null;
			SimpleDateFormat df1= new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			df1.setTimeZone(TimeZone.getTimeZone("GMT"));
			arrive = df1.parse(f.mArriveCompareUtc);
			long arriveTime = arrive.getTime();
			event.put("dtend", arriveTime);
		} catch (ParseException e) {
			e.printStackTrace();
		}

		// all day event - no
		event.put("allDay", 0);
		// status - ACTIVE
		event.put("eventStatus", 1);
		// has alarm - no
		event.put("hasAlarm", 0); 

		// Hook to  append extra data
		apiHelper.appendContentValues(event);

		Uri entryUri = null;
		// The Fliq row skips the provider entirely; otherwise an existing match is updated in
		// place through its own event URI, and a new event is inserted through the events URI
		// built with -1.
		if(calendarId.equals("fliq_calendar"))
			openFliqCalendar(event);
		else if (calendarEntryID != -1) {
			// For existing entries, do an update on the calendar entry
			entryUri = apiHelper.getEventsUri(calendarEntryID);
			this.getContentResolver().update(entryUri, event, null, null);
		} else {
			// New calendar entry
			Uri events = apiHelper.getEventsUri(-1);
			entryUri = this.getContentResolver().insert(events, event);
		}

		return entryUri;
	}

	/**
	 * Returns the _id of the first event with the same title whose description contains the
	 * airline, flight number and departure airport code and whose dtstart lies on the departure
	 * day; it returns -1 when none does. The cursor comes from managedQuery, so the Activity owns
	 * it and it is not closed here.
	 */
	public long getCalendarEntry(UtilFlight f) {
		long result = -1;

		String[] proj =
			new String[] { "_id",
				"title",
				"description",
				"dtstart",
				"dtend" };
		Cursor managedCursor = null;


		Uri calendars = apiHelper.getEventsUri(-1);
		managedCursor = managedQuery( calendars, 
				proj, 
				"title=?", 
				new String[] { getCalendarTitle(f) }, 
				null);

		int numEvents = 0;
		if (managedCursor != null)
			numEvents = managedCursor.getCount();

		if ((managedCursor != null) && (numEvents > 0) ){
			managedCursor.moveToFirst();             // position the cursor at the  first  entry

			while  (managedCursor.isAfterLast() == false)     // still  have entries to process
			{
				String thedescription = managedCursor.getString(managedCursor.getColumnIndexOrThrow("description"));

				// A flight without a UTC departure string never matches, so it is always treated
				// as new.
				if (f.mDepartCompareUtc!= null){
					try {
						Date startDate = Flight.DATECOMPAREFORMAT.parse(f.mDepartCompareUtc);

						if (startDate != null) {
							// The Date setters work in the device's local zone, so the window runs
							// from 00:00:00 to 23:59:59 local time on the parsed date; a departure
							// at 14:30 matches any event starting that same local day.
							startDate.setHours(0);
							startDate.setMinutes(0);
							startDate.setSeconds(0);
							long longStartDateLow = startDate.getTime();
							startDate.setHours(23);
							startDate.setMinutes(59);
							startDate.setSeconds(59);

							long longStartDateHigh = startDate.getTime();

							String checkStringStartDate = managedCursor.getString(managedCursor.getColumnIndexOrThrow("dtstart"));
							if (checkStringStartDate!= null){
								// dtstart is read as text and parsed as epoch milliseconds; a row
								// that fails to parse is printed and skipped.
								long checkLongStartDate = Long.parseLong(checkStringStartDate);

								if (thedescription.contains(f.mAirline) && 
										thedescription.contains(f.mFlightNumber) && 
										thedescription.contains(f.mDepartAirport) &&
										(checkLongStartDate>=longStartDateLow) &&
										(checkLongStartDate<=longStartDateHigh))
								{
									// found a duplicate, break
									result = managedCursor.getLong(managedCursor.getColumnIndexOrThrow("_id"));
									break;
								}
							}
						} 
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				managedCursor.moveToNext();
			}
		}
		return result;
	}

	/**
	 * Hands the values to an external editor through an ACTION_EDIT intent of this type; it reads
	 * dtstart and dtend as longs, so both must have been put.
	 */
	private void openFliqCalendar(ContentValues values) {
		Intent intent = new Intent(android.content.Intent.ACTION_EDIT);
		intent.setType("vnd.markspace.cursor.item/event");
		intent.putExtra("title", values.getAsString("title"));
		intent.putExtra("description", values.getAsString("description"));
		intent.putExtra("beginTime", values.getAsLong("dtstart").longValue());
		intent.putExtra("endTime", values.getAsLong("dtend").longValue());
		this.startActivity(intent);
	}

	/**
	 * The trip id is stored only when it is nonzero, so after a restore a missing "trip" key
	 * leaves mTripRowId null, which means single-flight mode.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		Bundle extras;
		super.onSaveInstanceState(outState);
		extras = mFlight.populateBundle(outState);
		if (mTripRowId != null && mTripRowId != 0) {
			extras.putLong("trip", mTripRowId);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// The screen finishes after any answer to the duplicate question, whether yes or no.
		switch (requestCode) {
		case ACTIVITY_QUERY:
			// Only result code 1 updates. The calendar name and id are read back from the result
			// intent, so nothing is written unless the dialog returns both.
			if (resultCode == 1) {
				if (intent.hasExtra("calendarName") && intent.hasExtra("calendarId") ) {
					String calendarId = intent.getExtras().getString("calendarId");
					String calendarName = intent.getExtras().getString("calendarName");
					Uri newEntryUri;
					if (mTripRowId != null && mTripRowId != 0) {
						Uri firstEntryUri = null;
						int numFlights = 0;
						FlightViewDbHelper dbHelper = new FlightViewDbHelper(mCtx);
						// Fill SQLite flight status structure from DB
						if (dbHelper != null) {
							dbHelper.open();
							List<Map<String,String>> flights = dbHelper.fetchFlightsInTrip(mTripRowId);
							dbHelper.close();

							if (flights != null) {
								// Every flight in the trip goes through addCalendarEntry again,
								// which updates those with a matching event and inserts the rest;
								// the message still counts them all as "Updated".
								for (Map<String,String> flight : flights) {
									UtilFlight f = new UtilFlight(flight); 
									newEntryUri = addCalendarEntry(calendarId, calendarName, f);
									numFlights++;
									if (firstEntryUri == null)
										firstEntryUri = newEntryUri;		
								}
							}
						}

						// Display success
						if (firstEntryUri != null) {
							StringBuilder sb = new StringBuilder();

							sb.append("Updated ");
							sb.append(numFlights);
							if (numFlights == 1) {
								sb.append(" entry ");
							} else {
								sb.append(" entries ");
							}
							sb.append("in calendar \"");
							sb.append(calendarName);
							sb.append("\"");

							Intent dialog = new Intent(mCtx, ModalDialog.class);
							dialog.putExtra("message", sb.toString());
							dialog.putExtra("button", "OK");
							mCtx.startActivity(dialog);
						}

					} else {
						newEntryUri = addCalendarEntry(calendarId, calendarName, mFlight);	
						if (newEntryUri != null) {
							Intent dialog = new Intent(mCtx, ModalDialog.class);
							dialog.putExtra("message", "Updated entry in calendar \"" + calendarName + "\"");
							dialog.putExtra("button", "OK");
							mCtx.startActivity(dialog);
						}
					}
				}
			}
			finish(); 
			break;
		}
	}

	/**
	 * Detaching the listeners and adapter here is paired with onResume, which rebuilds them.
	 */
	@Override
	protected void onPause() {
		cleanup();
		super.onPause();
	}

	/**
	 * Each lookup is null-checked so this can run even if the content view was never set.
	 */
	protected void cleanup() {
		View view = findViewById(R.id.cancel);
		if (view != null)
			view.setOnClickListener(null);
		ListView listView = (ListView) findViewById(R.id.list);
		if (listView != null) {
			listView.setAdapter(null);
			listView.setOnItemClickListener(null);
		}

	}

}
