// Part of the local replacement server for the app's web services (see StubServer).
package com.belnovia.stubserver;

import java.time.Duration;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Airport delays, computed from the flights of the schedule around the time of the request:
 * the summary list (t=SUMMARY), the FAA-style status (t=FAADSXML, read by FaaDsXmlHandler), the
 * delay statistics (t=APDXMLv2, read by ApdXmlHandler), and the delay map image.
 */
final class DelayService {
	private static final DateTimeFormatter APD_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");
	private static final DateTimeFormatter FAA_TIME = DateTimeFormatter.ofPattern("MMM dd, yyyy  h:mm a z", Locale.US);

	private final World world;

	DelayService(World world) {
		this.world = world;
	}

	/** Delay figures of one airport in one direction. */
	static final class Stats {
		/**
		 * Cancelled flights are counted twice: once in major and once in cancelled. So cancelled
		 * is always part of major and never adds to total().
		 */
		int onTime, delayed, major, cancelled;
		long delayMinutes;

		int total() {
			return onTime + delayed + major;
		}

		int averageDelay() {
			// Cancelled flights are taken back out of major here, so only flights that operated
			// share delayMinutes. For example, 8 on time, 2 delayed and 3 major (1 of them
			// cancelled) gives 12 operated flights.
			int operated = onTime + delayed + major - cancelled;
			return (operated <= 0) ? 0 : (int) (delayMinutes / operated);
		}

		int percent(int n) {
			// Rounded to the nearest whole percent, so 3 of 13 flights gives 23. Percentages of
			// one Stats need not add to 100: three flights, one in each group, give 33 + 33 + 33 =
			// 99.
			return (total() == 0) ? 0 : Math.round(100f * n / total());
		}

		/** OnTime, Delay, MajorDelay, or LowTraffic when no flight is in the window. */
		String category() {
			// The checks run from worst to best, so the first rule that matches decides. An
			// average of 20 minutes with 4 of 10 flights in major gives MajorDelay, not Delay.
			if (total() == 0) return "LowTraffic";
			if (averageDelay() > 45 || percent(major) >= 30) return "MajorDelay";
			if (averageDelay() >= 15 || percent(delayed + major) >= 30) return "Delay";
			return "OnTime";
		}
	}

	/** Departures (index 0) and arrivals (index 1) of each airport from three hours ago to three hours ahead. */
	Map<String, Stats[]> stats(Instant now) {
		// Every airport gets an entry, even with no flights, so it reports LowTraffic rather than
		// being missing. The insertion order of world.airports is kept, and every answer lists
		// airports in that order.
		Map<String, Stats[]> m = new LinkedHashMap<String, Stats[]>();
		for (World.Airport a : world.airports.values()) {
			m.put(a.code, new Stats[] { new Stats(), new Stats() });
		}
		for (World.Flight f : world.flightsAround(now)) {
			// Each flight is counted twice: by departure time at its origin and by arrival time at
			// its destination. count() applies the six-hour window to each side on its own. A
			// flight that left four hours ago but lands in an hour therefore counts only as an
			// arrival.
			count(m.get(f.schedule.from)[0], f, Duration.between(now, f.schedDep.toInstant()).toMinutes());
			count(m.get(f.schedule.to)[1], f, Duration.between(now, f.schedArr.toInstant()).toMinutes());
		}
		return m;
	}

	private static void count(Stats s, World.Flight f, long minutesAway) {
		// Minutes are negative for the past and truncated toward zero by Duration.toMinutes. The
		// window is inclusive, so exactly 180 minutes either side still counts.
		if (minutesAway < -180 || minutesAway > 180) return;
		if (f.cancelled) {
			s.major++;
			s.cancelled++;
		} else if (f.delay > 45) {
			s.major++;
		} else if (f.delay >= 15) {
			s.delayed++;
		} else {
			s.onTime++;
		}
		if (!f.cancelled) s.delayMinutes += Math.max(0, f.delay);
	}

	private static String worse(String a, String b) {
		// Rank is the position of the name in this string: LowTraffic 0, OnTime 11, Delay 18,
		// MajorDelay 24. indexOf("Delay") finds the standalone word before the one inside
		// MajorDelay. On a tie, a is returned.
		String order = "LowTraffic OnTime Delay MajorDelay";
		return order.indexOf(a) >= order.indexOf(b) ? a : b;
	}

