/*
 * Holds one flight's details and turns raw status codes and EndPoint times into display text.
 * setFlightStatus maps a raw code to a display status and to the label fields that choose which
 * times are shown, and fixupFlightStatus, called after every status code has been applied, merges
 * the diverted or recovered flag into that status. The depart, arrive, divert and recover getters
 * fill their cached strings on first read by looking up EndPoint.getDateTime entries picked by the
 * current labels, so labels must be settled before the first read. Static date formats and a
 * status-to-code map are shared by all instances.
 */
package com.belnovia.fvxml;

import android.util.Log;

import com.belnovia.common.ThreadSafeSimpleDateFormat;

import java.text.DecimalFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

public class Flight extends FvXmlElement {

	/**
	 * Shared static formatters. Locale.US keeps month names and AM/PM in English whatever the
	 * device locale, giving display text such as "3:05 PM, Jan 7", with the second pattern adding
	 * the year.
	 */
	public static ThreadSafeSimpleDateFormat SCHEDFORMAT = new ThreadSafeSimpleDateFormat("h:mm a, MMM d", null, Locale.US);
	public static ThreadSafeSimpleDateFormat SCHEDFORMATYEAR = new ThreadSafeSimpleDateFormat("h:mm a, MMM d yyyy", null, Locale.US);
	/**
	 * Compare patterns put zero-padded fields in largest-first order, so comparing two such
	 * strings as text gives the same order as comparing the times. Only the UTC variants are given
	 * an explicit zone.
	 */
	public static ThreadSafeSimpleDateFormat DATECOMPAREFORMAT = new ThreadSafeSimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	public static ThreadSafeSimpleDateFormat UTCDATECOMPAREFORMAT = new ThreadSafeSimpleDateFormat("yyyy-MM-dd HH:mm:ss", TimeZone.getTimeZone("UTC"));
	public static ThreadSafeSimpleDateFormat APIDATECOMPAREFORMAT = new ThreadSafeSimpleDateFormat("yyyyMMdd HH:mm:ss");
	public static ThreadSafeSimpleDateFormat APIUTCDATECOMPAREFORMAT = new ThreadSafeSimpleDateFormat("yyyyMMdd HH:mm:ss", TimeZone.getTimeZone("UTC"));
	/**
	 * Query patterns split a moment into a date-only part and a 24-hour time-only part.
	 */
	public static ThreadSafeSimpleDateFormat QUERYFORMAT = new ThreadSafeSimpleDateFormat("yyyyMMdd");
	public static ThreadSafeSimpleDateFormat QUERYTIMEFORMAT = new ThreadSafeSimpleDateFormat("HHmmss");
	public static ThreadSafeSimpleDateFormat SCHEDFORMAT_FULL = new ThreadSafeSimpleDateFormat("yyyyMMdd:HHmm");
	public static ThreadSafeSimpleDateFormat MODIFIEDFORMAT = new ThreadSafeSimpleDateFormat("yyyyMMddHHmmss");
	
	/**
	 * Set to 1 by init and otherwise changed only through setActive.
	 */
	private int mActive;
	/**
	 * 1 only after setFlightStatus("Proposed"). Every call to setFlightStatus clears it first,
	 * including the Diverted and Recovery calls.
	 */
	private int mProposed;
	private String mAirlineCode;
	private String mFlightNumber;
	private String mCodeShareAirline;
	private String mCodeShareFlightNumber;
	private String mFlightStatus;
	/**
	 * These cached display strings stay null until fillDepartData or their own getter computes
	 * them. Null means "not computed yet or not available", so the lookup is retried on every read
	 * until it succeeds.
	 */
	private String mSchedDepart;
	private String mSchedDepartFull;
	private String mDepartWeather;
	private String mDepartLabel;
	/**
	 * The All...Labels fields hold newline-separated label keys. The matching All...Data getter
	 * emits one line per key, in the same order.
	 */
	private String mAllDepartLabels;
	private String mDepartData;
	private String mAllDepartData;
	private String mDepartCompare;
	private String mDepartCompareUtc;
	private String mSchedArrive;
	private String mArriveWeather;
	private String mArriveLabel;
	private String mAllArriveLabels;
	private String mArriveData;
	private String mAllArriveData;
	private String mArriveCompare;
	private String mArriveCompareUtc;
	private String mAllDivertLabels;
	private String mAllDivertData;
	private String mAllRecoverLabels;
	private String mAllRecoverData;
	private EndPoint mDeparture;
	private EndPoint mAlternateDeparture;
	private EndPoint mArrival;
	private EndPoint mAlternateArrival;
	private String mAltitude;
	private String mSpeed;
	private String mDuration;
	private String mMapUrl;
	private String mTimeRemaining;
	
	private String mUpdated;
	private String mAircraftTypeCode;
	private String mTailNumber;
	private String mRegionalCarrierAirlineCode;
	private String mRegionalCarrierFlightNumber;
	private String mServiceType;
	private String mScheduleInfoPresent;
	private String mSequenceNumber;
	private String mNumberOfLegs;
	private String mDepartSchedStatus;
	private String mArriveSchedStatus;
	private String mPreviousLegAirlineCode;
	private String mPreviousLegFlightNumber;
	private DateTime mPreviousLegSchedArrive;
	
