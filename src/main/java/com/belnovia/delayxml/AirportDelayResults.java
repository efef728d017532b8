/*
 * Holds the result of one airport delay parse: an update time, every airport, and two lists that
 * pick out airports whose departures category is major delay or delay. ApdXmlHandler fills it
 * through addAirport and setUpdated as it reads the feed. It moves between Android components as a
 * Parcelable, writing the time and then the three lists in a fixed order that the Parcel
 * constructor reads back in the same order. The lists start null and are created on the first add
 * or when written to a parcel.
 */
package com.belnovia.delayxml;

import android.os.Parcel;
import android.os.Parcelable;

import com.belnovia.common.ThreadSafeSimpleDateFormat;
import com.belnovia.controlxml.ControlXmlElement;

import java.text.ParseException;
import java.util.Date;
import java.util.TimeZone;
import java.util.Vector;

public class AirportDelayResults extends ControlXmlElement implements Parcelable {

    /**
     * Every added airport, in insertion order; the two lists below hold a subset of the same
     * objects.
     */
    private Vector<ApdAirport> mAirports = null;
    private Vector<ApdAirport> mMajorDelayAirports = null;
    private Vector<ApdAirport> mDelayAirports = null;
    /**
     * Stays null until setUpdated parses a value or the object is rebuilt from a parcel;
     * writeToParcel calls getTime on it, so it must be set before writing.
     */
    private Date mUpdated;

    /**
     * Shared by all instances; the pattern has no zone field, so the feed text carries no offset
     * of its own.
     */
    public static ThreadSafeSimpleDateFormat APDDATECOMPAREFORMAT = new ThreadSafeSimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

    public AirportDelayResults() {
        mAirports = null;
        mMajorDelayAirports = null;
        mDelayAirports = null;
    }

    public AirportDelayResults(Parcel in) {
        // The read order must match writeToParcel: time first, then all airports, then major-delay
        // airports, then delay airports. A parcel always yields three non-null vectors, with empty
        // ones where the writer had none.
        mUpdated = new Date(in.readLong());
        Vector<ApdAirport> airports = readAirports(in);
        mAirports = airports;
        Vector<ApdAirport> delayairports = readAirports(in);
        mMajorDelayAirports = delayairports;
        Vector<ApdAirport> delayairports2 = readAirports(in);
        mDelayAirports = delayairports2;
    }

    // Reads back an array written by writeParcelableArray in writeToParcel.
    private static Vector<ApdAirport> readAirports(Parcel in) {
        Vector<ApdAirport> airports = new Vector<ApdAirport>();
        Parcelable[] parcelables = in.readParcelableArray(ApdAirport.class.getClassLoader());
        if (parcelables != null) {
            for (Parcelable p : parcelables) {
                airports.add((ApdAirport) p);
            }
        }
        return airports;
    }

    /**
     * Every airport goes into mAirports. It also goes into one filtered list when its departures
     * category matches, ignoring case. Arrivals and the airport's own category are not consulted.
     * An airport lacking a departures statistic or category goes into mAirports only.
     */
    public void addAirport(ApdAirport airport) {
        if (mAirports == null) {
            mAirports = new Vector<ApdAirport>();
        }
        mAirports.add(airport);
        String category = (airport.getDeparturesStatistics() == null) ? null
                : airport.getDeparturesStatistics().getCategory();
        if ("MajorDelay".equalsIgnoreCase(category)) {
            if (mMajorDelayAirports == null) {
                mMajorDelayAirports = new Vector<ApdAirport>();
            }
            mMajorDelayAirports.add(airport);
        }
        if ("Delay".equalsIgnoreCase(category)) {
            if (mDelayAirports == null) {
                mDelayAirports = new Vector<ApdAirport>();
            }
            mDelayAirports.add(airport);
        }
    }

    public Vector<ApdAirport> getAirports() {
        return (mAirports);
    }

    public ApdAirport getAirport(int index) {
        // An out-of-range index yields null rather than an exception, so index 0 on an empty list
        // gives null.
        if ((index >= 0) && (index < mAirports.size())) {
            return (mAirports.elementAt(index));
        }
        return (null);
    }

    public void setUpdated(String updated) {
        try {
            // If parsing fails, the stack trace is printed and mUpdated keeps its earlier value,
            // which may be null.
            mUpdated = APDDATECOMPAREFORMAT.parse(updated);

            // Calculate the local time zone offset...
            long timeZoneOffset = TimeZone.getDefault().getOffset(mUpdated.getTime());
            // Shifts the parsed instant by the default zone's offset at that instant, including
            // daylight saving; with an offset of minus five hours, getOffset returns -18000000 and
            // that many milliseconds are added.
            mUpdated.setTime(mUpdated.getTime() + timeZoneOffset);
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    public Date getUpdated() {
        return (mUpdated);
    }

    public Vector<ApdAirport> getMajorDelayAirports() {
        return (mMajorDelayAirports);
    }

    public Vector<ApdAirport> getDelayAirports() {
        return (mDelayAirports);
    }

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeLong(mUpdated.getTime());

		// Null lists become empty vectors here so that three arrays are always written, keeping
		// the layout fixed for the Parcel constructor; this also changes the object's own fields.
		if (mAirports == null) {
			mAirports = new Vector<ApdAirport>();
		}
		Parcelable[] parcelableair = new Parcelable[mAirports.size()];
		for (int j = 0; j < mAirports.size(); j++) {
			parcelableair[j] = (Parcelable) mAirports.get(j);
		}
		out.writeParcelableArray(parcelableair, flags);

		// Each list writes its airports in full, so after a round trip the filtered lists hold
		// separate copies rather than the same objects as mAirports.
		if (mMajorDelayAirports == null) {
			mMajorDelayAirports = new Vector<ApdAirport>();
		}
		parcelableair = new Parcelable[mMajorDelayAirports.size()];
		for (int j = 0; j < mMajorDelayAirports.size(); j++) {
			parcelableair[j] = (Parcelable) mMajorDelayAirports.get(j);
		}
		out.writeParcelableArray(parcelableair, flags);

		if (mDelayAirports == null) {
			mDelayAirports = new Vector<ApdAirport>();
		}
		parcelableair = new Parcelable[mDelayAirports.size()];
		for (int j = 0; j < mDelayAirports.size(); j++) {
			parcelableair[j] = (Parcelable) mDelayAirports.get(j);
		}
		out.writeParcelableArray(parcelableair, flags);
	}

    public int describeContents() {
        return 0;
    }

    /* Parcelable interface must also have a static field called CREATOR,
     * which is an object implementing the Parcelable.Creator interface.
     * Used to un-marshal or de-serialize object from Parcel.
     */
    public static final Parcelable.Creator<AirportDelayResults> CREATOR =
        new Parcelable.Creator<AirportDelayResults>() {
            public AirportDelayResults createFromParcel(Parcel in) {
                return new AirportDelayResults(in);
            }

            public AirportDelayResults[] newArray(int size) {
                return new AirportDelayResults[size];
            }
        };
}
