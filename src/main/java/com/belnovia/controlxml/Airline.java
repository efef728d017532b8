package com.belnovia.controlxml;

/**
 * One airline of the airline list: a row of the bundled airlines.xml asset or of the control
 * file's airlines data set. Every field is kept as the text of its column.
 */
public class Airline extends ControlXmlElement {

	private String mCode;
	private String mLabel;
	private String mUseForRandom;
	private String mPhoneFree;
	private String mPhoneOther;
	private String mRegionalOnly;
	private String mTypeaheadHelper;

	public Airline(String code,
			String label,
			String useForRandom,
			String phoneFree,
			String phoneOther,
			String regionalOnly,
			String typeaheadHelper) {
		mCode = code;
		mLabel = label;
		mUseForRandom = useForRandom;
		mPhoneFree = phoneFree;
		mPhoneOther = phoneOther;
		mRegionalOnly = regionalOnly;
		mTypeaheadHelper = typeaheadHelper;
	}

	public String getCode() {
		return mCode;
	}

	public String getLabel() {
		return mLabel;
	}

	public String getUseForRandom() {
		return mUseForRandom;
	}

	public String getPhoneFree() {
		return mPhoneFree;
	}

	public String getPhoneOther() {
		return mPhoneOther;
	}

	public String getRegionalOnly() {
		return mRegionalOnly;
	}

	public String getTypeaheadHelper() {
		return mTypeaheadHelper;
	}
}