	/**
	 * Set by setFlightStatus and never cleared in this class. fixupFlightStatus reads them to
	 * build the combined status.
	 */
	private boolean mDiverted = false;
	private boolean mRecovered = false;
	
	public Flight() {
		this.init();
	}

	/**
	 * Stamps mUpdated with the current time in DATECOMPAREFORMAT and marks the flight active.
	 * Calling it again resets only these two fields.
	 */
	public void init() {
		this.mActive = 1;
		Date now = new Date();
		this.mUpdated = DATECOMPAREFORMAT.format(now);
	}
	
	/**
	 * Copies the status, proposed flag, alternate departure and the recover and arrive label and
	 * data fields from another Flight, and keeps this flight's own departure and arrival. The
	 * values are read through the other flight's getters, so its lazy data is computed and cached
	 * there first. getAllArriveLabels and getArriveLabel run getArriveData, which may switch the
	 * arrive label to "Scheduled Arrival:". The copied data strings then stand as this flight's
	 * cached values, and its getters do not recompute them from its own endpoints.
	 */
	public void mergeRecovery(Flight recovery) {
		this.mFlightStatus = recovery.getFlightStatus();
		this.mProposed = recovery.getProposed();
		this.mAlternateDeparture = recovery.getAlternateDeparture();
		this.mAllRecoverLabels = recovery.getAllRecoverLabels();
		this.mAllRecoverData = recovery.getAllRecoverData();
		this.mAllArriveLabels = recovery.getAllArriveLabels();
		this.mAllArriveData = recovery.getAllArriveData();
		this.mArriveLabel = recovery.getArriveLabel();
		this.mArriveData = recovery.getArriveData();
		this.mTimeRemaining = recovery.getTimeRemaining();
	}
	
	public int getActive() {
		return mActive;
	}

	public void setActive(int active) {
		this.mActive = active;
	}

	public int getProposed() {
		return mProposed;
	}

	public void setProposed(int proposed) {
		this.mProposed = proposed;
	}

	public String getAirlineCode() {
		return mAirlineCode;
	}

	public void setAirlineCode(String airlineCode) {
		this.mAirlineCode = airlineCode;
	}

	public String getFlightNumber() {
		return mFlightNumber;
	}

	public void setFlightNumber(String flightNumber) {
		this.mFlightNumber = flightNumber;
	}

	public String getCodeShareAirline() {
		return mCodeShareAirline;
	}

	public void setCodeShareAirline(String codeShareAirline) {
		this.mCodeShareAirline = codeShareAirline;
	}

	public String getCodeShareFlightNumber() {
		return mCodeShareFlightNumber;
	}

	public void setCodeShareFlightNumber(String codeShareFlightNumber) {
		this.mCodeShareFlightNumber = codeShareFlightNumber;
	}

	public String getFlightStatus() {
		return mFlightStatus;
	}

	/**
	 * Translates a raw status code into display text and resets the label fields that drive the
	 * depart and arrive getters. Cached data strings are not cleared, so labels changed after a
	 * data getter has run do not refresh its result. An unrecognised code changes only mProposed.
	 * A null code throws from equals.
	 */
	public void setFlightStatus(String flightStatus) {
		//reset proposed to 0.  If it was set, it will be set again in code below
		this.mProposed = 0;
		
		// With no depart label, getDepartData returns null. Null All...Labels make
		// getAllDepartData and getAllArriveData return null.
		if(flightStatus.equals("Scheduled")) {
			mFlightStatus = "Scheduled";
			mDepartLabel = null;	//no depart info
			mAllDepartLabels = null;
			mArriveLabel = "Scheduled Arrival:";
			mAllArriveLabels = null;
			
		} else if(flightStatus.equals("Proposed")) {
			mProposed = 1;
			mFlightStatus = "Scheduled";
			mDepartLabel = "Estimated Departure:";
			mAllDepartLabels = "Estimated:";
			mArriveLabel = "Estimated Arrival:";
			mAllArriveLabels = "Estimated:";
			
		} else if(flightStatus.equals("OutGate")) {
			// fillDepartData maps "Departed Gate:" to the gate-departure lookup.
			mFlightStatus = "Departed";
			mDepartLabel = "Departed Gate:";
			mAllDepartLabels = "Left Gate:";
			mArriveLabel = "Estimated Arrival:";
			mAllArriveLabels = "Estimated:";
			
		} else if(flightStatus.equals("InAir")) {
			mFlightStatus = "In Air";
			mDepartLabel = "Actual Takeoff:";
			mAllDepartLabels = "Takeoff:";
			mArriveLabel = "Estimated Arrival:";
			mAllArriveLabels = "Estimated:";
			
		} else if(flightStatus.equals("Landed")) {
			mFlightStatus = "Landed";
			mDepartLabel = "Actual Takeoff:";
			mAllDepartLabels = "Takeoff:";
			mArriveLabel = "Actual Landing:";
			mAllArriveLabels = "Landing:";
			
		} else if(flightStatus.equals("InGate")) {
			mFlightStatus = "Arrived";
			mDepartLabel = "Actual Takeoff:";
			mAllDepartLabels = "Takeoff:";
			mArriveLabel = "At Gate:";
			mAllArriveLabels = "At Gate:";
			
		} else if(flightStatus.equals("Delayed")) {
			mFlightStatus = "Delayed";
			mDepartLabel = "Estimated Departure:";
			mAllDepartLabels = "Estimated:";
			mArriveLabel = "Estimated Arrival:";
			mAllArriveLabels = "Estimated:";

		} else if(flightStatus.equals("NoTakeoffInfo")) {
			// NoTakeoffInfo, Unknown and Cancelled use the same label set as Scheduled; only the
			// status text differs.
			mFlightStatus = "No Takeoff Info - Call Airline";
			mDepartLabel = null;	//no depart info
			mAllDepartLabels = null;
			mArriveLabel = "Scheduled Arrival:";
			mAllArriveLabels = null;

		} else if(flightStatus.equals("Unknown")) {
			mFlightStatus = "No Recent Info - Call Airline";
			mDepartLabel = null;	//no depart info
			mAllDepartLabels = null;
			mArriveLabel = "Scheduled Arrival:";
			mAllArriveLabels = null;

		} else if(flightStatus.equals("Cancelled")) {
			mFlightStatus = "Cancelled";
			mDepartLabel = null;	//no depart info
			mAllDepartLabels = null;
			mArriveLabel = "Scheduled Arrival:";
			mAllArriveLabels = null;

		} else if(flightStatus.equals("Diverted")) {
			//set a flag, but keep the status we already have
			Log.d("fidsdebug", "setting mDiverted = true");
			// The labels are left unchanged too. The effect appears only when fixupFlightStatus
			// runs after the main status has been set.
			mDiverted = true;
			
		} else if(flightStatus.equals("Recovery")) {
			//set a flag, but keep the status we already have
			Log.d("fidsdebug", "setting mRecovered = true");
			mRecovered = true;
			
		} else if(flightStatus.equals("PastFlight")) {
			// Both sides show estimated times.
			mFlightStatus = "Past Flight";
			mAllDepartLabels = "Estimated:";
			mAllArriveLabels = "Estimated:";
			mDepartLabel = "Estimated Departure:";
			mArriveLabel = "Estimated Arrival:";
			
		} else if(flightStatus.equals("Expected")) {
			// Only arrival information is shown, as an estimate.
			mFlightStatus = "Expected";
			mAllDepartLabels = null;
			mAllArriveLabels = "Estimated:";
			mDepartLabel = null;
			mArriveLabel = "Estimated Arrival:";
		}		
	}
	
