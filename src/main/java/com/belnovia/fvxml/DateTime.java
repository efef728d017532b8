/*
 * Holds one flight time parsed from an XML element in both local and UTC forms, and formats it for
 * display and comparison. The Node constructor walks the element's children. It routes the Date
 * and Time nodes to the string setters and every other child name to setType(String). Date and
 * time text, and their utc attributes, are stored separately and parsed into numeric fields only
 * once both halves of a pair are present. Parsed fields follow Calendar conventions, so months run
 * 0 to 11, and three formatting methods turn those fields back into strings.
 */
package com.belnovia.fvxml;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.w3c.dom.Node;

public class DateTime extends FvXmlElement{
	// time type
	public static final int		TIMETYPE_ANY		= 0;
	public static final int		TIMETYPE_GATE		= 1;
	public static final int		TIMETYPE_RUNWAY		= 2;

	// real time types
	public static final int		TYPE_SCHEDULED		= 1;
	public static final int		TYPE_ESTIMATED		= 2;
	public static final int		TYPE_ACTUAL			= 3;
	// type
	private int					mType;

	/**
	 * Stays TIMETYPE_ANY (0) unless a GateTime or RunwayTime child or setTimeType changes it.
	 */
	private int 				mTimeType;

	// Local
	private int 				mLocalYear;
	/**
	 * Months are 0-based as Calendar.MONTH returns them; all six fields stay 0 until a parse
	 * succeeds, and the UTC set below works the same way.
	 */
	private int 				mLocalMonth;
	private int 				mLocalDay;
	private int 				mLocalHour;
	private int 				mLocalMinute;
	private int 				mLocalSecond;

	// UTC
	private int 				mUtcYear;
	private int 				mUtcMonth;
	private int 				mUtcDay;
	private int 				mUtcHour;
	private int 				mUtcMinute;
	private int 				mUtcSecond;

	/**
	 * Raw date and time halves as passed to the setters; the combined string holds the last value
	 * that parsed successfully, in whichever format was used.
	 */
	private String		mLocalDateString		= null;
	private String		mLocalTimeString		= null;
	private String 		mLocalDateTimeString 	= null;

	private String		mUtcDateString		= null;
	private String		mUtcTimeString		= null;
	private String 		mUtcDateTimeString 	= null;

	public DateTime() {
		super();
	}

	public DateTime(Node rootNode) {
		super();
		
		// A null node leaves an object with every field at its default.
		if (rootNode == null)
			return;

		// Any exception, such as a missing Date or Time child, ends parsing silently and keeps
		// whatever the setters had already stored.
		try {
			Node curNode = null;
			Node endNode = null;

			Node dateNode = null;
			Node timeNode = null;

			curNode = rootNode.getFirstChild();
			endNode = rootNode.getLastChild();

			while (curNode != null) 
			{
				// Children other than Date and Time, including whitespace text nodes, go to
				// setType, which ignores names it does not know.
				String curNodeName = curNode.getNodeName();
				if (curNodeName.equals("Date"))
					dateNode = curNode;
				else if (curNodeName.equals("Time"))
					timeNode = curNode;
				else 
					setType(curNodeName);

				if (curNode == endNode)
					curNode = null;
				else
					curNode = curNode.getNextSibling();
			}

			// Date is set before Time, so this first call only stores the date and skips parsing
			// because the time is still null; the time setter below then parses the pair.
			Node localDateNode = getChild(dateNode, "#text");
			String localDateString = localDateNode.getNodeValue();
			setLocalDateString(localDateString);

			Node localTimeNode = getChild(timeNode, "#text");
			String localTimeString = localTimeNode.getNodeValue();
			setLocalTimeString(localTimeString);

			// The utc attributes are optional; when one is absent null is stored and that UTC pair
			// is never parsed.
			Node utcDateNode = dateNode.getAttributes().getNamedItem("utc");
			String utcDateString = null;
			if ((utcDateNode != null) && (utcDateNode.getNodeType() == Node.ATTRIBUTE_NODE))
				utcDateString = utcDateNode.getNodeValue();

			Node utcTimeNode = timeNode.getAttributes().getNamedItem("utc");
			String utcTimeString = null;
			if ((utcTimeNode != null) && (utcTimeNode.getNodeType() == Node.ATTRIBUTE_NODE))
				utcTimeString = utcTimeNode.getNodeValue();

			setUtcDateString(utcDateString);
			setUtcTimeString(utcTimeString);	
		} catch (Exception e) {}
	}

	public int getType() {
		return mType;
	}

