/*
 * Holds one message, either read from a control XML element or built field by field, and turns it
 * into ContentValues for a database row. The Node constructor reads attributes through the
 * inherited getAttr and getChild helpers. updateNow stamps the update time and counts down mMax
 * before the values are stored again.
 */
package com.belnovia.controlxml;

import android.content.ContentValues;

import com.belnovia.fvxml.Flight;

import java.util.Date;

import org.w3c.dom.Node;

public class Message extends ControlXmlElement {
	
	private String mId;
	private String mType;
	private int mPer;
	private int mMax;
	private String mAct, mActLabel, mDisLabel;
	private String mTitle;
	private String mContent;
	private String mUpdated;
	
	public Message(String id,
			String type,
			int per,
			int max,
			String act,
			String actLabel,
			String disLabel,
			String title,
			String content,
			String updated) {
		mId = id;
		mType = type;
		mPer = per;
		mMax = max;
		mAct = act;
		mActLabel = actLabel;
		mDisLabel = disLabel;
		mTitle = title;
		mContent = content;
		mUpdated = updated;
	}

	/**
	 * A null node leaves every field at its default, null or 0. An empty or absent per or max
	 * becomes 0, and a non-numeric one throws NumberFormatException out of the constructor. act
	 * and both labels fall back to "", while title stays null when absent.
	 */
	public Message(Node node) {
		if(node == null) {
			return;
		}
		
		mId = getAttr(node, "id"); //$NON-NLS-1$
		mType = getAttr(node, "type"); //$NON-NLS-1$
		String perTemp = getAttr(node, "per"); //$NON-NLS-1$
		if (perTemp != null && !perTemp.equals("")) //$NON-NLS-1$
			mPer = Integer.parseInt(perTemp);
		else {
			mPer = 0;
		}
		perTemp = getAttr(node, "max"); //$NON-NLS-1$
		if (perTemp != null && !perTemp.equals("")) //$NON-NLS-1$
			mMax = Integer.parseInt(perTemp);
		else {
			mMax = 0;
		}
		mAct = getAttr(node, "act"); //$NON-NLS-1$
		if(mAct==null)
			mAct = ""; //$NON-NLS-1$
		mActLabel = getAttr(node, "actlabel"); //$NON-NLS-1$
		if(mActLabel==null)
			mActLabel = ""; //$NON-NLS-1$
		mDisLabel = getAttr(node, "dislabel"); //$NON-NLS-1$
		if(mDisLabel==null)
			mDisLabel = ""; //$NON-NLS-1$
		mTitle = getAttr(node, "title"); //$NON-NLS-1$
		
		try { 
			// Text is taken from the direct #text child. If there is none, mContent stays null,
			// and any exception is only printed.
			Node contentNode = getChild(node, "#text"); //$NON-NLS-1$
			if(contentNode != null) {
				mContent = contentNode.getNodeValue();
			}
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		// Stays empty until updateNow sets a timestamp.
		mUpdated = ""; //$NON-NLS-1$
	}
	
	/**
	 * Compares ids only and ignores the other fields.
	 */
	public boolean equals(Message msg) {	
		if (mId.equals(msg.mId))
			return true;
		else return false;
	}
	
	public String getId() {
		return mId;
	}

	public String getType() {
		return mType;
	}

	public int getPer() {
		return mPer;
	}

	public int getMax() {
		return mMax;
	}

	public String getAct() {
		return mAct;
	}
	
	public String getActLabel() {
		return mActLabel;
	}

	public String getDisLabel() {
		return mDisLabel;
	}
	
	public String getTitle() {
		return mTitle;
	}

	public String getContent() {
		return mContent;
	}
	
	public ContentValues getContentValues() {
		ContentValues initialValues = new ContentValues();
		initialValues.put("messageid", mId); //$NON-NLS-1$
		initialValues.put("messagetype", mType); //$NON-NLS-1$
		initialValues.put("messageper", mPer); //$NON-NLS-1$
		initialValues.put("messagemax", mMax); //$NON-NLS-1$
		initialValues.put("messageact", mAct); //$NON-NLS-1$
		initialValues.put("messageactlabel", mActLabel); //$NON-NLS-1$
		initialValues.put("messagedislabel", mDisLabel); //$NON-NLS-1$
		initialValues.put("messagetitle", mTitle); //$NON-NLS-1$
		initialValues.put("messagecontent", mContent); //$NON-NLS-1$
		initialValues.put("updated", mUpdated); //$NON-NLS-1$
		return initialValues;
	}
	
	/**
	 * Records the current time in Flight's date-compare format and lowers mMax by one, so 3
	 * becomes 2. Nothing here stops it going below 0.
	 */
	public void updateNow() {
		Date curDate = new Date();
		mUpdated = Flight.DATECOMPAREFORMAT.format(curDate);
		--mMax;
	}
}