	/**
	 * Must run after all setFlightStatus calls for this flight. For the Delayed, In Air, Landed
	 * and Arrived statuses it appends the flag, and diverted wins when both flags are set. A
	 * second call changes nothing, because the combined text matches no branch. Example: "InAir"
	 * then "Diverted" gives "In Air - Diverted", the arrive label becomes "Scheduled Arrival:",
	 * getAllArriveData returns null because its labels are null, and one "Estimated:" line comes
	 * from the alternate arrival through getAllDivertData.
	 */
	public void fixupFlightStatus() {
		
		if(mFlightStatus != null) {
		
			Log.d("fidsdebug", "fixing up status for: " + mAirlineCode + mFlightNumber);
	
			if(mFlightStatus.equals("Delayed")) {
	
				// In the diverted cases the arrival lines move from the normal arrive list to the
				// divert list, which getAllDivertData reads from mAlternateArrival.
				if(mDiverted) {
					Log.d("fidsdebug", "status is delayed-diverted");
					mFlightStatus = "Delayed - Diverted";
					mArriveLabel = "Estimated Arrival:";
					mAllDepartLabels = "Estimated:";
					mAllArriveLabels = null;
					mAllDivertLabels = "Estimated:";
				} else if(mRecovered) {
					Log.d("fidsdebug", "status is delayed-recovered");
					mFlightStatus = "Delayed - Recovered";
					mArriveLabel = "Estimated Arrival:";
					mAllRecoverLabels = "Estimated:";
					mAllArriveLabels = "Estimated:";
				}
	
			} else if(mFlightStatus.equals("In Air")) {
	
				if(mDiverted) {
					Log.d("fidsdebug", "status is inair-diverted");
					mFlightStatus = "In Air - Diverted";
					mArriveLabel = "Scheduled Arrival:";
					mAllDepartLabels = "Takeoff:";
					mAllArriveLabels = null;
					mAllDivertLabels = "Estimated:";
				} else if(mRecovered) {
					Log.d("fidsdebug", "status is inair-recovered");
					mFlightStatus = "In Air - Recovered";
					mArriveLabel = "Estimated Arrival:";
					mAllRecoverLabels = "Takeoff:";
					mAllArriveLabels = "Estimated:";
				}
	
			} else if(mFlightStatus.equals("Landed")) {
	
				if(mDiverted) {
					Log.d("fidsdebug", "status is landed-diverted");
					mFlightStatus = "Landed - Diverted";
					mArriveLabel = "Scheduled Arrival:";
					mAllDepartLabels = "Takeoff:";
					mAllArriveLabels = null;
					mAllDivertLabels = "Landing:";
				} else if(mRecovered) {
					Log.d("fidsdebug", "status is landed-recovered");
					mFlightStatus = "Landed - Recovered";
					mArriveLabel = "Actual Landing:";
					mAllRecoverLabels = "Takeoff:";
					mAllArriveLabels = "Landing:";
				}
	
			} else if(mFlightStatus.equals("Arrived")) {
	
				if(mDiverted) {
					Log.d("fidsdebug", "status is arrived-diverted");
					mFlightStatus = "Arrived - Diverted";
					mArriveLabel = "Scheduled Arrival:";
					mAllDepartLabels = "Takeoff:";
					mAllArriveLabels = null;
					mAllDivertLabels = "At Gate:";
				} else if(mRecovered) {
					Log.d("fidsdebug", "status is arrived-recovered");
					mFlightStatus = "Arrived - Recovered";
					mArriveLabel = "At Gate:";
					mAllRecoverLabels = "Takeoff:";
					mAllArriveLabels = "At Gate:";
				}
			}
		}
	}
	
	
	/**
	 * If mDeparture is null or has no scheduled time, the field stays null and fillDepartData runs
	 * again on every call.
	 */
	public String getSchedDepart() {
		
		if(mSchedDepart == null) {
			fillDepartData();
		}
		
		return mSchedDepart;
	}

