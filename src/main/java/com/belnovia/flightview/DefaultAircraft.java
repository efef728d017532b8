package com.belnovia.flightview;

import android.content.Context;

import com.belnovia.controlxml.Aircraft;

import java.io.InputStream;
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
 * DefaultAircraft - Class to hold xml that defines the aircraft list
 */
public class DefaultAircraft {

	/** Version number of aircraft information */
	public static String VERSION = "20230831";

	/**
	 * getAircraft - get a list of aircraft
	 *
	 * @return array list of aircraft
	 */
	static public Vector<Aircraft> getAircraft(Context ctx) {

		// Errors are caught after the loop, so a failure returns the rows parsed so far, or an
		// empty list.
		Vector<Aircraft> aircraftList = new Vector<Aircraft>();
		// Attempt to parse aircraft.xml file from assets
		DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
		try {
			DocumentBuilder documentBuilder = builderFactory.newDocumentBuilder();
			Document document;
			try (InputStream xmlStream = ctx.getAssets().open("aircraft.xml")) {
				document = documentBuilder.parse(xmlStream);
			}
			Element aircraftList2 = document.getDocumentElement();
			// This overwrites the built-in VERSION, so readers see the asset's revision only after
			// this method has run.
			VERSION = aircraftList2.getAttribute("revision");
			NodeList xmlRows = aircraftList2.getChildNodes();
			Map<String, Integer> columns = new HashMap<String, Integer>();
			for (int row = 0; row < xmlRows.getLength(); row++) {

				// Parse the found row
				Node cellNode = xmlRows.item(row);
				if (cellNode instanceof Element) {

					// Row element found - split its data into columns
					Element acrElement = (Element) cellNode;
					// Re-encoding as ISO-8859-1 and decoding as UTF-8 repairs UTF-8 text read as
					// Latin-1. For example, "Ã©" becomes "é".
					byte[] data = acrElement.getAttribute("data").getBytes("ISO-8859-1");
					String rowData = new String(data, "UTF-8");
					// Without a limit, trailing empty fields are dropped: "A|B||" gives 2 entries.
					String[] possible = rowData.split("\\|");
					if (possible.length > 0) {

						// First row holds column identifiers, later rows hold aircraft data
						if (columns.isEmpty()) {

							for (int column = 0; column < possible.length; column++) {

								// Store column identifier for later lookup
								columns.put(possible[column], Integer.valueOf(column));
							}
						} else {

							// Set up the aircraft information
							Aircraft aircraft = new Aircraft(possible[columns.get("code").intValue()],
									possible[columns.get("label").intValue()]);

							// Add to list
							aircraftList.add(aircraft);
						}
					}
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return aircraftList;
	}

}
