/*
 * Wraps a String-to-String HashMap so it can travel in a Parcel, written as the entry count
 * followed by each key and its value in turn.
 */
package com.belnovia.flightview;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;

public class HashMapParcel implements Parcelable {

	private HashMap<String, String> mMap = new HashMap<String, String>();
	
	public HashMapParcel() {
		
	}
	
	public HashMapParcel(Parcel in) {
		readFromParcel(in);
	}
	
	public HashMap<String, String> getHashMap() {
		return mMap;
	}

	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(mMap.size());
		for (String key : mMap.keySet()) { 
			dest.writeString(key);
			dest.writeString(mMap.get(key));
		}
	}
	
	public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        public HashMapParcel createFromParcel(Parcel in) {
            return new HashMapParcel(in);
        }
       
        public HashMapParcel[] newArray(int size) {
            return new HashMapParcel[size];
        }
    };
    
	public void readFromParcel(Parcel in) {
        int mapSize = in.readInt();
        for (int i = 0; i < mapSize; i++) {
        	// Reads pairs in the order writeToParcel wrote them; for example, 1, 'a', '1' gives
        	// {a=1}. Entries are added to the current map rather than replacing it.
        	mMap.put(in.readString(), in.readString());
        }
	}

	public String get(String key) {
		return mMap.get(key);
	}
	
	public void put(String key, String value) {
		mMap.put(key, value);
	}

	public int describeContents() {
		return 0;
	}
}
