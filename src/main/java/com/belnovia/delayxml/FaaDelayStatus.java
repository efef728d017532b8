/*
 * Groups a national status with a list of airport statuses. Callers set the national status and
 * add airports one at a time; the whole tree is flattened as a Parcelable, with the status first
 * and then the airports as one array.
 */
package com.belnovia.delayxml;

import android.os.Parcel;
import android.os.Parcelable;

import com.belnovia.controlxml.ControlXmlElement;

import java.util.Vector;

public class FaaDelayStatus extends ControlXmlElement implements Parcelable {

    private FaaDsNationalStatus mNationalStatus;

    private Vector<FaaDsAirport> mAirports = null;

    public FaaDelayStatus() {
        mNationalStatus = null;
        mAirports = null;
    }

    /**
     * A null status written by writeParcelable reads back as null. After this constructor, the
     * list is always a non-null vector, empty if no airports were written.
     */
    public FaaDelayStatus(Parcel in) {
        mNationalStatus = in.readParcelable(FaaDsNationalStatus.class.getClassLoader());

        // Reads back the array written by writeParcelableArray in writeToParcel.
        Vector<FaaDsAirport> airports = new Vector<FaaDsAirport>();
        Parcelable[] parcelableair = in.readParcelableArray(FaaDsAirport.class.getClassLoader());
        if (parcelableair != null) {
            for (Parcelable p : parcelableair) {
                airports.add((FaaDsAirport) p);
            }
        }
        mAirports = airports;
    }

    public void setNationalStatus(FaaDsNationalStatus status) {
        mNationalStatus = status;
    }

    public FaaDsNationalStatus getNationalStatus() {
        return(mNationalStatus);
    }

    public void addAirport(FaaDsAirport airport) {
        // The list is created on the first add, so getAirports returns null on an object that was
        // built empty and never given an airport.
        if (mAirports == null) {
            mAirports = new Vector<FaaDsAirport>();
        }
        mAirports.add(airport);
    }

    public Vector<FaaDsAirport> getAirports() {
        return(mAirports);
    }

    public FaaDsAirport getAirport(int index) {
        // An out-of-range index yields null; for example, index 2 on a two-airport list gives
        // null.
        if ((index >= 0) && (index < mAirports.size())) {
            return(mAirports.elementAt(index));
        }
        return(null);
    }

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeParcelable(mNationalStatus, flags);

		// A null list is written as an empty array, and the field is left set to that empty
		// vector.
		if (mAirports == null) {
			mAirports = new Vector<FaaDsAirport>();
		}
		Parcelable[] parcelableair = new Parcelable[mAirports.size()];
		for (int j = 0; j < mAirports.size(); j++) {
			parcelableair[j] = (FaaDsAirport)mAirports.get(j);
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
    public static final Parcelable.Creator<FaaDelayStatus> CREATOR =
        new Parcelable.Creator<FaaDelayStatus>() {
            public FaaDelayStatus createFromParcel(Parcel in) {
                return new FaaDelayStatus(in);
            }

            public FaaDelayStatus[] newArray(int size) {
                return new FaaDelayStatus[size];
            }
        };
}
