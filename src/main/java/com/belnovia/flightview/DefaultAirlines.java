package com.belnovia.flightview;

import android.content.ContentValues;
import android.content.Context;

import com.belnovia.controlxml.Airline;
import com.belnovia.fvxml.Flight;

import java.io.InputStream;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * DefaultAirlines - Class to hold xml that defines the airline list
 */
public class DefaultAirlines {

	/** Version number of airline information */
	public static String VERSION = "20230831";

	/**
	 * getControl - build the default control values
	 */
	static public ContentValues getControl() {
		ContentValues control = new ContentValues();
		Date now = new Date();
		// Last check is set 25 hours in the past
		now.setTime(now.getTime() - (25 * 3600 * 1000));
		control.put("lastcheck", Flight.DATECOMPAREFORMAT.format(now));
		control.put("controlversion", "1.0");
		// This is VERSION at call time: the built-in value until getAirlines() has read the asset
		// revision.
		control.put("airlinedate", VERSION);

		return control;
	}

	/**
	 * getAirlines - get a list of airlines
	 *
	 * @return array list of airlines
	 */
	static public Vector<Airline> getAirlines(Context ctx) {

		// Errors are caught after the loop, so a failure returns the rows parsed so far, or an
		// empty list.
		Vector<Airline> airlineList = new Vector<Airline>();

		// Attempt to parse airlines.xml file from assets
		DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
		try {
			DocumentBuilder documentBuilder = builderFactory.newDocumentBuilder();
			InputStream xmlStream = ctx.getAssets().open("airlines.xml");
			Document document;
			try {
				document = documentBuilder.parse(xmlStream);
			} finally {
				xmlStream.close();
			}
			Element airlineList2 = document.getDocumentElement();
			// This replaces the built-in VERSION, which DefaultControl and getControl() read.
			VERSION = airlineList2.getAttribute("revision");
			NodeList xmlRows = airlineList2.getChildNodes();
			Map<String, Integer> columns = new HashMap<String, Integer>();
			for (int row = 0; row < xmlRows.getLength(); row++) {

				// Parse the found row
				Node cellNode = xmlRows.item(row);
				if (cellNode instanceof Element) {

					// Row element found - split its data into columns
					Element airlineElement = (Element) cellNode;
					// This repairs UTF-8 text read as Latin-1. For example, "Ã©" becomes "é".
					byte[] data = airlineElement.getAttribute("data").getBytes("ISO-8859-1");
					String rowData = new String(data, "UTF-8");
					// The -1 limit keeps trailing empty fields: "AA|X||" gives 4 entries, so empty
					// phone columns at the end still index.
					String[] possible = rowData.split("\\|",-1);
					if (possible.length > 0) {

						// First row holds column identifiers, later rows hold airline data
						if (columns.isEmpty()) {

							for (int column = 0; column < possible.length; column++) {

								// Store column identifier for later lookup
								columns.put(possible[column], Integer.valueOf(column));
							}
						} else {

							// Set up the airline information
							Airline airline = new Airline(possible[columns.get("code").intValue()],
									possible[columns.get("label").intValue()],
									possible[columns.get("useForRandom").intValue()],
									possible[columns.get("phoneFree").intValue()],
									possible[columns.get("phoneOther").intValue()],
									possible[columns.get("isRegionalOnly").intValue()],
									possible[columns.get("typeaheadHelper").intValue()]);

							// Add to list
							airlineList.add(airline);
						}
					}
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return airlineList;
	}

}
