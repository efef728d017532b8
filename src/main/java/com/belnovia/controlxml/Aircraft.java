package com.belnovia.controlxml;

/**
 * One aircraft type of the bundled aircraft.xml asset: the type code the flight feed sends and
 * its display label.
 */
public class Aircraft extends ControlXmlElement {

	private String mCode;
	private String mLabel;

	public Aircraft(String code, String label) {
		mCode = code;
		mLabel = label;
	}

	public String getCode() {
		return mCode;
	}

	public String getLabel() {
		return mLabel;
	}
}
