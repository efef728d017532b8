/*
 * Represents one figure of a delay statistic: its kind in two parts, Content (percentage or flight
 * count) and Category (on time, delay or major delay), plus the value kept as text. getKey folds
 * the two parts into a number from 1 to 6, which DelayStatistic uses as its map key.
 */
package com.belnovia.delayxml;

import android.os.Parcel;
import android.os.Parcelable;

import com.belnovia.controlxml.ControlXmlElement;

public class DelayValue extends ControlXmlElement implements Parcelable {

    private String mContent;
    private String mCategory;
    private String mValue;

    /**
     * Keys 1 to 6 are the six Content and Category pairs; -1 marks anything else.
     */
    public static final int VALUE_UNKNOWN = -1;
    public static final int VALUE_ONTIMEPERCENTAGE = 1;
    public static final int VALUE_DELAYPERCENTAGE = 2;
    public static final int VALUE_MAJORDELAYPERCENTAGE = 3;
    public static final int VALUE_ONTIMEFLIGHTCOUNT = 4;
    public static final int VALUE_DELAYFLIGHTCOUNT = 5;
    public static final int VALUE_MAJORDELAYFLIGHTCOUNT = 6;

    public DelayValue() {
        mContent = null;
        mCategory = null;
        mValue = null;
    }

    /**
     * Reads the three strings in the order writeToParcel writes them; a default-constructed
     * instance round-trips as three nulls.
     */
    public DelayValue(Parcel in) {
        mContent = in.readString();
        mCategory = in.readString();
        mValue = in.readString();
    }

    public void setContent(String content) {
        mContent = content;
    }

    public String getContent() {
        return(mContent);
    }

    public void setCategory(String category) {
        mCategory = category;
    }

    public String getCategory() {
        return(mCategory);
    }

    /**
     * Matching ignores case. Either part null, or an unknown Content or Category, gives
     * VALUE_UNKNOWN; for example, Content "Percentage" with Category "MajorDelay" gives 3, while
     * "Count" with "Delay" gives -1. The int result is boxed to Integer.
     */
    public Integer getKey() {
        if ((mContent == null) || (mCategory == null)) {
            return(VALUE_UNKNOWN);
        } else if (mContent.equalsIgnoreCase("Percentage")) {
            if (mCategory.equalsIgnoreCase("OnTime")) {
                return(VALUE_ONTIMEPERCENTAGE);
            } else if (mCategory.equalsIgnoreCase("Delay")) {
                return(VALUE_DELAYPERCENTAGE);
            } else if (mCategory.equalsIgnoreCase("MajorDelay")) {
                return(VALUE_MAJORDELAYPERCENTAGE);
            }
        } else if (mContent.equalsIgnoreCase("FlightCount")) {
            if (mCategory.equalsIgnoreCase("OnTime")) {
                return(VALUE_ONTIMEFLIGHTCOUNT);
            } else if (mCategory.equalsIgnoreCase("Delay")) {
                return(VALUE_DELAYFLIGHTCOUNT);
            } else if (mCategory.equalsIgnoreCase("MajorDelay")) {
                return(VALUE_MAJORDELAYFLIGHTCOUNT);
            }
        }
        return(VALUE_UNKNOWN);
    }

    /**
     * The value is kept as given, with no parsing or range check.
     */
    public void setValue(String value) {
        mValue = value;
    }

    public String getValue() {
        return(mValue);
    }

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(mContent);
		out.writeString(mCategory);
		out.writeString(mValue);
	}

    public int describeContents() {
        return 0;
    }

    /* Parcelable interface must also have a static field called CREATOR,
     * which is an object implementing the Parcelable.Creator interface.
     * Used to un-marshal or de-serialize object from Parcel.
     */
    public static final Parcelable.Creator<DelayValue> CREATOR =
        new Parcelable.Creator<DelayValue>() {
            public DelayValue createFromParcel(Parcel in) {
                return new DelayValue(in);
            }

            public DelayValue[] newArray(int size) {
                return new DelayValue[size];
            }
        };
}