	/**
	 * /delays/data?appid=..&appVer=..&t=SUMMARY|FAADSXML|APDXMLv2 and /delays/map.png?w=..&h=...
	 * A missing or unknown t gets a 400 answer.
	 */
	void handle(StubServer.Exchange x) throws Exception {
		if (x.path.endsWith("/map.png")) {
			map(x);
			return;
		}
		String t = x.param("t");
		Map<String, Stats[]> stats = stats(x.now);
		if ("SUMMARY".equals(t)) {
			StringBuilder b = new StringBuilder("# airports with departure delays: code, average delay, category\n");
			for (Map.Entry<String, Stats[]> e : stats.entrySet()) {
				// SUMMARY looks only at departures (index 0). An airport whose only delays are
				// arrivals is left out.
				String category = e.getValue()[0].category();
				if (category.equals("Delay") || category.equals("MajorDelay")) {
					b.append(e.getKey()).append(' ').append(e.getValue()[0].averageDelay()).append(" min ").append(category).append('\n');
				}
			}
			x.sendText(200, "text/plain; charset=utf-8", b.toString());
		} else if ("APDXMLv2".equals(t)) {
			x.sendText(200, "text/xml; charset=utf-8", apd(stats, x.now));
		} else if ("FAADSXML".equals(t)) {
			x.sendText(200, "text/xml; charset=utf-8", faa(stats, x.now));
		} else {
			x.sendText(400, "text/plain; charset=utf-8", "t must be SUMMARY, FAADSXML or APDXMLv2\n");
		}
	}

	private String apd(Map<String, Stats[]> stats, Instant now) {
		StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<FVAirportDelayResults>\n");
		// The time is written in UTC, but the pattern has no zone, so the text carries no offset.
		b.append("  <DateTime>").append(now.atZone(ZoneOffset.UTC).format(APD_TIME)).append("</DateTime>\n");
		for (Map.Entry<String, Stats[]> e : stats.entrySet()) {
			Stats dep = e.getValue()[0], arr = e.getValue()[1];
			// The airport's category is the worse of its departure and arrival categories. For
			// example, OnTime departures with Delay arrivals give Delay.
			b.append("  <Airport Category=\"").append(worse(dep.category(), arr.category())).append("\">\n");
			b.append("    <AirportCode>").append(e.getKey()).append("</AirportCode>\n");
			appendStatistic(b, "Departures", dep);
			appendStatistic(b, "Arrivals", arr);
			b.append("  </Airport>\n");
		}
		b.append("</FVAirportDelayResults>\n");
		return b.toString();
	}

	private static void appendStatistic(StringBuilder b, String direction, Stats s) {
		b.append("    <DelayStatistic Direction=\"").append(direction).append("\" Category=\"").append(s.category()).append("\">\n");
		String[][] values = {
			{ "Percentage", "OnTime", Integer.toString(s.percent(s.onTime)) },
			{ "Percentage", "Delay", Integer.toString(s.percent(s.delayed)) },
			{ "Percentage", "MajorDelay", Integer.toString(s.percent(s.major)) },
			{ "FlightCount", "OnTime", Integer.toString(s.onTime) },
			{ "FlightCount", "Delay", Integer.toString(s.delayed) },
			{ "FlightCount", "MajorDelay", Integer.toString(s.major) } };
		for (String[] v : values) {
			b.append("      <DelayValue Content=\"").append(v[0]).append("\" Category=\"").append(v[1]).append("\">")
					.append(v[2]).append("</DelayValue>\n");
		}
		b.append("    </DelayStatistic>\n");
	}

