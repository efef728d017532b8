/*
 * Turns the FAA delay status XML feed, read through SAX callbacks, into one FaaDelayStatus that
 * getFaaDelayStatus returns after parsing. startElement sets flags that track nesting (the root,
 * NationalStatus with its four airport lists, and Airport) and creates the objects. characters
 * collects element text. endElement sends that text, by the flags, into FaaDsNationalStatus or
 * FaaDsAirport setters. Element names match case-insensitively, and anything outside
 * FAADelayStatus is ignored.
 */
package com.belnovia.delayxml;

import android.os.Handler;

import com.belnovia.fvxml.FvXmlHandler;

import org.xml.sax.Attributes;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/*
 * SAX handler that builds an FAA delay status object from the XML feed.
 */
public class FaaDsXmlHandler extends DefaultHandler {

	// =========================================================== 
	// Fields 
	// =========================================================== 
	// Handler to return delay data to
	private Handler mHandler = null;
	// The main FAA delay status object that is accessed after parsing 
	// the XML stream.
	private FaaDelayStatus mFaaDelayStatus = null;

	// Access to classes to construct from XML feed
	private FaaDsNationalStatus mNationalStatus;
	/**
	 * Airport being built; a new one is made at each Airport start tag and passed to
	 * mFaaDelayStatus at its end tag.
	 */
	private FaaDsAirport mAirport;

	// Indicators for which element is currently being parsed.
	private boolean mInFaaDelayStatus = false;
	private boolean mInNationalStatus = false;
	/**
	 * The four list flags matter only while mInNationalStatus is true; each list's start tag sets
	 * its flag and the matching end tag clears it.
	 */
	private boolean mInClosedAirports = false;
	private boolean mInGroundStopAirports = false;
	private boolean mInGroundDelayAirports = false;
	private boolean mInGeneralDelayAirports = false;
	private boolean mInAirport = false;

	protected String			mName;
	protected StringBuffer		mContent;
	protected FvXmlHandler		mParent;

	protected XMLReader			mXmlReader;

	
	// =========================================================== 
	// Constructors 
	// =========================================================== 

	/**
	 * Create a new FAA delay status XML handler.
	 */
	public FaaDsXmlHandler(String name, XMLReader xmlReader,
			FvXmlHandler parent, Handler handler) {
		mName = name;
		mContent = null;
		mXmlReader = xmlReader;
		mParent = parent;
		mHandler = handler;
	}

	// =========================================================== 
	// Methods 
	// =========================================================== 

	/**
	 * Generically handle document start and end.
	 */
	@Override
	public void startElement(String namespaceURI, String localName,
			String qName, Attributes atts) {

		// New content buffer for the element.
		mContent = new StringBuffer();

		if (mInFaaDelayStatus) {
			if (mInNationalStatus) {
				if (!mInClosedAirports
						&& localName.equalsIgnoreCase("ClosedAirports")) {
					mInClosedAirports = true;
				}
				if (!mInGroundStopAirports
						&& localName.equalsIgnoreCase("GroundStopAirports")) {
					mInGroundStopAirports = true;
				}
				if (!mInGroundDelayAirports
						&& localName.equalsIgnoreCase("GroundDelayAirports")) {
					mInGroundDelayAirports = true;
				}
				if (!mInGeneralDelayAirports
						&& localName.equalsIgnoreCase("GeneralDelayAirports")) {
					mInGeneralDelayAirports = true;
				}
			} else if (!mInNationalStatus) {
				// NationalStatus and Airport start tags are looked for only while no
				// NationalStatus is open.
				if (localName.equalsIgnoreCase("NationalStatus")) {
					mInNationalStatus = true;
					mNationalStatus = new FaaDsNationalStatus();
				} else if (localName.equalsIgnoreCase("Airport")) {
					mInAirport = true;
					mAirport = new FaaDsAirport();
					if (atts != null) {
						String attrValue = atts.getValue("code");
						if (attrValue != null) {
							mAirport.setCode(attrValue);
						}	
					}
				}
			}
		} else if (localName.equalsIgnoreCase("FAADelayStatus")) {
			mInFaaDelayStatus = true;
			mFaaDelayStatus = new FaaDelayStatus();
		}
	}

