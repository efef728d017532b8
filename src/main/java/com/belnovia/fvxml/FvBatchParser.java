/*
 * Reads a tab-separated flight batch from a stream line by line and turns each data row into a
 * Flight, collecting all of them in one FlightResults. Lines starting with "#" are skipped. The
 * first other line is read as a header that maps each column position to a Field, and every later
 * line is decoded through that mapping. When a Handler is given, it receives a progress message
 * after each row. Callers run parse() and then read getSuccess() and getFlightResults().
 */
package com.belnovia.fvxml;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;

public class FvBatchParser {
	
	/**
	 * Reader over the input stream; parse() reads it from its current position and never closes
	 * it.
	 */
	BufferedReader mBuffer = null;
	/**
	 * Optional progress receiver; null turns off the per-row messages.
	 */
	Handler mHandler = null;
	/**
	 * Stays false unless parse() reaches end of input or a blank line without a read exception.
	 */
	boolean mSuccess = false;
	/**
	 * Created on the first data row, so it is still null after parsing a stream with no data rows.
	 */
	FlightResults mFlightResults = null;
	/**
	 * One constant per recognised header column name; only some have a case in the row switch, and
	 * the others are matched but their values dropped.
	 */
	private enum Field
	{
		FlightId,
		ProcessingTimeUtc,
		AirlineCode,
		FlightNumber,
		SchedDepAirportCode,
		SchedArrAirportCode,
		SchedDepartureUtc,
		SchedArrivalUtc,
		SchedDepartureLocal,
		SchedArrivalLocal,
		Status,
		ScheduleStatus,
		DiversionStatus,
		RecoveryExists,
		OpAirlineCode,
		OpFlightNumber,
		AltDepAirportCode,
		AltArrAirportCode,
		LatestDepartureLocal,
		LatestDepartureUtc,
		LatestDepartureType,
		LatestDepartureAccuracy,
		LatestDepartureSource,
		LatestArrivalLocal,
		LatestArrivalUtc,
		LatestArrivalType,
		LatestArrivalAccuracy,
		LatestArrivalSource,
		DepTerminal,
		DepGate,
		ArrTerminal,
		ArrGate,
		Baggage,
		SvcType,
		AircraftType,
		OptionalEquipment,
		WeightClass,
		Unscheduled,
		SeqNumber,
		DepAirportCountryId,
		ArrAirportCountryId,
		Altitude,
		Speed,
		Heading,
		Latitude,
		Longitude,
		RemainingTime,
		TailNumber,
		RegAirlineCode,
		RegFlightNumber,
		DepScheduleStatus,
		ArrScheduleStatus,
		NumLegs,
		OriginationDateLocal,
		OriginationDateUtc,
		DomIntDep,
		DomIntArr,
		PrevFltAirlineCode,
		PrevFltNumber,
		PrevFltSchedArrLocal,
		PrevFltSchedArrUtc
	}
	/**
	 * Field for each column index, built from the header line; null entries mark header names
	 * missing from mFieldLookup. It stays null until the header is read, which is how parse()
	 * tells the header from data rows.
	 */
	private Field mColumnFields[] = null;
	/**
	 * Maps exact, case-sensitive header text to its Field; each key is spelled the same as its
	 * enum constant.
	 */
	HashMap<String,Field> mFieldLookup = new HashMap<String,Field>() {
		private static final long serialVersionUID = 4878505916465422758L;

		{
            put("FlightId",Field.FlightId);
            put("ProcessingTimeUtc",Field.ProcessingTimeUtc);
            put("AirlineCode",Field.AirlineCode);
            put("FlightNumber",Field.FlightNumber);
            put("SchedDepAirportCode",Field.SchedDepAirportCode);
            put("SchedArrAirportCode",Field.SchedArrAirportCode);
            put("SchedDepartureUtc",Field.SchedDepartureUtc);
            put("SchedArrivalUtc",Field.SchedArrivalUtc);
            put("SchedDepartureLocal",Field.SchedDepartureLocal);
            put("SchedArrivalLocal",Field.SchedArrivalLocal);
            put("Status",Field.Status);
            put("ScheduleStatus",Field.ScheduleStatus);
            put("DiversionStatus",Field.DiversionStatus);
            put("RecoveryExists",Field.RecoveryExists);
            put("OpAirlineCode",Field.OpAirlineCode);
            put("OpFlightNumber",Field.OpFlightNumber);
            put("AltDepAirportCode",Field.AltDepAirportCode);
            put("AltArrAirportCode",Field.AltArrAirportCode);
            put("LatestDepartureLocal",Field.LatestDepartureLocal);
            put("LatestDepartureUtc",Field.LatestDepartureUtc);
            put("LatestDepartureType",Field.LatestDepartureType);
            put("LatestDepartureAccuracy",Field.LatestDepartureAccuracy);
            put("LatestDepartureSource",Field.LatestDepartureSource);
            put("LatestArrivalLocal",Field.LatestArrivalLocal);
            put("LatestArrivalUtc",Field.LatestArrivalUtc);
            put("LatestArrivalType",Field.LatestArrivalType);
            put("LatestArrivalAccuracy",Field.LatestArrivalAccuracy);
            put("LatestArrivalSource",Field.LatestArrivalSource);
            put("DepTerminal",Field.DepTerminal);
            put("DepGate",Field.DepGate);
            put("ArrTerminal",Field.ArrTerminal);
            put("ArrGate",Field.ArrGate);
            put("Baggage",Field.Baggage);
            put("SvcType",Field.SvcType);
            put("AircraftType",Field.AircraftType);
            put("OptionalEquipment",Field.OptionalEquipment);
            put("WeightClass",Field.WeightClass);
            put("Unscheduled",Field.Unscheduled);
            put("SeqNumber",Field.SeqNumber);
            put("DepAirportCountryId",Field.DepAirportCountryId);
            put("ArrAirportCountryId",Field.ArrAirportCountryId);
            put("Altitude",Field.Altitude);
            put("Speed",Field.Speed);
            put("Heading",Field.Heading);
            put("Latitude",Field.Latitude);
            put("Longitude",Field.Longitude);
            put("RemainingTime",Field.RemainingTime);
            put("TailNumber",Field.TailNumber);
            put("RegAirlineCode",Field.RegAirlineCode);
            put("RegFlightNumber",Field.RegFlightNumber);
            put("DepScheduleStatus",Field.DepScheduleStatus);
            put("ArrScheduleStatus",Field.ArrScheduleStatus);
            put("NumLegs",Field.NumLegs);
            put("OriginationDateLocal",Field.OriginationDateLocal);
            put("OriginationDateUtc",Field.OriginationDateUtc);
            put("DomIntDep",Field.DomIntDep);
            put("DomIntArr",Field.DomIntArr);
            put("PrevFltAirlineCode",Field.PrevFltAirlineCode);
            put("PrevFltNumber",Field.PrevFltNumber);
            put("PrevFltSchedArrLocal",Field.PrevFltSchedArrLocal);
            put("PrevFltSchedArrUtc",Field.PrevFltSchedArrUtc);
		}
	};
	