	public String getSchedDepartFull() {
		if(mSchedDepartFull == null) {
			fillDepartData();
		}
		
		return mSchedDepartFull;
	}
	
	public String getDepartLabel() {
		return mDepartLabel;
	}

	public void setDepartLabel(String departLabel) {
		this.mDepartLabel = departLabel;
	}

	public String getAllDepartLabels() {
		return mAllDepartLabels;
	}

	public void setAllDepartLabels(String allDepartLabels) {
		this.mAllDepartLabels = allDepartLabels;
	}

	/**
	 * Recomputes every depart field in one pass whenever any of them is requested while null,
	 * overwriting values already cached. The compare fields take the first of takeoff, gate,
	 * actual and scheduled that has a UTC string, and both the local and the UTC value come from
	 * that same DateTime so they always describe one moment. mDepartData follows mDepartLabel.
	 * "Scheduled Departure:" is not set by any method here except setDepartLabel.
	 */
	private void fillDepartData()
	{
		//determine mSchedDepart, mSchedDepartFull, the compare values, and mDepartData (based on mDepartLabel)
		if(mDeparture != null)
		{
			DateTime scheduled = mDeparture.getDateTime(1, 1);	//scheduled departure
			DateTime actual = mDeparture.getDateTime(2, 1);		//actual/estimated departure
			DateTime takeoff = mDeparture.getDateTime(3, 2);	//actual takeoff
			DateTime gate = mDeparture.getDateTime(3, 1);		//departed gate

			//sched depart data
			if(scheduled != null && scheduled.getLocalDateTimeString() != null)
			{
				mSchedDepart = scheduled.getLocalDateTimeString_Sched();
				mSchedDepartFull = scheduled.getLocalDateTimeString_SchedFull();
			}
			
			if(takeoff != null && takeoff.getUtcDateTimeString() != null) {
				mDepartCompare = takeoff.getLocalDateTimeString_Compare();
				mDepartCompareUtc = takeoff.getUtcDateTimeString_Compare();
				
			} else if(gate != null && gate.getUtcDateTimeString() != null){
				mDepartCompare = gate.getLocalDateTimeString_Compare();
				mDepartCompareUtc = gate.getUtcDateTimeString_Compare();

			} else if(actual != null && actual.getUtcDateTimeString() != null) {
				mDepartCompare = actual.getLocalDateTimeString_Compare();
				mDepartCompareUtc = actual.getUtcDateTimeString_Compare();

			} else if(scheduled != null && scheduled.getUtcDateTimeString() != null){ 
				mDepartCompare = scheduled.getLocalDateTimeString_Compare();
				mDepartCompareUtc = scheduled.getUtcDateTimeString_Compare();
			}
			
			//departed data
			if(mDepartLabel == null) {
				mDepartData = null;

			} else if(mDepartLabel.equals("Scheduled Departure:")) {
				if(scheduled != null)
					mDepartData = scheduled.getLocalDateTimeString_Sched();
				
			} else if(mDepartLabel.equals("Estimated Departure:")) {
				if(actual != null)
					mDepartData = actual.getLocalDateTimeString_Sched();
				
			} else if(mDepartLabel.equals("Actual Takeoff:")) {
				if(takeoff != null)
					mDepartData = takeoff.getLocalDateTimeString_Sched();
				
			} else if(mDepartLabel.equals("Departed Gate:")) {
				if(gate != null)
					mDepartData = gate.getLocalDateTimeString_Sched();
			}
		}
	}
	
	/**
	 * The refill is skipped when there is no depart label, so the method returns null unless a
	 * value was cached earlier.
	 */
	public String getDepartData() {

		if(mDepartData == null && mDepartLabel != null) {
			fillDepartData();
		}
		
		return mDepartData;
	}

	public String getDepartCompare() {
		if(mDepartCompare == null) {
			fillDepartData();
		}
		
		return mDepartCompare;
	}

	public String getDepartCompareUtc() {
		if(mDepartCompareUtc == null) {
			fillDepartData();
		}
		
		return mDepartCompareUtc;
	}

