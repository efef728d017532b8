/*
 * Helpers that walk a DOM tree by element name: finding the nth child with a name, finding the
 * next sibling with a name, and formatting a date and time held under a named child. getDateTime
 * uses getChild to reach a field node and its first DateTime child, then getNextSiblingByName to
 * move between DateTime siblings. Each loop checks against getLastChild() as well as null, so
 * scanning stops at the parent's last child.
 */
package com.belnovia.fvxml;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.w3c.dom.Node;

public class FvXmlElement {

	/**
	 * Shorthand for the first matching child.
	 */
	Node getChild(Node node, String nodeName) throws ParseException
	{
		return getChild(node, nodeName, 1);
	}
	
	/**
	 * Returns the instance-th child (counting from 1) whose node name equals nodeName, or null if
	 * node is null or there are fewer matches. With children A, B, C, B and nodeName B, instance 2
	 * stops at the first B, steps to C, then stops at the second B. An instance of 0 or less skips
	 * the loop and returns the first child whatever its name.
	 */
	Node getChild(Node node, String nodeName, int instance) throws ParseException
	{
		if (node == null)
			return null;
		Node child = node.getFirstChild();
		Node last = node.getLastChild();
		for (int i=0; i<instance; i++)
		{	
			// step past the previous match before looking for the next one
			if (i > 0 && child != null)
			{
				if (child == last)
				{
					return null;
				}
				child = child.getNextSibling();
			}
			while (child != null && !child.getNodeName().equals(nodeName))
			{
				if (child == last)
				{
					return null;
				}
				child = child.getNextSibling();
			}
		}
		return child;
	}
	
	/**
	 * Scans the later siblings of node under the same parent for the first one named nodeName;
	 * unlike getChild it throws ParseException instead of returning null when none is found.
	 */
	Node getNextSiblingByName(Node node, String nodeName) throws ParseException
	{
		if (node == null)
			return null;
		Node parent = node.getParentNode();
		Node last = parent.getLastChild();
		Node sibling;
		if (node == last)
			sibling = null;
		else
			sibling = node.getNextSibling();
		while (sibling != null)
		{
			if (sibling.getNodeName().equals(nodeName))
				return sibling;
			if (sibling == last)
				sibling = null;
			else
				sibling = sibling.getNextSibling();
		}
		throw new ParseException("Could not find next instance of " + nodeName,0);
	}
	
	/**
	 * Goes through fieldNodeName's DateTime children in order and formats the first one that has a
	 * child named typeNodeName; returns null when none matches. The result is the time as "h:mm
	 * a", so 14:05:00 becomes "2:05 PM", then ", ", a three-letter month and the unpadded day of
	 * month. Date or Time text not in yyyy-MM-dd or HH:mm:ss form throws ParseException.
	 */
	String getDateTime(Node dateTimeParent, String fieldNodeName, String typeNodeName) throws ParseException
	{
		Node fieldNode = getChild(dateTimeParent, fieldNodeName);
		Node dateTime = getChild(fieldNode, "DateTime");
		while (dateTime != null)
		{
			Node dateTimeChild = dateTime.getFirstChild();
			Node lastDateTimeChild = dateTime.getLastChild();
			Node dateNode = null;
			Node timeNode = null;
			boolean timeTypeFound = false;
			// A later Date or Time child replaces an earlier one, so the last of each is used.
			while (dateTimeChild != null)
			{
				String nodeName = dateTimeChild.getNodeName();
				if (nodeName.equals("Date"))
				{
					dateNode = dateTimeChild;
				}
				else if (nodeName.equals("Time"))
				{
					timeNode = dateTimeChild;
				}
				else if (nodeName.equals(typeNodeName))
				{
					timeTypeFound = true;
				}
				   
				if (dateTimeChild == lastDateTimeChild)
				{
					dateTimeChild = null;
				}
				else
				{
					dateTimeChild = dateTimeChild.getNextSibling();
				}
			}
			if (timeTypeFound)
			{
		        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
		        SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");

		        // Only each node's text child is parsed; the date part of theTime and the time
		        // part of theData are not used.
		        Date theData = dateFormat.parse(getChild(dateNode, "#text").getNodeValue());
		        Date theTime = timeFormat.parse(getChild(timeNode, "#text").getNodeValue());

		        SimpleDateFormat outTimeFormat = new SimpleDateFormat("h:mm a");
		        StringBuilder timeString = new StringBuilder();
		        timeString.append(outTimeFormat.format(theTime));
		        timeString.append(", ");
		        // getMonth is zero-based, so 0 is January and 11 is December.
		        switch (theData.getMonth())
		        {
		        case 0:
		        	timeString.append("Jan ");
		        	break;
		        case 1:
		        	timeString.append("Feb ");
		        	break;
		        case 2:
		        	timeString.append("Mar ");
		        	break;
		        case 3:
		        	timeString.append("Apr ");
		        	break;		        	
		        case 4:
		        	timeString.append("May ");
		        	break;
		        case 5:
		        	timeString.append("Jun ");
		        	break;
		        case 6:
		        	timeString.append("Jul ");
		        	break;
		        case 7:
		        	timeString.append("Aug ");
		        	break;
		        case 8:
		        	timeString.append("Sep ");
		        	break;
		        case 9:
		        	timeString.append("Oct ");
		        	break;
		        case 10:
		        	timeString.append("Nov ");
		        	break;
		        case 11:
		        	timeString.append("Dec ");
		        	break;
		        }
		        timeString.append(theData.getDate());
				return timeString.toString();
			}
			try
			{
				// Running out of DateTime siblings ends the search with null instead of failing
				// the call.
				dateTime = getNextSiblingByName(dateTime, "DateTime");
			}
			catch (ParseException e)
			{
				dateTime = null;
			}
		}
		return null;
	}

}
