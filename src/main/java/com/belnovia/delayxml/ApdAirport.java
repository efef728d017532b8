/*
 * Represents one airport from the delay feed: a category, a code and up to two delay statistics,
 * one for departures and one for arrivals. ApdXmlHandler builds it from attributes and child
 * elements, and it is flattened as a Parcelable along with its AirportDelayResults.
 */
package com.belnovia.delayxml;

import android.os.Parcel;
import android.os.Parcelable;

import com.belnovia.controlxml.ControlXmlElement;

public class ApdAirport extends ControlXmlElement implements Parcelable {

    private String mCategory;
    private String mAirportCode;
    private DelayStatistic mDeparturesStatistics;
    private DelayStatistic mArrivalsStatistics;

    public ApdAirport() {
        mCategory = null;
        mAirportCode = null;
        mDeparturesStatistics = null;
        mArrivalsStatistics = null;
    }

    /**
     * Fields are read in the order writeToParcel writes them: category, code, departures,
     * arrivals; a statistic written as null comes back as null.
     */
    public ApdAirport(Parcel in) {
        mCategory = in.readString();
        mAirportCode = in.readString();
        mDeparturesStatistics = in.readParcelable(DelayStatistic.class.getClassLoader());
        mArrivalsStatistics = in.readParcelable(DelayStatistic.class.getClassLoader());
    }

    public void setCategory(String category) {
        mCategory = category;
    }

    public String getCategory() {
        return(mCategory);
    }

    public void setAirportCode(String airportcode) {
        mAirportCode = airportcode;
    }

    public String getAirportCode() {
        return(mAirportCode);
    }

    public void setDeparturesStatistics(DelayStatistic stat) {
        mDeparturesStatistics = stat;
    }

    public DelayStatistic getDeparturesStatistics() {
        return(mDeparturesStatistics);
    }

    public void setArrivalsStatistics(DelayStatistic stat) {
        mArrivalsStatistics = stat;
    }

    public DelayStatistic getArrivalsStatistics() {
        return(mArrivalsStatistics);
    }

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(mCategory);
		out.writeString(mAirportCode);
		// writeParcelable accepts null, so an airport with no departures or arrivals statistic can
		// still be written.
		out.writeParcelable(mDeparturesStatistics, flags);
		out.writeParcelable(mArrivalsStatistics, flags);
	}

    /**
     * Compares only airport codes, ignoring case; a null code on either side gives false. Its
     * parameter is ApdAirport, so it overloads rather than overrides Object.equals, and collection
     * lookups such as contains do not call it.
     */
    public boolean equals(ApdAirport iAirport) {
        if ((mAirportCode == null) || (iAirport.getAirportCode() == null) ) {
            return(false);
        } else if (mAirportCode.equalsIgnoreCase(iAirport.getAirportCode() )) {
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
    public static final Parcelable.Creator<ApdAirport> CREATOR =
        new Parcelable.Creator<ApdAirport>() {
            public ApdAirport createFromParcel(Parcel in) {
                return new ApdAirport(in);
            }

            public ApdAirport[] newArray(int size) {
                return new ApdAirport[size];
            }
        };
}