	/**
	 * Not cached, and null when there is no alternate departure. The chain moves on only when a
	 * DateTime is null, so if the first DateTime found has no UTC compare string the result is
	 * null and later entries are not tried. The estimated and scheduled lookups pass different
	 * second arguments than fillDepartData does.
	 */
	public String getAlternateDepartCompareUtc() {
		if(mAlternateDeparture != null) {

			//prefer actual or estimated departure times, before scheduled
			DateTime dateTime = mAlternateDeparture.getDateTime(3, 2);	//actual/estimated takeoff
			if(dateTime == null) {
				dateTime = mAlternateDeparture.getDateTime(3, 1);	//actual/estimated gate departure
				if(dateTime == null) {
					dateTime = mAlternateDeparture.getDateTime(2, 0);	//actual/estimated departure
					if(dateTime == null) {
						dateTime = mAlternateDeparture.getDateTime(1, 0);	//scheduled departure
					}
				}
			}
			
			if(dateTime != null && dateTime.getUtcDateTimeString_Compare() != null)
			{
				return dateTime.getUtcDateTimeString_Compare();
			}
		}
		
		return null;
	}

	public String getDepartWeather() {
		return mDepartWeather;
	}

	public void setDepartWeather(String departWeather) {
		this.mDepartWeather = departWeather;
	}

	/**
	 * Builds one line per label, joined by "\n". An unknown label or a missing time leaves that
	 * line empty, so the lines stay aligned with the labels: "Scheduled:\nTakeoff:" with no
	 * takeoff time gives the scheduled text, a newline and an empty line. The result is cached
	 * once built; when labels or the departure are missing, null is returned and nothing is
	 * cached.
	 */
	public String getAllDepartData() {

		if(mAllDepartData == null) {

			if(mAllDepartLabels != null && mDeparture != null) {
				StringBuilder departDataBuilder = new StringBuilder();
				String[] labels = mAllDepartLabels.split("\n");
				for(int i = 0; i < labels.length; i++) {
					if(i != 0) {
						departDataBuilder.append("\n");
					}
					
					DateTime dateTime = null;
					if(labels[i].equals("Scheduled:")) {
						dateTime = mDeparture.getDateTime(1, 1);	//scheduled departure
						
					} else if(labels[i].equals("Estimated:")) {
						dateTime = mDeparture.getDateTime(2, 1);	//actual/estimated departure
	
					} else if(labels[i].equals("Takeoff:")) {
						dateTime = mDeparture.getDateTime(3, 2);	//actual/estimated takeoff
						
					} else if(labels[i].equals("Left Gate:")) {
						dateTime = mDeparture.getDateTime(3, 1);	//gate departure
					}
						
					if(dateTime != null) {
						departDataBuilder.append(dateTime.getLocalDateTimeString_Sched());
					}
				}
				
				mAllDepartData = departDataBuilder.toString();
			} else {
				return null;
			}
		}
		
		return mAllDepartData;
	}
	
	/**
	 * Cached after the first successful lookup and retried while the scheduled time is missing.
	 */
	public String getSchedArrive() {
		
		if(mSchedArrive == null && mArrival != null)
		{
			DateTime dateTime = mArrival.getDateTime(1, 1);	//scheduled arrival
			if(dateTime != null)
			{
				mSchedArrive = dateTime.getLocalDateTimeString_Sched();
			}
		}
		
		return mSchedArrive;
	}

	/**
	 * getArriveData can downgrade the label to "Scheduled Arrival:" when no estimate exists, so
	 * the label is only accurate after the data has been resolved.
	 */
	public String getArriveLabel() {
		//call getArriveData, which will fill these
		getArriveData();
		
		return mArriveLabel;
	}

	public String getAllArriveLabels() {
		//call getArriveData, which will fill these
		getArriveData();
		
		return mAllArriveLabels;
	}

	/**
	 * Picks the arrival time by label and caches it. When "Estimated Arrival:" has no time, it
	 * switches to the scheduled label, clears the all-arrive labels and recurses once; the new
	 * label cannot lead back to this branch. If the scheduled time is also missing, the method
	 * returns null and the label stays "Scheduled Arrival:".
	 */
	public String getArriveData() {
		
		if(mArriveData == null && mArrival != null && mArriveLabel != null) {
			if(mArriveLabel.equals("Scheduled Arrival:")) {
				DateTime dateTime = mArrival.getDateTime(1, 1);	//scheduled arrival
				if(dateTime != null) {
					mArriveData = dateTime.getLocalDateTimeString_Sched();
				}
				
			} else if(mArriveLabel.equals("Estimated Arrival:")) {
				DateTime dateTime = mArrival.getDateTime(2, 0);		//estimated/actual arrival
				if(dateTime != null) {
					mArriveData = dateTime.getLocalDateTimeString_Sched();
				} else {
					//estimated data needed but we don't have it, switch to Scheduled Arrival
					mArriveLabel = "Scheduled Arrival:";
					mAllArriveLabels = null;
					getArriveData();
				}
				
			} else if(mArriveLabel.equals("Actual Landing:")) {
				DateTime dateTime = mArrival.getDateTime(3, 2);	//landing
				if(dateTime != null) {
					mArriveData = dateTime.getLocalDateTimeString_Sched();
				}
				
			} else if(mArriveLabel.equals("At Gate:")) {
				DateTime dateTime = mArrival.getDateTime(3, 1);		//gate
				if(dateTime != null) {
					mArriveData = dateTime.getLocalDateTimeString_Sched();
				}
			}
		}
		
		return mArriveData;
	}

