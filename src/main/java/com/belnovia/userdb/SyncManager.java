package com.belnovia.userdb;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.belnovia.db.FlightViewDbHelper;
import com.belnovia.flightview.Util;
import com.belnovia.fvxml.Flight;

import java.util.Date;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Runs one background pass that pushes local trip and flight changes through UserDbApi, then
 * issues a final sync command. Creating an instance starts the pass only when the user has a
 * cookie and the throttle allows it.
 */
public class SyncManager implements Runnable{
	private Context mCtx=null;
	private boolean mLogin=false;
	private static Thread mThread=null;
	private static Date mLastSyncCalled=null;
	private Handler mHandler=null;
	
	public static final int SUCCESS=1;
	
	/**
	 * Start time of the last sync this class launched. It is null before the first one and after
	 * resetLastSynCalled.
	 */
	public static Date getLastSyncCalled(){
		return mLastSyncCalled;
	}
	public SyncManager(Context ctx, boolean login){
		this(ctx,login,null);
	}
	public SyncManager(Context ctx, boolean login,Handler handler){
		// Lock on the class so two constructors cannot both see no live thread and start two syncs
		// at once. If a sync is still running, this call does nothing.
		synchronized(SyncManager.class){
			if(mThread==null||!mThread.isAlive()){
				Log.d("SyncManager", "SYNC: no sync happening, check if its time");
				Date earliestNextRun = new Date();
				Util.FVPreferences prefs=Util.readPreferences(ctx);
				if(prefs.mCookie==null||prefs.mCookie.equals("")){
					//User isn't logged in, don't bother.
					return;
				}
				// Step back by the auto-sync interval: with 300 seconds and a call at 12:05:00,
				// earliestNextRun is 12:00:00, so a sync last started at 12:00:00 or earlier is
				// due.
				earliestNextRun.setTime(earliestNextRun.getTime() - prefs.mItinAutoSyncSeconds*1000);
				// A login sync ignores the throttle. Otherwise, skip when the last start is
				// strictly later than earliestNextRun; an exact match still runs.
				if(!login&&
			    mLastSyncCalled!=null&&
			    !earliestNextRun.after(mLastSyncCalled)&&
			    !earliestNextRun.equals(mLastSyncCalled)){
					Log.d("SyncManager", "SYNC: no sync, it has not been long enough: "+earliestNextRun);
					return;
				}
				Log.d("SyncManager", "SYNC: kicking off sync thread");
				mCtx = ctx;
				mLogin=login;
				// The throttle counts from when a sync starts, not when it ends, and it only moves
				// forward when a thread is actually started.
				mLastSyncCalled=new Date();
				mHandler=handler;
				mThread = new Thread(this);
				mThread.start();
			}
		}
	}
	