	/**
	 * Scheduled, Estimated and Actual set mType, while GateTime and RunwayTime set mTimeType, so
	 * one element can carry both kinds; unknown names change nothing.
	 */
	public void setType(String typeString) {
		if (typeString.equals("Scheduled"))
			mType = TYPE_SCHEDULED;
		else if (typeString.equals("Estimated"))
			mType = TYPE_ESTIMATED;
		else if (typeString.equals("Actual"))
			mType = TYPE_ACTUAL;
		else if (typeString.equals("GateTime"))
			mTimeType = TIMETYPE_GATE;
		else if (typeString.equals("RunwayTime"))
			mTimeType = TIMETYPE_RUNWAY;
	}

	public void setType(int typeEnum) {
		mType = typeEnum;
	}

	public int getTimeType() {
		return mTimeType;
	}

	public void setTimeType(int timeType) {
		mTimeType = timeType;
	}

	/**
	 * Parses the string and copies its Calendar fields into the local or UTC set. The slash form
	 * has no seconds, so seconds become 0. Parser and Calendar both use the default time zone, so
	 * the fields match the text: "14:05" gives hour 14, minute 5. A parse failure or a null string
	 * is caught and printed, and it leaves the earlier fields untouched.
	 */
	private void setDateTime(String dateTimeString, boolean isLocal, boolean useSlashFormat) {
		Log.d("DateTime", "dateTimeString = " + dateTimeString);
		try {
			SimpleDateFormat sdf;
			if (useSlashFormat)
				sdf = new SimpleDateFormat("M/d/yyyy H:mm");
			else
				sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			Date date = sdf.parse(dateTimeString);
			if (date != null)
			{
				Calendar cal = Calendar.getInstance();
				cal.setTime(date);
				if (isLocal) 
				{
					mLocalDateTimeString = dateTimeString;					
					mLocalYear = cal.get(Calendar.YEAR);
					mLocalMonth = cal.get(Calendar.MONTH);
					mLocalDay = cal.get(Calendar.DAY_OF_MONTH);
					mLocalHour = cal.get(Calendar.HOUR_OF_DAY);
					mLocalMinute = cal.get(Calendar.MINUTE);
					mLocalSecond = cal.get(Calendar.SECOND);
				} 
				else 
				{
					mUtcDateTimeString = dateTimeString;					
					mUtcYear = cal.get(Calendar.YEAR);
					mUtcMonth = cal.get(Calendar.MONTH);		
					mUtcDay = cal.get(Calendar.DAY_OF_MONTH);
					mUtcHour = cal.get(Calendar.HOUR_OF_DAY);
					mUtcMinute = cal.get(Calendar.MINUTE);
					mUtcSecond = cal.get(Calendar.SECOND);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
	}

	/**
	 * Parses only when both halves are known, joining them with a space into the yyyy-MM-dd
	 * HH:mm:ss form.
	 */
	private void setDateTime(String dateString, String timeString, boolean isLocal) {
		// Return if either of the strings is not yet initialized.
		if ((dateString == null) || (timeString == null))
			return;

		// Set the date-time string in the appropriate format to be parsed.
		String dateTimeString = dateString + " " + timeString;
		setDateTime(dateTimeString, isLocal, false);
	}

	/**
	 * Uses the slash form M/d/yyyy H:mm and leaves the separate date and time strings alone. A
	 * later date or time setter therefore reparses those strings and overwrites these fields.
	 */
	public void setLocalDateTimeString(String localDateTimeString)
	{
		setDateTime(localDateTimeString, true, true);
	}

	public void setUtcDateTimeString(String utcDateTimeString)
	{
		setDateTime(utcDateTimeString, false, true);
	}

	public String getLocalDateString() {
		return mLocalDateString;
	}

	/**
	 * The deprecated Date constructor takes the year minus 1900 and a 0-based month, matching what
	 * Calendar returned when the fields were parsed.
	 */
	public Date getLocalDate() {
		return new Date(mLocalYear - 1900, mLocalMonth, mLocalDay, mLocalHour, mLocalMinute, mLocalSecond);
	}

	/**
	 * Parses only if the local time string is already set; otherwise it just stores the date and
	 * waits for setLocalTimeString.
	 */
	public void setLocalDateString(String localDateString) {
		mLocalDateString = localDateString;
		setDateTime(localDateString, mLocalTimeString, true);
	}

	public String getUtcDateString() {
		return mUtcDateString;
	}

	public void setUtcDateString(String utcDateString) {
		mUtcDateString = utcDateString;
		setDateTime(utcDateString, mUtcTimeString, false);
	}

	public String getLocalTimeString() {
		return mLocalTimeString;
	}

	public String getLocalDateTimeString() {
		return mLocalDateTimeString;
	}

	public String getLocalDateTimeString_Compare() {
		return getDateTimeString_Compare(mLocalYear, mLocalMonth, mLocalDay, mLocalHour, mLocalMinute, mLocalSecond);
	}

	public String getLocalDateTimeString_Sched() {
		return getDateTimeString_Sched(mLocalYear, mLocalMonth, mLocalDay, mLocalHour, mLocalMinute, mLocalSecond);
	}

	public String getLocalDateTimeString_SchedFull() {
		return getDateTimeString_SchedFull(mLocalYear, mLocalMonth, mLocalDay, mLocalHour, mLocalMinute, mLocalSecond);
	}

	public void setLocalTimeString(String localTimeString) {
		mLocalTimeString = localTimeString;
		setDateTime(mLocalDateString, localTimeString, true);
	}

	public String getUtcTimeString() {
		return mUtcTimeString;
	}

	public void setUtcTimeString(String utcTimeString) {
		mUtcTimeString = utcTimeString;
		setDateTime(mUtcDateString, utcTimeString, false);
	}

	public String getUtcDateTimeString() {
		return mUtcDateTimeString;
	}
	
	public Date getUtcDate() {
		return new Date(mUtcYear - 1900, mUtcMonth, mUtcDay, mUtcHour, mUtcMinute, mUtcSecond);
	}

	public String getUtcDateTimeString_Compare() {
		return getDateTimeString_Compare(mUtcYear, mUtcMonth, mUtcDay, mUtcHour, mUtcMinute, mUtcSecond);
	}

	/**
	 * Builds a 12-hour label: hour 0, minute 5, month 2, day 9 gives "12:05 AM, Mar 9". Hour 12
	 * keeps "12" with PM and hour 13 becomes "1" PM. A month outside 0 to 11 adds no name, leaving
	 * the day right after the comma.
	 */
	public String getDateTimeString_Sched(int year, int month, int day, int hour, int min, int sec) {
		StringBuilder sb = new StringBuilder();
		if (hour == 0)
			sb.append("12");
		else if (hour > 12)
			sb.append(hour - 12);
		else 
			sb.append(hour);
		sb.append(":");
		if (min < 10)
			sb.append("0");
		sb.append(min);
		sb.append(" ");

		if (hour < 12)
			sb.append("AM");
		else
			sb.append("PM");

		sb.append(", ");
		switch (month) {
		case 0: sb.append("Jan "); break;
		case 1: sb.append("Feb "); break;
		case 2: sb.append("Mar "); break;
		case 3: sb.append("Apr "); break;
		case 4: sb.append("May "); break;
		case 5: sb.append("Jun "); break;
		case 6: sb.append("Jul "); break;
		case 7: sb.append("Aug "); break;
		case 8: sb.append("Sep "); break;
		case 9: sb.append("Oct "); break;
		case 10: sb.append("Nov "); break;
		case 11: sb.append("Dec "); break;
		}
		sb.append(day);

		return sb.toString();
	}

	public String getDateTimeString_SchedFull(int year, int month, int day, int hour, int min, int sec) {
		// Years below 200 are read as years since 1900 and get 1900 added, and months shift from
		// 0-based to 1-based. The result is yyyyMMdd:HHmm, so month 4, day 7, hour 9, minute 5
		// give a string ending "0507:0905".
		int full_year = (year < 200) ? year + 1900 : year;
		int full_month = month + 1;

		StringBuilder sb = new StringBuilder();
		sb.append(full_year);
		if (full_month < 10)
			sb.append("0");
		sb.append(full_month);
		if (day < 10)
			sb.append("0");
		sb.append(day);
		sb.append(":");

		if (hour < 10)
			sb.append("0");
		sb.append(hour);
		if (min < 10)
			sb.append("0");
		sb.append(min);

		return sb.toString();
	}

	/**
	 * Zero-pads every field into yyyy-MM-dd HH:mm:ss, the pattern the non-slash parser reads. For
	 * four-digit years, string order then follows time order.
	 */
	public String getDateTimeString_Compare(int year, int month, int day, int hour, int min, int sec) {
		int full_year = (year < 200) ? year + 1900 : year;
		int full_month = month + 1;

		StringBuilder sb = new StringBuilder();
		sb.append(full_year);
		sb.append("-");
		if (full_month < 10)
			sb.append("0");
		sb.append(full_month);
		sb.append("-");
		if (day < 10)
			sb.append("0");
		sb.append(day);
		sb.append(" ");

		if (hour < 10)
			sb.append("0");
		sb.append(hour);
		sb.append(":");
		if (min < 10)
			sb.append("0");
		sb.append(min);
		sb.append(":");
		if (sec < 10)
			sb.append("0");
		sb.append(sec);

		return sb.toString();
	}

}