	/**
	 * Same line-per-label building as getAllDepartData. "Landing:" and "At Gate:" use the same
	 * lookup here, unlike getArriveData, which separates them. The result is cached once built.
	 */
	public String getAllArriveData() {
		
		if(mAllArriveData == null) {
			
			if(mAllArriveLabels != null && mArrival != null) {
				
				StringBuilder arriveDataBuilder = new StringBuilder();
				String[] labels = mAllArriveLabels.split("\n");
				for(int i = 0; i < labels.length; i++) {
					if(i != 0) {
						arriveDataBuilder.append("\n");
					}
					
					DateTime dateTime = null;
					if(labels[i].equals("Scheduled:")) {
						dateTime = mArrival.getDateTime(1, 1);	//scheduled arrival
						
					} else if(labels[i].equals("Estimated:")) {
						dateTime = mArrival.getDateTime(2, 0);	//actual/estimated arrival
	
					} else if(labels[i].equals("Landing:")) {
						dateTime = mArrival.getDateTime(3, 0);	//landing or at gate
						
					} else if(labels[i].equals("At Gate:")) {
						dateTime = mArrival.getDateTime(3, 0);	//landing or at gate

					} else if(labels[i].equals("Remaining:")) {
						arriveDataBuilder.append(mTimeRemaining);

					} else if(labels[i].equals("Diverted To:")) {
						arriveDataBuilder.append(mAlternateArrival.getAirportCode());
					}
						
					if(dateTime != null) {
						arriveDataBuilder.append(dateTime.getLocalDateTimeString_Sched());
					}
				}
				
				mAllArriveData = arriveDataBuilder.toString();
			}
		}
		
		return mAllArriveData;
	}

	/**
	 * The arrival chain prefers the gate time over landing, the reverse of the departure order in
	 * fillDepartData. It moves on only when a DateTime is null.
	 */
	public String getArriveCompare() {
		
		if(mArriveCompare == null && mArrival != null)
		{
			DateTime dateTime = mArrival.getDateTime(3, 1);	//gate arrival
			if(dateTime == null) {
				dateTime = mArrival.getDateTime(3, 2);	//actual landing
				if(dateTime == null) {
					dateTime = mArrival.getDateTime(2, 0);	//estimated arrival
					if(dateTime == null) {
						dateTime = mArrival.getDateTime(1, 0);	//scheduled arrival
					}
				}
			}
			
			if(dateTime != null && dateTime.getLocalDateTimeString_Compare() != null)
			{
				mArriveCompare = dateTime.getLocalDateTimeString_Compare();
			}
		}
		
		return mArriveCompare;
	}

	/**
	 * Walks the same chain as getArriveCompare, so both pick the same DateTime and differ only in
	 * zone.
	 */
	public String getArriveCompareUtc() {
		
		if(mArriveCompareUtc == null && mArrival != null) {
			DateTime dateTime = mArrival.getDateTime(3, 1);	//gate arrival
			if(dateTime == null) {
				dateTime = mArrival.getDateTime(3, 2);	//actual landing
				if(dateTime == null) {
					dateTime = mArrival.getDateTime(2, 0);	//estimated arrival
					if(dateTime == null) {
						dateTime = mArrival.getDateTime(1, 0);	//scheduled arrival
					}
				}
			}
			
			if(dateTime != null && dateTime.getUtcDateTimeString_Compare() != null)
			{
				mArriveCompareUtc = dateTime.getUtcDateTimeString_Compare();
			}
		}
		
		return mArriveCompareUtc;
	}

	/**
	 * Not cached, and null without an alternate arrival.
	 */
	public String getAlternateArriveCompareUtc() {
		if(mAlternateArrival != null) {
			//prefer actual or estimated arrival times, before scheduled
			DateTime dateTime = mAlternateArrival.getDateTime(3, 1);	//gate arrival
			if(dateTime == null) {
				dateTime = mAlternateArrival.getDateTime(3, 2);	//actual landing
				if(dateTime == null) {
					dateTime = mAlternateArrival.getDateTime(2, 0);	//estimated arrival
					if(dateTime == null) {
						dateTime = mAlternateArrival.getDateTime(1, 0);	//scheduled arrival
					}
				}
			}
			
			if(dateTime != null && dateTime.getUtcDateTimeString_Compare() != null)
			{
				return dateTime.getUtcDateTimeString_Compare();
			}
		}
		
		return null;
	}

	public String getArriveWeather() {
		return mArriveWeather;
	}

	public void setArriveWeather(String arriveWeather) {
		this.mArriveWeather = arriveWeather;
	}

	/**
	 * The divert airport comes from the alternate arrival and the recover airport from the
	 * alternate departure.
	 */
	public String getDivertAirport() {
		if(mAlternateArrival != null) {
			return mAlternateArrival.getAirportCode();
		}
		
		return null;
	}

	public String getRecoverAirport() {
		if(mAlternateDeparture != null) {
			return mAlternateDeparture.getAirportCode();
		}
		
		return null;
	}
	
	public String getAllDivertLabels() {
		return mAllDivertLabels;
	}

	public void setAllDivertLabels(String allDivertLabels) {
		this.mAllDivertLabels = allDivertLabels;
	}