	/** Gets be called on the following structure: <tag>characters</tag> */
	@Override
	public void characters(char ch[], int start, int length) {
		// One element's text may arrive in several chunks, so they are appended. The buffer is
		// reset at every start tag, so a parent's text read before a child is lost; only the
		// innermost element's text is reliable at its end tag.
		mContent.append(ch, start, length);
	}

	/** This will be called on the endtag </tag> */
	@Override
	public void endElement(String namespaceURI, String localName, String qName)
			throws SAXParseException {
		if (mInFaaDelayStatus) {
			if (localName.equalsIgnoreCase("FAADelayStatus")) {
				mInFaaDelayStatus = false;
			} else if (mInNationalStatus) {
				if (localName.equalsIgnoreCase("NationalStatus")) {
					mInNationalStatus = false;
					// The national status is stored only at its closing tag.
					mFaaDelayStatus.setNationalStatus(mNationalStatus);
				} else if (localName.equalsIgnoreCase("Updated")) {
					// Updated is tested before the list flags, so it sets the national update time
					// even inside a list.
					mNationalStatus.setUpdated(mContent.toString());
				} else if (mInClosedAirports) {
					if (localName.equalsIgnoreCase("ClosedAirports")) {
						mInClosedAirports = false;
					} else if (localName.equalsIgnoreCase("Code")) {
						// For ClosedAirports containing a Code element with text ABC, the list's
						// start tag sets mInClosedAirports and the Code start tag clears the
						// buffer. characters then fills the buffer with ABC, and this end tag adds
						// ABC to the closed list.
						mNationalStatus.addClosedAirport(mContent.toString());
					}
				} else if (mInGroundStopAirports) {
					if (localName.equalsIgnoreCase("GroundStopAirports")) {
						mInGroundStopAirports = false;
					} else if (localName.equalsIgnoreCase("Code")) {
						mNationalStatus
								.addGroundStopAirport((mContent.toString()));
					}
				} else if (mInGroundDelayAirports) {
					if (localName.equalsIgnoreCase("GroundDelayAirports")) {
						mInGroundDelayAirports = false;
					} else if (localName.equalsIgnoreCase("Code")) {
						mNationalStatus.addGroundDelayAirport((mContent
								.toString()));
					}
				} else if (mInGeneralDelayAirports) {
					if (localName.equalsIgnoreCase("GeneralDelayAirports")) {
						mInGeneralDelayAirports = false;
					} else if (localName.equalsIgnoreCase("Code")) {
						mNationalStatus.addGeneralDelayAirport((mContent
								.toString()));
					}
				}
			} else if (mInAirport) {
				if (localName.equalsIgnoreCase("Airport")) {
					mInAirport = false;
					// The airport is added only after its child elements have filled it in.
					mFaaDelayStatus.addAirport(mAirport);
				} else if (localName.equalsIgnoreCase("Updated")) {
					mAirport.setUpdated(mContent.toString());
				} else if (localName.equalsIgnoreCase("Label")) {
					mAirport.setLabel(mContent.toString());
				} else if (localName.equalsIgnoreCase("Status")) {
					mAirport.setStatus(mContent.toString());
				} else if (localName.equalsIgnoreCase("Advisory")) {
					mAirport.setAdvisory(mContent.toString());
				} else if (localName.equalsIgnoreCase("DepartureDelay")) {
					mAirport.setDepartureDelay(mContent.toString());
				} else if (localName.equalsIgnoreCase("ArrivalDelay")) {
					mAirport.setArrivalDelay(mContent.toString());
				}
			}
		}
	}

	/**
	 * Get the constructed FAA delay status object.
	 * @return FAA delay status object.
	 */
	public FaaDelayStatus getFaaDelayStatus() {
		// Null until a FAADelayStatus start tag is parsed; each such tag creates a fresh object.
		return mFaaDelayStatus;
	}

}