	//Pushes local trip and flight changes to the server by sync state:
	//3 = deleted offline, 1 = added offline, 2 = modified offline.
	//On login, modified records are just reset to syncstate 0 and the trips are fetched.
	@Override
	public void run() {
		// The steps run in a fixed order: deletes, then added trips, then added flights, then
		// modified trips and flights, and finally the sync command. New trips are sent before
		// their loose flights so those flights can find a trip apiid.
		FlightViewDbHelper dbHelper = new FlightViewDbHelper(mCtx);
		dbHelper.open();
        //First handle deleted.
        Cursor tripCursor = dbHelper.fetchAllTripsWithState(3);
        if(tripCursor!=null&&tripCursor.getCount()>0){
        	tripCursor.moveToFirst();
        	while(!tripCursor.isAfterLast()){
        		//Get all the data we need from db, then call API.
        		long rowid = tripCursor.getLong(tripCursor.getColumnIndex("_id"));
        		String apiid = tripCursor.getString(tripCursor.getColumnIndex("apiid"));
        		// A deleted trip with no apiid never reached the server, so there is nothing to
        		// delete online.
        		if(apiid!=null&&!apiid.equals("")){
        			//We have a trip that was deleted offline.  Online, delete it and its flights.
        			Bundle data = new Bundle();
        			data.putLong("_Row",rowid);
        			data.putString("_ApiId", apiid);
        			new UserDbApi(mCtx,null,12,data);
        		}
        		tripCursor.moveToNext();
        	}
        }
        if(tripCursor!=null){
        	tripCursor.close();
        	tripCursor=null;
        }
		//Second handle added
        tripCursor=dbHelper.fetchAllTripsWithState(1);
        if(tripCursor!=null&&tripCursor.getCount()>0){
        	tripCursor.moveToFirst();
        	while(!tripCursor.isAfterLast()){
        		//Get all the data we need from db, then call API.
        		long rowid = tripCursor.getLong(tripCursor.getColumnIndex("_id"));
        		//We need all this information for the trip and its flights.
        		List<Map<String,String>> flightList= dbHelper.fetchFlightsInTrip(rowid);
        		String apiid = tripCursor.getString(tripCursor.getColumnIndex("apiid"));
        		// Without an apiid the whole trip goes up in one call with its flights embedded.
        		// Otherwise only the trip is sent and its flights are handled one by one.
        		if(apiid==null||apiid.equals("")){
        			//Its a new trip, send the all new trip API command.
        			Bundle data = getTripBundle(tripCursor,flightList,true);
        			new UserDbApi(mCtx,null,13,data);
        		}else{
        			//The trip already has an apiid, create the trip alone.
        			Bundle data = getTripBundle(tripCursor,null,false);
        			new UserDbApi(mCtx,null,17,data);
        			if(flightList!=null){
            			for(Map<String,String> flight:flightList){
            				String flightstate=flight.get("syncstate");
            				if(flightstate.equals("1")){
            				    String flightapiid = flight.get("apiid");
            				    if(flightapiid==null||flightapiid.equals("")){
            				    	try{
	            				    	JSONObject flightData = FlightViewDbHelper.getFlightJson(flight);
	                        			//Give the flight a new id of its own.
	                        			flightData.put("TripFlightId", Util.newAppDeviceInfoId());
	                        			//Each flight call gets its own bundle; the trip call above still holds the trip's.
	                        			data = new Bundle();
	  		                            data.putString("FlightData", flightData.toString());
	  		                            data.putString("TripId",apiid);
	  		                            data.putString("_Row",flight.get("_id"));
	  		                            new UserDbApi(mCtx,null,15,data);
            				    	}catch(Exception e){
            				    		e.printStackTrace();
            				    	}
                        		}
            				}
            			}
            		}
        		}
        		tripCursor.moveToNext();
        	}
        }
        if(tripCursor!=null){
        	tripCursor.close();
        	tripCursor=null;
        }
        //Third, take any flights with a syncstate of 1.
        Cursor flightCursor=dbHelper.fetchAllFlightsWithState(1);
        if(flightCursor!=null&&flightCursor.getCount()>0){
            flightCursor.moveToFirst();
            while(!flightCursor.isAfterLast()){
                //If it has an apiid, do an add api call.
                long rowId = flightCursor.getLong(flightCursor.getColumnIndex("_id"));
                String flightapiid =flightCursor.getString(flightCursor.getColumnIndex("apiid"));
                // A flight that already has an apiid is sent only when its trip has an apiid too.
                // Otherwise it keeps state 1 and is tried again on a later run.
                if(flightapiid!=null&&!flightapiid.equals("")){
                    Bundle data = new Bundle();
                    try{
                        JSONObject flightData = FlightViewDbHelper.getFlightJson(flightCursor);
                        String tripapiid = flightCursor.getString(flightCursor.getColumnIndex("tripapiid"));
                        if(tripapiid!=null&&!tripapiid.equals("")){
                            data.putString("FlightData", flightData.toString());
                            data.putString("TripId",tripapiid);
                            data.putString("_Row",Long.toString(rowId));
                            new UserDbApi(mCtx,null,20,data);
                        }
                    }catch(Exception e){
                        e.printStackTrace();
                    }
                }else{
                    //Without a flight apiid, create the flight in its trip.
                    Bundle data = new Bundle();
                    try{
                        JSONObject flightData = FlightViewDbHelper.getFlightJson(flightCursor);
                        flightData.put("TripFlightId", Util.newAppDeviceInfoId());
                        data.putString("FlightData", flightData.toString());
                        //get the tripapiid
                        String tripapiid = flightCursor.getString(flightCursor.getColumnIndex("tripapiid"));
                        // The literal "null" counts as missing, because this class writes "null"
                        // in place of absent values. When it is missing, fall back to the parent
                        // trip row.
                        if(tripapiid==null||tripapiid.equals("")||tripapiid.equals("null")){
                            //look for the trip that this flight points to.
                            long fvtripid = flightCursor.getLong(flightCursor.getColumnIndex("trip"));
                            Cursor trip=dbHelper.fetchTrip(fvtripid);
                            if(trip!=null){
                                if(trip.getCount()>0){
                                    tripapiid = trip.getString(trip.getColumnIndex("apiid"));
                                }
                                trip.close();
                            }
                        }
                        // With no trip apiid anywhere the flight is skipped and stays in state 1
                        // until its trip is created.
                        if(tripapiid!=null&&!tripapiid.equals("")&&!tripapiid.equals("null")){
                            data.putString("TripId",tripapiid);
                            data.putString("_Row",Long.toString(rowId));
                            new UserDbApi(mCtx,null,15,data);
                        }
                    }catch(Exception e){
                        e.printStackTrace();
                    }
                }
                flightCursor.moveToNext();
            }
        }
        if(flightCursor!=null){
            flightCursor.close();
            flightCursor=null;
        }
        //Fourth, get all the modified trips.
        tripCursor=dbHelper.fetchAllTripsWithState(2);
        if(tripCursor!=null&&tripCursor.getCount()>0){
        	tripCursor.moveToFirst();
        	while(!tripCursor.isAfterLast()){
        		// Errors are caught per row, so one bad trip only logs a stack trace and the loop
        		// moves on to the next row.
        		try{
        			if(mLogin){
            		    //If login is called, just set all syncstate modified to sync states
        			    //and call it a day.
        				ContentValues trip = new ContentValues();
        				long rowId = tripCursor.getLong(tripCursor.getColumnIndex("_id"));
        				trip.put("_id", rowId);
        				trip.put("syncstate", 0);
        				//If we are not modifiing the apiid, don't set its values or it will overwrite something
        				//that could be saved via a thread that started before the API login finished.
        				dbHelper.updateTrip(trip,null);
        				//update associated flights as well.
        				List<Map<String,String>> flightList= dbHelper.fetchFlightsInTrip(rowId);
        				for(Map<String,String> flight:flightList){
        					// Only flights in modified state 2 are reset here. A null or
        					// non-numeric syncstate throws, which ends this trip's flight loop,
        					// but the trip itself has already been reset.
        					if(Integer.parseInt(flight.get("syncstate"))==2){
        						ContentValues flightdata = new ContentValues();
        						flightdata.put("_id",Long.parseLong(flight.get("_id")));
        						flightdata.put("syncstate", 0);
        						//If we are not modifiing the apiid, don't set its values or it will overwrite something
        		        		//that could be saved via a thread that started before the API login finished.
        						dbHelper.updateFlight(flightdata,null);
        					}
        				}
            		}else{
            		    String modiapiid = tripCursor.getString(tripCursor.getColumnIndex("apiid"));
            		    // Missing values are sent as the string "null" rather than left out of the
            		    // Bundle.
            		    if(modiapiid==null)modiapiid="null";
            		    String tripcreatedutc = tripCursor.getString(tripCursor.getColumnIndex("createdutc"));
            		    if(tripcreatedutc==null)tripcreatedutc="null";
                		String triplastupdatedutc = tripCursor.getString(tripCursor.getColumnIndex("updatedutc"));
                		if(triplastupdatedutc==null)triplastupdatedutc="null";
                		Bundle data = new Bundle();
                		data.putString("TripId", modiapiid);
                		data.putString("CreatedUtc", tripcreatedutc);
                		data.putString("LastUpdatedUtc", triplastupdatedutc);
                		data.putLong("_Row",tripCursor.getLong(tripCursor.getColumnIndex("_id")));
                		new UserDbApi(mCtx,null,14,data);
            		}
        		}catch(Exception e){
        			e.printStackTrace();
        		}
    			tripCursor.moveToNext();
    		}
        }
        if(tripCursor!=null){
        	tripCursor.close();
        	tripCursor=null;
        }
      //Fifth, get all the modified flights.
      //If login, just set its syncstate to 0.
        Cursor flightCursor2=dbHelper.fetchAllFlightsWithState(2);
        if(flightCursor2!=null&&flightCursor2.getCount()>0){
            flightCursor2.moveToFirst();
            while(!flightCursor2.isAfterLast()){
                try{
                    if(mLogin){
                        //If login is called, just set all syncstate modified to sync states
                        //and call it a day.
                        ContentValues flight = new ContentValues();
                        flight.put("_id", flightCursor2.getLong(flightCursor2.getColumnIndex("_id")));
                        flight.put("syncstate", 0);
                      //If we are not modifiing the apiid, don't set its values or it will overwrite something
                        //that could be saved via a thread that started before the API login finished.
                        dbHelper.updateFlight(flight,null);
                    }else{
                        String modiapiid = flightCursor2.getString(flightCursor2.getColumnIndex("apiid"));
                        if(modiapiid==null)modiapiid="null";
                        String modtripid = flightCursor2.getString(flightCursor2.getColumnIndex("tripapiid"));
                        if(modtripid==null)modtripid="null";
                        String tripcreatedutc = flightCursor2.getString(flightCursor2.getColumnIndex("createdutc"));
                        if(tripcreatedutc==null)tripcreatedutc="null";
                        String triplastupdatedutc = flightCursor2.getString(flightCursor2.getColumnIndex("updatedutc"));
                        if(triplastupdatedutc==null)triplastupdatedutc="null";
                        Bundle data = new Bundle();
                        data.putString("TripId", modtripid);
                        data.putString("TripFlightId", modiapiid);
                        data.putString("CreatedUtc", tripcreatedutc);
                        data.putString("LastUpdatedUtc", triplastupdatedutc);
                        data.putLong("_Row",flightCursor2.getLong(flightCursor2.getColumnIndex("_id")));
                        new UserDbApi(mCtx,null,16,data);
                    }
                }catch(Exception e){
                    e.printStackTrace();
                }
                flightCursor2.moveToNext();
            }
        }
        if(flightCursor2!=null){
            flightCursor2.close();
            flightCursor2=null;
        }
        // The database is closed before the final command, so every row state change above is
        // written before the full sync reads it.
        dbHelper.close();
		//After all items have the proper syncstate set. attempt the sync itself,
        Bundle empty = new Bundle();
        // Login sends command 11 with the _Login flag. Every other sync sends command 18 with an
        // empty Bundle.
        if(mLogin){
        	empty.putBoolean("_Login", true);
        	new UserDbApi(mCtx,null,11,empty);
        }else{
            new UserDbApi(mCtx,null,18,empty);
        }
        //Pass up that it was a success.
        if(mHandler!=null){
        	// This is sent once every command has been issued. Per-row failures above are only
        	// logged, so it does not mean each change was accepted.
        	mHandler.sendEmptyMessage(SUCCESS);
        }
	}
	/**
	 * Builds a Bundle with TripData, the trip as a JSON string, and _Row, the local row id.
	 * Flights are embedded only when flightList is not null. If building the JSON fails, TripData
	 * is missing but _Row is still set.
	 */
	public static Bundle getTripBundle(Cursor tripCursor, List<Map<String,String>> flightList,boolean convertdate){
		Bundle data = new Bundle();
		
        long rowid = tripCursor.getLong(tripCursor.getColumnIndex("_id"));
        try{
        	//trip id, trip name, start, end, notes, created utc, last updated utc
            JSONObject trip = new JSONObject();
            String tripapiid = tripCursor.getString(tripCursor.getColumnIndex("apiid"));
            // A trip with no apiid gets a fresh id here, so each call for such a trip yields a
            // different TripId.
            if(tripapiid==null||tripapiid.equals("")||tripapiid.equals("null"))tripapiid=Util.newAppDeviceInfoId();
            trip.put("TripId", tripapiid);
            String fvname = tripCursor.getString(tripCursor.getColumnIndex("name"));
            if(fvname!=null&&!fvname.equals("")){
                trip.put("Name",fvname);
            }else{
                trip.put("Name","null");
            }
            String fvstart= tripCursor.getString(tripCursor.getColumnIndex("startdate"));
            // Dates are converted from DATECOMPAREFORMAT to QUERYFORMAT. A value that cannot be
            // parsed is left out instead of being sent as "null".
            if(fvstart!=null&&!fvstart.equals("")){
            	try{
            		Date startDate = Flight.DATECOMPAREFORMAT.parse(fvstart);
            		trip.put("StartDate",Flight.QUERYFORMAT.format(startDate));
            	}catch(Exception e){
            		e.printStackTrace();
            	}
            }
            String fvend= tripCursor.getString(tripCursor.getColumnIndex("enddate"));
            if(fvend!=null&&!fvend.equals("")){
            	try{
            		Date endDate = Flight.DATECOMPAREFORMAT.parse(fvend);
            		trip.put("EndDate",Flight.QUERYFORMAT.format(endDate));
            	}catch(Exception e){
            		e.printStackTrace();
            	}
            }
            String fvnotes= tripCursor.getString(tripCursor.getColumnIndex("notes"));
            if(fvnotes!=null&&!fvnotes.equals("")){
                trip.put("Notes",fvnotes);
            }else{
                trip.put("Notes","null");
            }
            String tripcreatedutc = tripCursor.getString(tripCursor.getColumnIndex("createdutc"));
            if(tripcreatedutc!=null&&!tripcreatedutc.equals("")){
                trip.put("CreatedUtc", tripcreatedutc);
            }else{
                trip.put("CreatedUtc", "null");
            }
            String triplastupdatedutc = tripCursor.getString(tripCursor.getColumnIndex("updatedutc"));
            if(triplastupdatedutc!=null&&!triplastupdatedutc.equals("")){
                trip.put("UpdatedUtc", triplastupdatedutc);
            }else{
                trip.put("UpdatedUtc", "null");
            }
            long fvrowid=tripCursor.getLong(tripCursor.getColumnIndex("_id"));
            if(flightList!=null){
    			JSONArray flights = new JSONArray();
    			for(Map<String,String> f: flightList){
    			    flights.put(FlightViewDbHelper.getFlightJson(f));
    			}
    			trip.put("Flights", flights);
            }
			data.putString("TripData", trip.toString());
        }catch(Exception e){
        	e.printStackTrace();
        }
        // _Row is added outside the try, so callers can always map the result back to the local
        // row.
        data.putString("_Row", Long.toString(rowid));
        return data;
	}

	/**
	 * Clears the last sync time so that the next sync is not held back.
	 */
	public static void resetLastSynCalled() {
		mLastSyncCalled=null;
	}
}