	/**
	 * Null is returned without caching when there is no alternate arrival or no divert labels, so
	 * a later call retries. The lines are built per label as in getAllArriveData.
	 */
	public String getAllDivertData() {
		if(mAllDivertData == null) {

			if(mAlternateArrival != null) {
				StringBuilder divertDataBuilder = new StringBuilder();
				
				if(mAllDivertLabels == null) {
					return null;
				}
				
				String[] labels = mAllDivertLabels.split("\n");
				for(int i = 0; i < labels.length; i++) {
					if(i != 0) {
						divertDataBuilder.append("\n");
					}
					
					DateTime dateTime = null;
					if(labels[i].equals("Scheduled:")) {
						dateTime = mAlternateArrival.getDateTime(1, 1);	//arrival
						
					} else if(labels[i].equals("Estimated:")) {
						dateTime = mAlternateArrival.getDateTime(2, 0);	//actual/estimated arrival
	
					} else if(labels[i].equals("Landing:")) {
						dateTime = mAlternateArrival.getDateTime(3, 0);	//landing or at gate
						
					} else if(labels[i].equals("At Gate:")) {
						dateTime = mAlternateArrival.getDateTime(3, 0);	//landing or at gate
	
					}
						
					if(dateTime != null) {
						divertDataBuilder.append(dateTime.getLocalDateTimeString_Sched());
					}
				}
				
				mAllDivertData = divertDataBuilder.toString();
			} else {
				return null;
			}
		}
		
		return mAllDivertData;
	}

	public String getAllRecoverLabels() {
		return mAllRecoverLabels;
	}

	public void setAllRecoverLabels(String allRecoverLabels) {
		this.mAllRecoverLabels = allRecoverLabels;
	}

	/**
	 * The labels are set by fixupFlightStatus to "Estimated:" or "Takeoff:" and matched against
	 * the alternate departure.
	 */
	public String getAllRecoverData() {
		if(mAllRecoverData == null) {

			if(mAlternateDeparture == null || mAllRecoverLabels == null) {
				return null;
			}

			StringBuilder recoverDataBuilder = new StringBuilder();
				
			String[] labels = mAllRecoverLabels.split("\n");
			for(int i = 0; i < labels.length; i++) {
				if(i != 0) {
					recoverDataBuilder.append("\n");
				}
				
				DateTime dateTime = null;
				if(labels[i].equals("Scheduled:")) {
					dateTime = mAlternateDeparture.getDateTime(1, 1);	//scheduled departure
						
				} else if(labels[i].equals("Estimated:")) {
					dateTime = mAlternateDeparture.getDateTime(2, 1);	//actual/estimated departure

				} else if(labels[i].equals("Takeoff:")) {
					dateTime = mAlternateDeparture.getDateTime(3, 2);	//actual/estimated takeoff
						
				} else if(labels[i].equals("Left Gate:")) {
					dateTime = mAlternateDeparture.getDateTime(3, 1);	//gate departure
				}
						
				if(dateTime != null) {
					recoverDataBuilder.append(dateTime.getLocalDateTimeString_Sched());
				}
			}
				
			mAllRecoverData = recoverDataBuilder.toString();
		}
		
		return mAllRecoverData;
	}

	public EndPoint getDeparture() {
		return mDeparture;
	}

	public void setDeparture(EndPoint departure) {
		this.mDeparture = departure;
	}

	public EndPoint getAlternateDeparture() {
		return mAlternateDeparture;
	}

	public void setAlternateDeparture(EndPoint alternateDeparture) {
		this.mAlternateDeparture = alternateDeparture;
	}

	public EndPoint getArrival() {
		return mArrival;
	}

	public void setArrival(EndPoint arrival) {
		this.mArrival = arrival;
	}

	public EndPoint getAlternateArrival() {
		return mAlternateArrival;
	}

	public void setAlternateArrival(EndPoint alternateArrival) {
		this.mAlternateArrival = alternateArrival;
	}

	public String getAltitude() {
		return mAltitude;
	}

	public void setAltitude(String altitude) {
		// Parses a whole number and adds grouping, so "35000" becomes "35,000 feet" in an English
		// locale. Null or non-integer text throws NumberFormatException.
		int nAltitude = Integer.parseInt(altitude);
		DecimalFormat formatter = new DecimalFormat("###,###");
		this.mAltitude = formatter.format(nAltitude) + " feet";
	}

	public String getSpeed() {
		return mSpeed;
	}

	public void setSpeed(String speed) {
		//knots to miles per hour
		double knots = Integer.parseInt(speed);
		double miles = knots * 1.15077945;
		this.mSpeed = Integer.toString((int) miles) + " mph";
	}

	public String getDuration() {
		return mDuration;
	}

	public void setDuration(String duration) {
		// Reads hours and minutes from the third- and second-to-last fields, so any leading field
		// is ignored: "02:15:00" gives "2 hr 15 min" and "1:02:30:00" gives "2 hr 30 min". Zero
		// for both sets null. Fewer than three fields leaves the previous value in place.
		String[] split = duration.split(":");
		if(split.length >= 3) {
			int hours = Integer.parseInt( split[split.length - 3]);
			int minutes = Integer.parseInt( split[split.length - 2]);
			
			if(hours == 0 && minutes == 0) {
				this.mDuration = null;
			} else {
				this.mDuration = hours + " hr " + minutes + " min";
			}
		}
	}

	public String getMapUrl() {
		return mMapUrl;
	}

	public void setMapUrl(String mapUrl) {
		this.mMapUrl = mapUrl;
	}

	public String getTimeRemaining() {
		return mTimeRemaining;
	}

