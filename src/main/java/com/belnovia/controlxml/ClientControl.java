package com.belnovia.controlxml;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The parsed control file: the messages of the fvClientControl element and the airline and
 * airport data sets fetched from the URLs it names. A data set has the layout of the bundled
 * airlines.xml and airports.xml assets: row elements whose "data" attribute holds "|"-separated
 * columns, the first row naming the columns.
 */
public class ClientControl extends ControlXmlElement {

	private Vector<Airline> mAirlines = null;
	private Vector<Airport> mAirports = null;
	private Vector<Message> mMessages = new Vector<Message>();

	/**
	 * Any of the nodes may be null: a data set that was not fetched leaves its list null, and a
	 * missing control element leaves the message list empty.
	 */
	public ClientControl(Node clientControlNode, Node airlineDatasetNode, Node airportDatasetNode) {
		if (clientControlNode instanceof Element) {
			// message elements may sit directly under fvClientControl or in a wrapper element
			NodeList messageNodes = ((Element) clientControlNode).getElementsByTagName("message");
			for (int i = 0; i < messageNodes.getLength(); i++) {
				Message message = new Message(messageNodes.item(i));
				if (message.getId() != null)
					mMessages.add(message);
			}
		}

		if (airlineDatasetNode != null) {
			mAirlines = new Vector<Airline>();
			Map<String, Integer> columns = new HashMap<String, Integer>();
			for (Node row = airlineDatasetNode.getFirstChild(); row != null; row = row.getNextSibling()) {
				String[] values = getRow(row);
				if (values == null)
					continue;
				if (columns.isEmpty()) {
					for (int column = 0; column < values.length; column++)
						columns.put(values[column], Integer.valueOf(column));
				} else {
					mAirlines.add(new Airline(getColumn(values, columns, "code"),
							getColumn(values, columns, "label"),
							getColumn(values, columns, "useForRandom"),
							getColumn(values, columns, "phoneFree"),
							getColumn(values, columns, "phoneOther"),
							getColumn(values, columns, "isRegionalOnly"),
							getColumn(values, columns, "typeaheadHelper")));
				}
			}
		}

		if (airportDatasetNode != null) {
			mAirports = new Vector<Airport>();
			Map<String, Integer> columns = new HashMap<String, Integer>();
			for (Node row = airportDatasetNode.getFirstChild(); row != null; row = row.getNextSibling()) {
				String[] values = getRow(row);
				if (values == null)
					continue;
				if (columns.isEmpty()) {
					for (int column = 0; column < values.length; column++)
						columns.put(values[column], Integer.valueOf(column));
				} else {
					// A missing or non-numeric priority counts as 0, as in DefaultAirports.
					int priority = 0;
					try {
						priority = Integer.parseInt(getColumn(values, columns, "priority"));
					} catch (NumberFormatException e) {
					}
					mAirports.add(new Airport(getColumn(values, columns, "code"),
							getColumn(values, columns, "locationCity"),
							getColumn(values, columns, "locationState"),
							getColumn(values, columns, "locationCountry"),
							getColumn(values, columns, "labelBrief"),
							getColumn(values, columns, "labelFull"),
							Integer.valueOf(priority),
							getColumn(values, columns, "listOnlyLookup"),
							getColumn(values, columns, "latitude"),
							getColumn(values, columns, "longitude")));
				}
			}
		}
	}

	/**
	 * The columns of one row element, or null for anything else (text, comments, rows without
	 * data). Like the asset loaders, the attribute text is taken as UTF-8 bytes read as
	 * ISO-8859-1 and decoded again.
	 */
	private String[] getRow(Node row) {
		if (row.getNodeType() != Node.ELEMENT_NODE)
			return null;
		String data = getAttr(row, "data");
		if (data == null || data.equals(""))
			return null;
		try {
			data = new String(data.getBytes("ISO-8859-1"), "UTF-8");
		} catch (java.io.UnsupportedEncodingException e) {
		}
		return data.split("\\|", -1);
	}

	/** The named column of a row, or "" when the header or the row lacks it. */
	private String getColumn(String[] values, Map<String, Integer> columns, String name) {
		Integer column = columns.get(name);
		if (column == null || column.intValue() >= values.length)
			return "";
		return values[column.intValue()];
	}

	public Vector<Airline> getAirlines() {
		return mAirlines;
	}

	public Vector<Airport> getAirports() {
		return mAirports;
	}

	public Vector<Message> getMessages() {
		return mMessages;
	}
}