	private String faa(Map<String, Stats[]> stats, Instant now) {
		// FAA_TIME ends in z, so this prints the zone name of UTC after the time.
		String updated = now.atZone(java.time.ZoneId.of("UTC")).format(FAA_TIME);
		List<String> closed = new ArrayList<String>(), groundDelay = new ArrayList<String>(), general = new ArrayList<String>();
		StringBuilder airports = new StringBuilder();
		for (Map.Entry<String, Stats[]> e : stats.entrySet()) {
			World.Airport a = world.airports.get(e.getKey());
			// Only airports whose country is exactly "US" appear in this answer. The others are
			// still counted in stats but are skipped here.
			if (!a.country.equals("US")) continue;
			Stats dep = e.getValue()[0], arr = e.getValue()[1];
			String category = worse(dep.category(), arr.category());
			// An airport counts as closed only if it has at least one departure in the window and
			// every departure and arrival is cancelled. An arrival side with no flights passes,
			// since 0 equals 0.
			boolean isClosed = dep.total() > 0 && dep.cancelled == dep.total() && arr.cancelled == arr.total();
			String status;
			String advisory = "";
			if (isClosed) {
				status = "CLOSED";
				closed.add(a.code);
				advisory = "All flights are cancelled.";
			} else if (category.equals("MajorDelay")) {
				status = "MAJOR DELAYS";
				groundDelay.add(a.code);
				// When both directions are MajorDelay, the advisory quotes departures.
				Stats worst = dep.category().equals("MajorDelay") ? dep : arr;
				advisory = "Ground delay program: " + worst.percent(worst.major) + "% of "
						+ (worst == dep ? "departures" : "arrivals") + " are delayed over 45 minutes or cancelled.";
			} else if (category.equals("Delay")) {
				status = "MINOR DELAYS";
				general.add(a.code);
			} else {
				status = "NORMAL";
			}
			airports.append("  <Airport code=\"").append(a.code).append("\">\n");
			airports.append("    <Updated>").append(updated).append("</Updated>\n");
			airports.append("    <Label>").append(StubServer.xml(a.name)).append("</Label>\n");
			airports.append("    <Status>").append(status).append("</Status>\n");
			airports.append("    <Advisory>").append(StubServer.xml(advisory)).append("</Advisory>\n");
			airports.append("    <DepartureDelay>").append(delayText(dep)).append("</DepartureDelay>\n");
			airports.append("    <ArrivalDelay>").append(delayText(arr)).append("</ArrivalDelay>\n");
			airports.append("  </Airport>\n");
		}
		StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<FAADelayStatus>\n");
		b.append("  <NationalStatus>\n    <Updated>").append(updated).append("</Updated>\n");
		codes(b, "ClosedAirports", closed);
		// No airport is ever listed as a ground stop.
		codes(b, "GroundStopAirports", new ArrayList<String>());
		codes(b, "GroundDelayAirports", groundDelay);
		codes(b, "GeneralDelayAirports", general);
		// The per-airport elements are built in their own builder, because the national lists that
		// come first are only complete after the loop.
		b.append("  </NationalStatus>\n").append(airports).append("</FAADelayStatus>\n");
		return b.toString();
	}

	private static String delayText(Stats s) {
		if (s.total() == 0) return "No recent flights";
		int avg = s.averageDelay();
		// The cancelled count is added to either text. For example, an average of 20 minutes with
		// 2 cancelled reads "Average 20 minutes, 2 cancelled".
		String text = (avg < 15) ? "On time or less than 15 minutes" : "Average " + avg + " minutes";
		return (s.cancelled > 0) ? text + ", " + s.cancelled + " cancelled" : text;
	}

	private static void codes(StringBuilder b, String element, List<String> codes) {
		b.append("    <").append(element).append(">");
		for (String c : codes) {
			b.append("<Code>").append(c).append("</Code>");
		}
		b.append("</").append(element).append(">\n");
	}

	/**
	 * /delays/map.png?w=..&h=..: the airports of the United States and Canada placed by position
	 * and coloured by departure delay (green on time, amber delays, red major delays, grey low
	 * traffic).
	 */
	private void map(StubServer.Exchange x) throws Exception {
		int width = FlightStatusService.intParam(x, "w", 480, 64, 2048);
		int height = FlightStatusService.intParam(x, "h", 320, 64, 2048);
		List<double[]> points = new ArrayList<double[]>();
		List<World.Airport> shown = new ArrayList<World.Airport>();
		for (World.Airport a : world.airports.values()) {
			// Airports west of longitude -130 are left out, so the projection frames the mainland
			// rather than stretching to cover far-western points.
			if ((a.country.equals("US") || a.country.equals("Canada")) && a.longitude > -130) {
				points.add(new double[] { a.latitude, a.longitude });
				shown.add(a);
			}
		}
		Canvas c = new Canvas(width, height, 0xeef2e6);
		FlightStatusService.MapProjection p = new FlightStatusService.MapProjection(points.toArray(new double[0][]), width, height, 0, 0.08, 10.0);
		p.drawGrid(c, 0xd3dbc8);
		Map<String, Stats[]> stats = stats(x.now);
		// The dot radius scales with the image: a 480 by 320 map gives 320 / 40 = 8 pixels, and 4
		// is the floor for small images.
		int r = Math.max(4, Math.min(width, height) / 40);
		for (World.Airport a : shown) {
			// The colour follows the departure category only, as in SUMMARY, not the combined
			// category used in the XML answers.
			String category = stats.get(a.code)[0].category();
			int color = category.equals("MajorDelay") ? 0xc62828 : category.equals("Delay") ? 0xf9a825
					: category.equals("OnTime") ? 0x2e7d32 : 0x9e9e9e;
			int[] pt = p.point(a.latitude, a.longitude);
			// The slightly larger dark circle is drawn first, so the coloured dot on top of it
			// keeps a one-pixel outline.
			c.fillCircle(pt[0], pt[1], r + 1, 0x37474f);
			c.fillCircle(pt[0], pt[1], r, color);
		}
		x.send(200, "image/png", c.toPng());
	}
}