	public void setTimeRemaining(String timeRemaining) {
		// Unlike setDuration, this counts from the start and keeps zero: "01:05:00" gives "1 hr 5
		// min" and "00:00:00" gives "0 hr 0 min". Null or fewer than three fields leaves the
		// previous value in place.
		if(timeRemaining != null) {
			String[] split = timeRemaining.split(":");
			if(split.length >= 3) {
				int hours = Integer.parseInt( split[0]);
				int minutes = Integer.parseInt( split[1]);
				
				this.mTimeRemaining = hours + " hr " + minutes + " min";
			}
		}
	}

	public String getUpdated() {
		return mUpdated;
	}

	/**
	 * init writes this in DATECOMPAREFORMAT; the setter accepts any string as given.
	 */
	public void setUpdated(String updated) {
		this.mUpdated = updated;
	}

	public String getAircraftTypeCode() {
		return mAircraftTypeCode;
	}

	public void setAircraftTypeCode(String aircraftTypeCode) {
		mAircraftTypeCode = aircraftTypeCode;
	}

	public String getTailNumber() {
		return mTailNumber;
	}

	public void setTailNumber(String tailNumber) {
		mTailNumber = tailNumber;
	}

	public String getRegionalCarrierAirlineCode() {
		return mRegionalCarrierAirlineCode;
	}

	public void setRegionalCarrierAirlineCode(String regionalCarrierAirlineCode) {
		this.mRegionalCarrierAirlineCode = regionalCarrierAirlineCode;
	}

	public String getRegionalCarrierFlightNumber() {
		return mRegionalCarrierFlightNumber;
	}

	public void setRegionalCarrierFlightNumber(String regionalCarrierFlightNumber) {
		this.mRegionalCarrierFlightNumber = regionalCarrierFlightNumber;
	}

	public String getServiceType() {
		return mServiceType;
	}

	public void setServiceType(String serviceType) {
		this.mServiceType = serviceType;
	}

	public String getScheduleInfoPresent() {
		return mScheduleInfoPresent;
	}

	public void setScheduleInfoPresent(String scheduleInfoPresent) {
		this.mScheduleInfoPresent = scheduleInfoPresent;
	}

	public String getSequenceNumber() {
		return mSequenceNumber;
	}

	public void setSequenceNumber(String sequenceNumber) {
		this.mSequenceNumber = sequenceNumber;
	}

	public String getNumberOfLegs() {
		return mNumberOfLegs;
	}

	public void setNumberOfLegs(String numberOfLegs) {
		this.mNumberOfLegs = numberOfLegs;
	}

	public String getDepartSchedStatus() {
		return mDepartSchedStatus;
	}

	public void setDepartSchedStatus(String departSchedStatus) {
		this.mDepartSchedStatus = departSchedStatus;
	}

	public String getArriveSchedStatus() {
		return mArriveSchedStatus;
	}

	public void setArriveSchedStatus(String arriveSchedStatus) {
		this.mArriveSchedStatus = arriveSchedStatus;
	}

	public String getPreviousLegAirlineCode() {
		return mPreviousLegAirlineCode;
	}

	public void setPreviousLegAirlineCode(String previousLegAirlineCode) {
		this.mPreviousLegAirlineCode = previousLegAirlineCode;
	}

	public String getPreviousLegFlightNumber() {
		return mPreviousLegFlightNumber;
	}

	public void setPreviousLegFlightNumber(String previousLegFlightNumber) {
		this.mPreviousLegFlightNumber = previousLegFlightNumber;
	}

	/**
	 * Stores a DateTime but returns its formatted schedule text, or null when it is unset.
	 */
	public String getPreviousLegSchedArrive() {
		if(mPreviousLegSchedArrive == null) {
			return null;
		} else {
			return mPreviousLegSchedArrive.getLocalDateTimeString_Sched();
		}
	}

	public void setPreviousLegSchedArrive(DateTime previousLegSchedArrive) {
		this.mPreviousLegSchedArrive = previousLegSchedArrive;
	}

	/**
	 * Maps display status text, not raw codes, to short codes; both "Call Airline" texts share
	 * "NTI". The double-brace form builds an anonymous HashMap subclass once in the static
	 * initializer, and nothing in this class changes it afterwards.
	 */
	private static final HashMap<String, String> mStatusMapping;
    static
    {
    	mStatusMapping = new HashMap<String, String>(){
	         {
	             put("In Air", "AIR");
	             put("In Air - Diverted", "AIRD");
	             put("In Air - Recovered", "AIRR");
	             put("Cancelled", "CX");
	             put("Delayed", "DEL");
	             put("Expected", "EXP");
	             put("Arrived", "IN");
	             put("Arrived - Diverted", "IND");
	             put("Arrived - Recovered", "INR");
	             put("No Takeoff Info - Call Airline", "NTI");
	             put("No Recent Info - Call Airline", "NTI");
	             put("Landed", "ON");
	             put("Landed - Diverted", "OND");
	             put("Landed - Recovered", "ONR");
	             put("Departed", "OUT");
	             put("Past Flight", "PF");
	             put("Scheduled", "SCH");
	         }
    	};
    }

	/**
	 * Returns null for any text not in the map, including raw codes and the "Delayed - Diverted"
	 * and "Delayed - Recovered" texts built by fixupFlightStatus.
	 */
	public static String getStatusMapping(String status) {
		return mStatusMapping.get(status);
	}
}
