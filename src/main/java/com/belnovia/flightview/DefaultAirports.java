package com.belnovia.flightview;

import android.content.ContentValues;
import android.content.Context;

import com.belnovia.controlxml.Airport;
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
 * DefaultAirports - Class to hold xml that defines the airport list
 */
public class DefaultAirports {

	/** Version number of airport information */
	public static String VERSION = "20210212";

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
		// This is VERSION at call time: the built-in value until getAirports() has run.
		control.put("airportdate", VERSION);

		return control;
	}

	/**
	 * getAirports - get a list of airports
	 *
	 * @return array list of airports
	 */
	static public Vector<Airport> getAirports(Context ctx) {

		// Errors are caught after the loop, so a failure returns the rows parsed so far, or an
		// empty list.
		Vector<Airport> airportList = new Vector<Airport>();

		// Attempt to parse airports.xml file from assets
		DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
		try {
			DocumentBuilder documentBuilder = builderFactory.newDocumentBuilder();
			InputStream xmlStream = ctx.getAssets().open("airports.xml");
			Document document;
			try {
				document = documentBuilder.parse(xmlStream);
			} finally {
				xmlStream.close();
			}
			Element airportList2 = document.getDocumentElement();
			// This replaces the built-in VERSION, which DefaultControl and getControl() read.
			VERSION = airportList2.getAttribute("revision");
			NodeList xmlRows = airportList2.getChildNodes();
			Map<String, Integer> columns = new HashMap<String, Integer>();
			for (int row = 0; row < xmlRows.getLength(); row++) {

				// Parse the found row
				Node cellNode = xmlRows.item(row);
				if (cellNode instanceof Element) {

					// Row element found - split its data into columns
					Element airportElement = (Element) cellNode;
					// This repairs UTF-8 text read as Latin-1. For example, "Ã©" becomes "é".
					byte[] data = airportElement.getAttribute("data").getBytes("ISO-8859-1");
					String rowData = new String(data, "UTF-8");
					// A negative limit keeps trailing empty fields: "A|B||" gives 4 entries.
					String[] possible = rowData.split("\\|", -1);
					if (possible.length > 0) {

						// First row holds column identifiers, later rows hold airport data
						if (columns.isEmpty()) {

							for (int column = 0; column < possible.length; column++) {

								// Store column identifier for later lookup
								columns.put(possible[column], Integer.valueOf(column));
							}
						} else {

							// Get priority correctly
							int priority = 0;
							try {
								// A non-numeric or empty priority leaves 0, and the airport is
								// still added.
								priority = Integer.parseInt(possible[columns.get("priority").intValue()]);
							} catch (Exception ex) {
								ex.printStackTrace();
							}

							// Set up the airport information
							Airport airport = new Airport(possible[columns.get("code").intValue()],
									possible[columns.get("locationCity").intValue()],
									possible[columns.get("locationState").intValue()],
									possible[columns.get("locationCountry").intValue()],
									possible[columns.get("labelBrief").intValue()],
									possible[columns.get("labelFull").intValue()],
									Integer.valueOf(priority),
									possible[columns.get("listOnlyLookup").intValue()],
									possible[columns.get("latitude").intValue()],
									possible[columns.get("longitude").intValue()]);

							// Add to list
							airportList.add(airport);
						}
					}
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return airportList;
	}

}
