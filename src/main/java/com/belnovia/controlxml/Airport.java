package com.belnovia.controlxml;

/**
 * One airport of the airport list: a row of the bundled airports.xml asset or of the control
 * file's airports data set. Text columns are kept as given; priority is a number.
 */
public class Airport extends ControlXmlElement {

	private String mCode;
	private String mLocationCity;
	private String mLocationState;
	private String mLocationCountry;
	private String mLabelBrief;
	private String mLabelFull;
	private Integer mPriority;
	private String mListOnlyLookup;
	private String mLatitude;
	private String mLongitude;
	/** The data sets carry no options column; 1 is the airports table's default. */
	private Integer mOptions = Integer.valueOf(1);

	public Airport(String code,
			String locationCity,
			String locationState,
			String locationCountry,
			String labelBrief,
			String labelFull,
			Integer priority,
			String listOnlyLookup,
			String latitude,
			String longitude) {
		mCode = code;
		mLocationCity = locationCity;
		mLocationState = locationState;
		mLocationCountry = locationCountry;
		mLabelBrief = labelBrief;
		mLabelFull = labelFull;
		mPriority = priority;
		mListOnlyLookup = listOnlyLookup;
		mLatitude = latitude;
		mLongitude = longitude;
	}

	public String getCode() {
		return mCode;
	}

	public String getLocationCity() {
		return mLocationCity;
	}

	public String getLocationState() {
		return mLocationState;
	}

	public String getLocationCountry() {
		return mLocationCountry;
	}

	public String getLabelBrief() {
		return mLabelBrief;
	}

	public String getLabelFull() {
		return mLabelFull;
	}

	public Integer getPriority() {
		return mPriority;
	}

	public String getListOnlyLookup() {
		return mListOnlyLookup;
	}

	public String getLatitude() {
		return mLatitude;
	}

	public String getLongitude() {
		return mLongitude;
	}

	public Integer getOptions() {
		return mOptions;
	}
}
