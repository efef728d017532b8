// Part of the local replacement server for the app's web services (see StubServer).
package com.belnovia.stubserver;

import java.io.File;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The control file read by UpdateClientControl (/control/fvClientControl.xml): settings
 * (control.txt), the airline and airport data sets with their revisions, and the messages
 * (messages.txt) meant for the edition (ae) and login state (lgn) of the request. The data sets
 * themselves are /control/airlines.xml and /control/airports.xml, rows in the layout of the
 * bundled airlines.xml and airports.xml. The app replaces its whole list with a data set, so each
 * is the full list: the rows of the set's base file (control.txt, airlines.base and
 * airports.base) with the server's own rows laid over them by code.
 */
final class ControlService {
	private static final String[] AIRLINE_COLUMNS = { "code", "label", "useForRandom", "phoneFree", "phoneOther",
			"isRegionalOnly", "typeaheadHelper" };
	private static final String[] AIRPORT_COLUMNS = { "code", "locationCity", "locationState", "locationCountry",
			"labelBrief", "labelFull", "priority", "listOnlyLookup", "latitude", "longitude" };

	private final World world;

	ControlService(World world) {
		this.world = world;
	}

	/**
	 * The control file needs the app version (cv, as the app appends it, or av) and os; without
	 * them the answer is status 400.
	 */
	void handle(StubServer.Exchange x) throws Exception {
		if (x.path.endsWith("/airlines.xml")) {
			x.sendText(200, "text/xml; charset=utf-8", dataSet("airlines", world.airlineTable, AIRLINE_COLUMNS));
			return;
		} else if (x.path.endsWith("/airports.xml")) {
			x.sendText(200, "text/xml; charset=utf-8", dataSet("airports", world.airportTable, AIRPORT_COLUMNS));
			return;
		} else if (!x.path.endsWith("/fvClientControl.xml")) {
			x.sendText(404, "text/plain; charset=utf-8", "unknown control document\n");
			return;
		}
		String version = (x.param("av") != null) ? x.param("av") : x.param("cv");
		if (version == null || version.isEmpty() || x.param("os") == null) {
			x.sendText(400, "text/plain; charset=utf-8", "av (or cv) and os are required\n");
			return;
		}
		String edition = (x.param("ae") != null) ? x.param("ae") : "FV";
		String login = (x.param("lgn") != null) ? x.param("lgn") : "N";

		StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<fvClientControl version=\"1.0\">\n");
		b.append("  <xconfig>\n");
		for (Map.Entry<String, String> e : world.control.entrySet()) {
			if (e.getKey().startsWith("xconfig.")) {
				b.append("    <add key=\"").append(StubServer.xml(e.getKey().substring("xconfig.".length())))
						.append("\" value=\"").append(StubServer.xml(e.getValue())).append("\"/>\n");
			}
		}
		b.append("  </xconfig>\n");
		b.append("  <dataSet set=\"airlines\" url=\"").append(StubServer.xml(x.base() + "/control/airlines.xml"))
				.append("\" revision=\"").append(StubServer.xml(world.control.get("airlines.revision"))).append("\"/>\n");
		b.append("  <dataSet set=\"airports\" url=\"").append(StubServer.xml(x.base() + "/control/airports.xml"))
				.append("\" revision=\"").append(StubServer.xml(world.control.get("airports.revision"))).append("\"/>\n");
		b.append("  <messages>\n");
		World.Table m = world.messageTable;
		for (String[] row : m.rows) {
			String forEdition = m.get(row, "edition");
			String forLogin = m.get(row, "login");
			if (!(forEdition.equals("*") || forEdition.equals(edition)) || !(forLogin.equals("*") || forLogin.equals(login))) {
				continue;
			}
			b.append("    <message id=\"").append(StubServer.xml(m.get(row, "id")))
					.append("\" type=\"").append(StubServer.xml(m.get(row, "type")))
					.append("\" per=\"").append(StubServer.xml(m.get(row, "per")))
					.append("\" max=\"").append(StubServer.xml(m.get(row, "max")))
					.append("\" act=\"").append(StubServer.xml(m.get(row, "act")))
					.append("\" actlabel=\"").append(StubServer.xml(m.get(row, "actlabel")))
					.append("\" dislabel=\"").append(StubServer.xml(m.get(row, "dislabel")))
					.append("\" title=\"").append(StubServer.xml(m.get(row, "title"))).append("\">")
					.append(StubServer.xml(m.get(row, "content"))).append("</message>\n");
		}
		b.append("  </messages>\n</fvClientControl>\n");
		x.sendText(200, "text/xml; charset=utf-8", b.toString());
	}

	private String dataSet(String set, World.Table table, String[] columns) throws Exception {
		StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n");
		b.append("<dataSet set=\"").append(set).append("\" revision=\"")
				.append(StubServer.xml(world.control.get(set + ".revision"))).append("\">\n");
		b.append("<row data=\"").append(StubServer.xml(String.join("|", columns))).append("\"/>\n");
		Map<String, String> own = new LinkedHashMap<String, String>();
		for (String[] row : table.rows) {
			own.put(table.get(row, "code"), table.join(row, columns));
		}
		String base = world.control.get(set + ".base");
		NodeList rows = (base == null) ? null
				: DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(world.dir, base)).getElementsByTagName("row");
		List<String> header = null;
		for (int k = 0; rows != null && k < rows.getLength(); k++) {
			String[] cells = ((Element) rows.item(k)).getAttribute("data").split("\\|", -1);
			if (header == null) {
				header = Arrays.asList(cells);
				continue;
			}
			String[] row = new String[columns.length];
			for (int c = 0; c < columns.length; c++) {
				int at = header.indexOf(columns[c]);
				row[c] = (at >= 0 && at < cells.length) ? cells[at] : "";
			}
			String data = own.containsKey(row[0]) ? own.remove(row[0]) : String.join("|", row);
			b.append("<row data=\"").append(StubServer.xml(data)).append("\"/>\n");
		}
		for (String data : own.values()) {
			b.append("<row data=\"").append(StubServer.xml(data)).append("\"/>\n");
		}
		b.append("</dataSet>\n");
		return b.toString();
	}
}
