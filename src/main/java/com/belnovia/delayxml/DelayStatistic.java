package com.belnovia.delayxml;

import android.os.Parcel;
import android.os.Parcelable;

import com.belnovia.controlxml.ControlXmlElement;

import java.util.HashMap;

//    This parcelable is done this way so we do not have to worry about the hashmap
//    when converting to/from a parcel: the six values are always written in key order.

public class DelayStatistic extends ControlXmlElement implements Parcelable {

    private String mDirection;
    private String mCategory;
	/**
	 * Keys are DelayValue.getKey results. The map stays null until the first value is added.
	 */
	private HashMap<Integer, DelayValue> mDelayValues = null;

    public DelayStatistic() {
        mDirection = null;
        mCategory = null;
		mDelayValues = null;
    }

    /**
     * Always reads exactly six values under keys 1 to 6. After unparcelling, every key in that
     * range maps to a non-null DelayValue, possibly one with all fields null.
     */
    public DelayStatistic(Parcel in) {
        mDirection = in.readString();
        mCategory = in.readString();
		mDelayValues = new HashMap<Integer, DelayValue>();
        // These bounds match VALUE_ONTIMEPERCENTAGE through VALUE_MAJORDELAYFLIGHTCOUNT.
        for (int j = 1; j <= 6; j++) {
            DelayValue dv = (DelayValue)in.readParcelable(DelayValue.class.getClassLoader());
            mDelayValues.put(j, dv);
        }
    }

    public void setDirection(String direction) {
        mDirection = direction;
    }

    public String getDirection() {
        return(mDirection);
    }

    public void setCategory(String category) {
        mCategory = category;
    }

    public String getCategory() {
        return(mCategory);
    }

    public void addDelayValue(int key, DelayValue dv) {
		if(mDelayValues == null) {
			mDelayValues = new HashMap<Integer, DelayValue>();
		}
        mDelayValues.put(key, dv);
    }

    /**
     * Before parcelling, a missing key returns null. After unparcelling it returns a blank
     * DelayValue.
     */
    public DelayValue getDelayValue(Integer key) {
		if(mDelayValues == null) {
			return (null);
		}
        return(mDelayValues.get(key));
    }

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(mDirection);
		out.writeString(mCategory);
		for (int j = 1; j <= 6; j++) {
            // A blank value keeps the count at six, which the reader depends on.
            if ((mDelayValues == null) || (mDelayValues.get(j) == null)){
                DelayValue dv = new DelayValue();
                out.writeParcelable(dv, flags);
            } else {
                out.writeParcelable(mDelayValues.get(j), flags);
            }
		}
	}

    public int describeContents() {
        return 0;
    }

    /* Parcelable interface must also have a static field called CREATOR,
     * which is an object implementing the Parcelable.Creator interface.
     * Used to un-marshal or de-serialize object from Parcel.
     */
    public static final Parcelable.Creator<DelayStatistic> CREATOR =
        new Parcelable.Creator<DelayStatistic>() {
            public DelayStatistic createFromParcel(Parcel in) {
                return new DelayStatistic(in);
            }

            public DelayStatistic[] newArray(int size) {
                return new DelayStatistic[size];
            }
        };
}
