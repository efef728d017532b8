/*
 * Holds one airport's status as seven plain strings: code, update time, label, status, advisory,
 * and the departure and arrival delays. Nothing is parsed or checked; setters store what they are
 * given. It is flattened as a Parcelable inside FaaDelayStatus and can be matched to an ApdAirport
 * by code.
 */
package com.belnovia.delayxml;

import android.os.Parcel;
import android.os.Parcelable;

import com.belnovia.controlxml.ControlXmlElement;

public class FaaDsAirport extends ControlXmlElement implements Parcelable {

    private String mCode;
    /**
     * Kept as raw text, unlike AirportDelayResults, which parses its update time into a Date.
     */
    private String mUpdated;
    private String mLabel;
    private String mStatus;
    private String mAdvisory;
    private String mDepartureDelay;
    private String mArrivalDelay;

    public FaaDsAirport() {
        mCode = null;
        mUpdated = null;
        mLabel = null;
        mStatus = null;
        mAdvisory = null;
        mDepartureDelay = null;
        mArrivalDelay = null;
    }

    /**
     * The seven strings must be read in the same order writeToParcel writes them; swapping two
     * lines in one method but not the other mixes up fields without any error.
     */
    public FaaDsAirport(Parcel in) {
        mCode = in.readString();
        mUpdated = in.readString();
        mLabel = in.readString();
        mStatus = in.readString();
        mAdvisory = in.readString();
        mDepartureDelay = in.readString();
        mArrivalDelay = in.readString();
    }

    public void setCode(String code) {
        mCode = code;
    }

    public String getCode() {
        return(mCode);
    }

    public void setUpdated(String updated) {
        mUpdated = updated;
    }

    public String getUpdated() {
        return(mUpdated);
    }

    public void setLabel(String label) {
        mLabel = label;
    }

    public String getLabel() {
        return(mLabel);
    }

    public void setStatus(String status) {
        mStatus = status;
    }

    public String getStatus() {
        return(mStatus);
    }

    public void setAdvisory(String advisory) {
        mAdvisory = advisory;
    }

    public String getAdvisory() {
        return(mAdvisory);
    }

    public void setDepartureDelay(String departuredelay) {
        mDepartureDelay = departuredelay;
    }

    public String getDepartureDelay() {
        return(mDepartureDelay);
    }

    public void setArrivalDelay(String arrivaldelay) {
        mArrivalDelay = arrivaldelay;
    }

    public String getArrivalDelay() {
        return(mArrivalDelay);
    }

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(mCode);
		out.writeString(mUpdated);
		out.writeString(mLabel);
		out.writeString(mStatus);
		out.writeString(mAdvisory);
		out.writeString(mDepartureDelay);
		out.writeString(mArrivalDelay);
	}

    /**
     * Pairs this entry with an ApdAirport by comparing this code with that airport's code,
     * ignoring case; a null on either side gives false. It overloads rather than overrides
     * Object.equals, so collection methods do not call it.
     */
    public boolean equals(ApdAirport iAirport) {
        if ((mCode == null) || (iAirport.getAirportCode() == null) ) {
            return(false);
        } else if (mCode.equalsIgnoreCase(iAirport.getAirportCode() )) {
            return(true);
        }
        return(false);
    }

    public int describeContents() {
        return 0;
    }

    /* Parcelable interface must also have a static field called CREATOR,
     * which is an object implementing the Parcelable.Creator interface.
     * Used to un-marshal or de-serialize object from Parcel.
     */
    public static final Parcelable.Creator<FaaDsAirport> CREATOR =
        new Parcelable.Creator<FaaDsAirport>() {
            public FaaDsAirport createFromParcel(Parcel in) {
                return new FaaDsAirport(in);
            }

            public FaaDsAirport[] newArray(int size) {
                return new FaaDsAirport[size];
            }
        };
}