	/**
	 * Wraps the stream in a reader using the platform default charset; nothing is read until
	 * parse() runs.
	 */
	public FvBatchParser(InputStream inputStream, Handler handler) {
		mBuffer = new BufferedReader(new InputStreamReader(inputStream));
		mHandler = handler;
	}

	/**
	 * Reads lines until end of stream or the first empty line, so anything after a blank line is
	 * never parsed. An exception from readLine prints a stack trace and returns with mSuccess
	 * still false; rows already added stay in mFlightResults.
	 */
	public void parse() {
		String thisLine = null;
		try {
			thisLine = mBuffer.readLine();
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
		while (thisLine != null && !thisLine.equals(""))
		{
			if (thisLine.startsWith("#"))
			{
				// skip over comment lines
				try {
					thisLine = mBuffer.readLine();
				} catch (Exception e) {
					e.printStackTrace();
					return;
				}
				continue;
			}
			String values[] = null;
			if (mColumnFields == null)
			{
				// first non-comment line is the column header
				values = thisLine.split("\t");
				// The header fixes the column count: "AirlineCode\tFlightNumber\tFoo" gives
				// [AirlineCode, FlightNumber, null].
				mColumnFields = new Field[values.length];
				for (int i = 0; i < values.length; i++)
				{
					mColumnFields[i] = mFieldLookup.get(values[i]);
				}
			}
			else
			{
				// String.split drops trailing empty strings, so a row whose last cells are blank
				// yields fewer values than header columns, and those columns are simply not
				// visited.
				values = thisLine.split("\t");
				Flight flight = new Flight();
				EndPoint departure = new EndPoint();
				DateTime schedDepartureTime = new DateTime();
				// Scheduled times always get type 1 and time type 1 and are always added to the
				// endpoints, even when the row has no scheduled-time columns.
				schedDepartureTime.setType(1);
				schedDepartureTime.setTimeType(1);
				DateTime schedArrivalTime = new DateTime();
				schedArrivalTime.setType(1);
				schedArrivalTime.setTimeType(1);
				EndPoint arrival = new EndPoint();
				// These optional parts start as null and are created only when a non-empty
				// matching column appears, so absent columns leave them off the flight.
				DateTime latestArrivalTime = null;
				String flightNumber = "";
				String airlineCode= "";
				DateTime prevArrivalTime = null;
				DateTime latestDepartureTime = null;
				EndPoint alternateDeparture = null;
				EndPoint alternateArrival = null;
				for (int i = 0; i < values.length; i++)
				{
					Field field = mColumnFields[i];
					// Empty cells and unrecognised columns are skipped, so they never overwrite a
					// value set from another column.
					if (values[i].equals("") || field == null)
						continue;
					switch (field)
					{
					case AirlineCode:
						// airlineCode and flightNumber are kept locally only for the diversion log
						// line, which includes them only if their columns come before
						// DiversionStatus.
						airlineCode = values[i];
						flight.setAirlineCode(values[i]);
						break;
					case FlightNumber:
						flightNumber = values[i];
						flight.setFlightNumber(values[i]);
						break;
					case SchedDepAirportCode:
						departure.setAirportCode(values[i]);
						break;
					case SchedArrAirportCode:
						arrival.setAirportCode(values[i]);
						break;
					case SchedDepartureUtc:
						schedDepartureTime.setUtcDateTimeString(values[i]);
						break;
					case SchedArrivalUtc:
						schedArrivalTime.setUtcDateTimeString(values[i]);
						break;
					case SchedDepartureLocal:
						schedDepartureTime.setLocalDateTimeString(values[i]);
						break;
					case SchedArrivalLocal:
						schedArrivalTime.setLocalDateTimeString(values[i]);
						break;
					// Status, ScheduleStatus and DiversionStatus all write the same flight status,
					// so the non-empty one furthest right in the header wins.
					case Status:
						flight.setFlightStatus(values[i]);
						break;
					case ScheduleStatus:
						flight.setFlightStatus(values[i]);
						break;
					case DiversionStatus:
						Log.d("fidsdebug", "diversion status for " + airlineCode + flightNumber + "=" + values[i]);
						flight.setFlightStatus(values[i]);
						break;
					case OpAirlineCode:
						flight.setCodeShareAirline(values[i]);
						break;
					case OpFlightNumber:
						flight.setCodeShareFlightNumber(values[i]);
						break;
					// Created lazily so an alternate endpoint is attached only when the row names
					// an alternate airport.
					case AltDepAirportCode:
						if (alternateDeparture == null)
							alternateDeparture = new EndPoint();
						alternateDeparture.setAirportCode(values[i]);
						break;
					case AltArrAirportCode:
						if (alternateArrival == null)
							alternateArrival = new EndPoint();
						alternateArrival.setAirportCode(values[i]);
						break;
					// The local, UTC and type columns share one DateTime, created by whichever of
					// them comes first in the row.
					case LatestDepartureLocal:
						if (latestDepartureTime == null)
							latestDepartureTime = new DateTime();
						latestDepartureTime.setLocalDateTimeString(values[i]);
						break;
					case LatestDepartureUtc:
						if (latestDepartureTime == null)
							latestDepartureTime = new DateTime();
						latestDepartureTime.setUtcDateTimeString(values[i]);
						break;
					case LatestDepartureType:
						if (latestDepartureTime == null)
							latestDepartureTime = new DateTime();
						latestDepartureTime.setType(values[i]);
						break;
					case LatestDepartureAccuracy:
						if (latestDepartureTime == null)
							latestDepartureTime = new DateTime();
						latestDepartureTime.setType(values[i]);
						break;
					case LatestArrivalLocal:
						if (latestArrivalTime == null)
							latestArrivalTime = new DateTime();
						latestArrivalTime.setLocalDateTimeString(values[i]);
						break;
					case LatestArrivalUtc:
						if (latestArrivalTime == null)
							latestArrivalTime = new DateTime();
						latestArrivalTime.setUtcDateTimeString(values[i]);
						break;
					case LatestArrivalType:
						if (latestArrivalTime == null)
							latestArrivalTime = new DateTime();
						latestArrivalTime.setType(values[i]);
						break;
					case LatestArrivalAccuracy:
						if (latestArrivalTime == null)
							latestArrivalTime = new DateTime();
						latestArrivalTime.setType(values[i]);
						break;
					case DepTerminal:
						departure.setTerminal(values[i]);
						break;
					case DepGate:
						departure.setGate(values[i]);
						break;
					case ArrTerminal:
						arrival.setTerminal(values[i]);
						break;
					case ArrGate:
						arrival.setGate(values[i]);
						break;
					case Baggage:
						arrival.setBaggage(values[i]);
						break;
					case Altitude:
						flight.setAltitude(values[i]);
						break;
					case Speed:
						flight.setSpeed(values[i]);
						break;
					case RemainingTime:
						flight.setTimeRemaining(values[i]);
						break;
					case TailNumber:
						flight.setTailNumber(values[i]);
						break;
					case RegAirlineCode:
						flight.setRegionalCarrierAirlineCode(values[i]);
						break;
					case RegFlightNumber:
						flight.setRegionalCarrierFlightNumber(values[i]);
						break;
					case DepScheduleStatus:
						flight.setDepartSchedStatus(values[i]);
						break;
					case ArrScheduleStatus:
						flight.setArriveSchedStatus(values[i]);
						break;
					case NumLegs:
						flight.setNumberOfLegs(values[i]);
						break;
					case PrevFltAirlineCode:
						flight.setPreviousLegAirlineCode(values[i]);
						break;
					case PrevFltNumber:
						flight.setPreviousLegFlightNumber(values[i]);
						break;
					case PrevFltSchedArrLocal:
						if (prevArrivalTime == null)
							prevArrivalTime = new DateTime();
						prevArrivalTime.setLocalDateTimeString(values[i]);
						break;
					case PrevFltSchedArrUtc:
						if (prevArrivalTime == null)
							prevArrivalTime = new DateTime();
						prevArrivalTime.setUtcDateTimeString(values[i]);
						break;
					// Recognised columns without a case here, such as FlightId or Latitude, are
					// dropped.
					default:
					}
				}
				// The scheduled time is added before the latest time, so each endpoint lists them
				// in that order.
				departure.addDateTime(schedDepartureTime);
				arrival.addDateTime(schedArrivalTime);
				if (latestDepartureTime != null)
					departure.addDateTime(latestDepartureTime);
				if (latestArrivalTime != null)
					arrival.addDateTime(latestArrivalTime);
				flight.setDeparture(departure);
				flight.setArrival(arrival);
				if (alternateDeparture != null)
					flight.setAlternateDeparture(alternateDeparture);
				if (alternateArrival != null)
					flight.setAlternateArrival(alternateArrival);
				// The previous-leg arrival gets the same type settings as scheduled times, applied
				// after all its columns are read.
				if (prevArrivalTime != null)
				{
					prevArrivalTime.setType(1);
					prevArrivalTime.setTimeType(1);
					flight.setPreviousLegSchedArrive(prevArrivalTime);
				}
				// Called only after every setter has run and both endpoints are attached.
				flight.fixupFlightStatus();
				if (mFlightResults == null)
					mFlightResults = new FlightResults();
				mFlightResults.addFlight(flight);
				if (mHandler != null)
				{
					StringBuilder statusMsg = new StringBuilder();
					statusMsg.append("Processed ");
					statusMsg.append(mFlightResults.getNumFlights());
					statusMsg.append(" flight");
					// Pluralises the count: 1 gives "Processed 1 flight", 3 gives "Processed 3
					// flights".
					if (mFlightResults.getNumFlights() != 1)
						statusMsg.append("s");
					Message msg = new Message();
					// what 1 marks a progress update carrying its text in obj; a new Message is
					// sent for every data row.
					msg.what = 1;
					msg.obj = statusMsg.toString();
					mHandler.sendMessage(msg);
				}
			}
			// Advances past header and data rows alike; comment lines advance inside their own
			// branch before continue.
			try {
				thisLine = mBuffer.readLine();
			} catch (Exception e) {
				e.printStackTrace();
				return;
			}
		}
		// Set when the loop ends without a read error.
		mSuccess = true;
	}
	
	/**
	 * False before parse() runs, and true only after it reached the end without a read exception.
	 */
	public boolean getSuccess() {
		return mSuccess;
	}
	
	/**
	 * Null if no data row was parsed; otherwise holds every row parsed before parse() returned,
	 * including rows read before a read error.
	 */
	public FlightResults getFlightResults() {
		return mFlightResults;
	}
}
