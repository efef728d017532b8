// Part of the local replacement server for the app's web services (see StubServer).
package com.belnovia.stubserver;

import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * Flight status (the XML read by FvXmlHandler), airport boards and the airports that have them
 * (the tab-separated feed read by FvBatchParser and FIDSAirportQuery), and flight map images.
 */
final class FlightStatusService {
	private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd");
	private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HH:mm:ss");
	private static final DateTimeFormatter QUERY_DATE = DateTimeFormatter.ofPattern("yyyyMMdd");
	private static final DateTimeFormatter BATCH = DateTimeFormatter.ofPattern("M/d/yyyy H:mm");

	private final World world;

	FlightStatusService(World world) {
		this.world = world;
	}

	// ---------------------------------------------------------------- flight status

	/**
	 * /fvxml/flights and /fvxml/test. Fields: acid (airline and number, or "random" with
	 * simplestatus=A, numberofflights and al), depdate or arrdate (yyyyMMdd, local), depap, arrap,
	 * al and dephr (HHmm) for a route. A request that names no flight, or names one that does not
	 * fly, gets an empty result list.
	 */
	void handleStatus(StubServer.Exchange x) throws Exception {
		List<World.Flight> results = new ArrayList<World.Flight>();
		String acid = x.param("acid");
		String depap = upper(x.param("depap"));
		String arrap = upper(x.param("arrap"));
		try {
			if (acid != null && acid.equalsIgnoreCase("random")) {
				results = sample(x);
			} else if (acid != null && !acid.isEmpty()) {
				results = byFlight(x, acid, depap);
			} else if (depap != null && arrap != null) {
				results = byRoute(x, depap, arrap);
			}
		} catch (java.time.format.DateTimeParseException e) {
			results = new ArrayList<World.Flight>();
		}
		StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<FlightViewResults>\n");
		for (World.Flight f : results) {
			appendFlight(b, f, x.base());
		}
		b.append("</FlightViewResults>\n");
		x.sendText(200, "text/xml; charset=utf-8", b.toString());
	}

	private List<LocalDate> candidateDates(StubServer.Exchange x, World.Schedule s) {
		List<LocalDate> dates = new ArrayList<LocalDate>();
		String depdate = x.param("depdate");
		String arrdate = x.param("arrdate");
		if (depdate != null && !depdate.isEmpty()) {
			dates.add(LocalDate.parse(depdate, QUERY_DATE));
		} else if (arrdate != null && !arrdate.isEmpty()) {
			LocalDate arrival = LocalDate.parse(arrdate, QUERY_DATE);
			for (int d = -2; d <= 1; d++) {
				dates.add(arrival.plusDays(d));
			}
		} else {
			LocalDate today = x.now.atZone(world.airports.get(s.from).zone).toLocalDate();
			for (int d = -1; d <= 1; d++) {
				dates.add(today.plusDays(d));
			}
		}
		return dates;
	}

	private boolean arrivalDateMatches(StubServer.Exchange x, World.Flight f) {
		String arrdate = x.param("arrdate");
		String depdate = x.param("depdate");
		if ((depdate == null || depdate.isEmpty()) && arrdate != null && !arrdate.isEmpty()) {
			return f.schedArr.toLocalDate().equals(LocalDate.parse(arrdate, QUERY_DATE));
		}
		return true;
	}

	private List<World.Flight> byFlight(StubServer.Exchange x, String acid, String depap) {
		List<World.Flight> results = new ArrayList<World.Flight>();
		String[] id = world.parseFlightId(acid);
		if (id == null) {
			return results;
		}
		for (World.Schedule s : world.schedules) {
			boolean operating = s.airline.equals(id[0]) && World.sameNumber(s.number, id[1]);
			String[] marketing = null;
			for (String[] cs : s.codeshares) {
				if (cs[0].equals(id[0]) && World.sameNumber(cs[1], id[1])) {
					marketing = cs;
				}
			}
			if (!operating && marketing == null) continue;
			if (depap != null && !depap.isEmpty() && !s.from.equals(depap)) continue;
			for (LocalDate date : candidateDates(x, s)) {
				World.Flight f = world.flight(s, date, x.now);
				if (f == null || !arrivalDateMatches(x, f)) continue;
				results.add(operating ? f : World.asCodeshare(f, marketing));
			}
		}
		World.sortByDeparture(results);
		return results;
	}

	private List<World.Flight> byRoute(StubServer.Exchange x, String depap, String arrap) {
		List<World.Flight> results = new ArrayList<World.Flight>();
		String al = upper(x.param("al"));
		String dephr = x.param("dephr");
		int wanted = -1;
		if (dephr != null && dephr.length() == 4 && World.isDigits(dephr)) {
			wanted = Integer.parseInt(dephr.substring(0, 2)) * 60 + Integer.parseInt(dephr.substring(2));
		}
		for (World.Schedule s : world.schedules) {
			if (!s.from.equals(depap) || !s.to.equals(arrap)) continue;
			for (LocalDate date : candidateDates(x, s)) {
				World.Flight f = world.flight(s, date, x.now);
				if (f == null || !arrivalDateMatches(x, f)) continue;
				if (wanted >= 0) {
					int minutes = s.depart.getHour() * 60 + s.depart.getMinute();
					if (Math.abs(minutes - wanted) > 180) continue;
				}
				for (World.Flight sold : World.withCodeshares(f)) {
					if (al == null || al.isEmpty() || sold.airline.equals(al)) {
						results.add(sold);
					}
				}
			}
		}
		World.sortByDeparture(results);
		return results;
	}

	/**
	 * A random sample: flights now on their way (simplestatus=A), of airline al when it has any,
	 * else of any airline; when none is on its way, flights leaving or arriving within the next
	 * hours.
	 */
	private List<World.Flight> sample(StubServer.Exchange x) {
		String al = upper(x.param("al"));
		boolean activeOnly = "A".equalsIgnoreCase(x.param("simplestatus"));
		int count = 1;
		try {
			count = Math.max(1, Integer.parseInt(x.param("numberofflights")));
		} catch (Exception e) {
			// one flight when the count is missing or not a number
		}
		List<World.Flight> pool = new ArrayList<World.Flight>();
		for (World.Flight f : world.flightsAround(x.now)) {
			boolean near = Math.abs(Duration.between(x.now, f.schedDep.toInstant()).toMinutes()) <= 360;
			if (activeOnly ? f.active() : near) pool.add(f);
		}
		if (pool.isEmpty()) {
			for (World.Flight f : world.flightsAround(x.now)) {
				if (Math.abs(Duration.between(x.now, f.schedDep.toInstant()).toMinutes()) <= 360) pool.add(f);
			}
		}
		if (al != null && !al.isEmpty()) {
			List<World.Flight> ofAirline = new ArrayList<World.Flight>();
			for (World.Flight f : pool) {
				if (f.airline.equals(al)) ofAirline.add(f);
			}
			if (!ofAirline.isEmpty()) pool = ofAirline;
		}
		Collections.shuffle(pool, new Random());
		return new ArrayList<World.Flight>(pool.subList(0, Math.min(count, pool.size())));
	}

	private void appendFlight(StringBuilder b, World.Flight f, String base) {
		World.Schedule s = f.schedule;
		String status = f.status();
		World.Airline airline = world.airlines.get(f.airline);
		b.append("  <Flight>\n");
		b.append("    <AirlineCode>").append(StubServer.xml(f.airline)).append("</AirlineCode>\n");
		if (airline != null) {
			b.append("    <AirlineName>").append(StubServer.xml(airline.name)).append("</AirlineName>\n");
		}
		b.append("    <FlightNumber>").append(f.number).append("</FlightNumber>\n");
		if (f.codeshare) {
			b.append("    <CodeShare><AirlineCode>").append(s.airline).append("</AirlineCode><FlightNumber>")
					.append(s.number).append("</FlightNumber></CodeShare>\n");
		}
		b.append("    <FlightStatus><").append(status).append("/></FlightStatus>\n");

		b.append("    <Departure>\n");
		appendAirport(b, world.airports.get(s.from));
		appendTime(b, "Scheduled", "GateTime", f.schedDep.toInstant(), s.from);
		if (!f.cancelled) {
			if (status.equals("Scheduled") || status.equals("Delayed")) {
				appendTime(b, "Estimated", "GateTime", f.out, s.from);
			} else {
				appendTime(b, "Actual", "GateTime", f.out, s.from);
				if (!status.equals("OutGate")) {
					appendTime(b, "Actual", "RunwayTime", f.takeoff, s.from);
				}
			}
		}
		b.append("      <Terminal>").append(world.terminal(f, s.from)).append("</Terminal>\n");
		b.append("      <Gate>").append(world.gate(f, s.from)).append("</Gate>\n");
		b.append("    </Departure>\n");

		b.append("    <Arrival>\n");
		appendAirport(b, world.airports.get(s.to));
		appendTime(b, "Scheduled", "GateTime", f.schedArr.toInstant(), s.to);
		if (!f.cancelled) {
			if (status.equals("InGate")) {
				appendTime(b, "Actual", "RunwayTime", f.landing, s.to);
				appendTime(b, "Actual", "GateTime", f.in, s.to);
			} else {
				appendTime(b, "Estimated", "GateTime", f.in, s.to);
				if (status.equals("Landed")) {
					appendTime(b, "Actual", "RunwayTime", f.landing, s.to);
				}
			}
		}
		b.append("      <Terminal>").append(world.terminal(f, s.to)).append("</Terminal>\n");
		b.append("      <Gate>").append(world.gate(f, s.to)).append("</Gate>\n");
		b.append("      <Baggage>").append(world.baggage(f)).append("</Baggage>\n");
		b.append("    </Arrival>\n");

		b.append("    <FlightDuration><Time>").append(hms(s.duration * 60L)).append("</Time></FlightDuration>\n");
		if (status.equals("InAir")) {
			long remaining = Duration.between(f.computedAt, f.landing).getSeconds();
			b.append("    <RelativeTime><Time>").append(hms(remaining)).append("</Time></RelativeTime>\n");
			b.append("    <Altitude>").append(altitude(f)).append("</Altitude>\n");
			b.append("    <Speed>").append(speed(f)).append("</Speed>\n");
		}
		b.append("    <AircraftType>").append(s.aircraft).append("</AircraftType>\n");
		b.append("    <TailNumber>").append(world.tailNumber(f)).append("</TailNumber>\n");
		b.append("    <SchedInfoPresent>Y</SchedInfoPresent>\n");
		b.append("    <NumLegs>1</NumLegs>\n");
		b.append("    <Map>").append(StubServer.xml(base + "/map/flight.png?size=regular&acid=" + s.airline + s.number
				+ "&depap=" + s.from + "&arrap=" + s.to + "&depdate=" + f.date.format(QUERY_DATE))).append("</Map>\n");
		World.Flight prev = world.previousLeg(f);
		if (prev != null) {
			b.append("    <AircraftPreviousFlightLeg>\n");
			b.append("      <AirlineCode>").append(prev.airline).append("</AirlineCode>\n");
			b.append("      <FlightNumber>").append(prev.number).append("</FlightNumber>\n");
			b.append("      <Arrival>\n");
			b.append("        <AirportCode>").append(prev.schedule.to).append("</AirportCode>\n");
			appendTime(b, "Scheduled", "GateTime", prev.schedArr.toInstant(), prev.schedule.to);
			b.append("      </Arrival>\n");
			b.append("    </AircraftPreviousFlightLeg>\n");
		}
		b.append("  </Flight>\n");
	}

	private static void appendAirport(StringBuilder b, World.Airport a) {
		b.append("      <AirportCode>").append(a.code).append("</AirportCode>\n");
		b.append("      <AirportName>").append(StubServer.xml(a.name)).append("</AirportName>\n");
		b.append("      <CityName>").append(StubServer.xml(a.city)).append("</CityName>\n");
		if (!a.state.isEmpty()) {
			b.append("      <StateId>").append(StubServer.xml(a.state)).append("</StateId>\n");
		}
		b.append("      <CountryId>").append(StubServer.xml(a.country)).append("</CountryId>\n");
	}

	private void appendTime(StringBuilder b, String type, String timeType, Instant t, String airport) {
		ZonedDateTime local = t.atZone(world.airports.get(airport).zone);
		ZonedDateTime utc = t.atZone(ZoneOffset.UTC);
		b.append("      <DateTime><").append(type).append("/><").append(timeType).append("/>")
				.append("<Date utc=\"").append(utc.format(DATE)).append("\">").append(local.format(DATE)).append("</Date>")
				.append("<Time utc=\"").append(utc.format(TIME)).append("\">").append(local.format(TIME)).append("</Time>")
				.append("</DateTime>\n");
	}

	static String hms(long seconds) {
		if (seconds < 0) seconds = 0;
		return String.format(java.util.Locale.ROOT, "%02d:%02d:%02d", seconds / 3600, (seconds / 60) % 60, seconds % 60);
	}

	/** Climb for 20 minutes after takeoff, descend for 25 minutes before landing. */
	private static double cruiseFraction(World.Flight f) {
		double sinceTakeoff = Duration.between(f.takeoff, f.computedAt).getSeconds() / 60.0;
		double toLanding = Duration.between(f.computedAt, f.landing).getSeconds() / 60.0;
		return Math.max(0.05, Math.min(1.0, Math.min(sinceTakeoff / 20.0, toLanding / 25.0)));
	}

	static int altitude(World.Flight f) {
		int cruise = (f.schedule.duration < 90) ? 24000 : 36000;
		return (int) (Math.round(cruise * cruiseFraction(f) / 100.0) * 100);
	}

	static int speed(World.Flight f) {
		return (int) Math.round(250 + (470 - 250) * cruiseFraction(f));
	}

	private static String upper(String s) {
		return (s == null) ? null : s.toUpperCase();
	}

	// ---------------------------------------------------------------- airport boards

	private static final String[] BOARD_COLUMNS = { "AirlineCode", "FlightNumber", "SchedDepAirportCode",
			"SchedArrAirportCode", "SchedDepartureUtc", "SchedArrivalUtc", "SchedDepartureLocal", "SchedArrivalLocal",
			"Status", "OpAirlineCode", "OpFlightNumber", "LatestDepartureLocal", "LatestDepartureUtc",
			"LatestDepartureType", "LatestDepartureAccuracy", "LatestArrivalLocal", "LatestArrivalUtc",
			"LatestArrivalType", "LatestArrivalAccuracy", "DepTerminal", "DepGate", "ArrTerminal", "ArrGate",
			"Baggage", "AircraftType", "TailNumber", "RemainingTime", "Altitude", "Speed" };

	/**
	 * /fids/cfids. Without apt: the airports that have boards (a header line, then the codes
	 * separated by tabs). With apt and dir=Arrivals or Departures: that airport's flights from
	 * three hours ago to twelve hours ahead, one tab-separated row each under a header row.
	 */
	void handleBoards(StubServer.Exchange x) throws Exception {
		String apt = upper(x.param("apt"));
		if (apt == null || apt.isEmpty()) {
			StringBuilder b = new StringBuilder("# airports with arrival and departure boards\nAirportCodes\n");
			boolean first = true;
			for (World.Airport a : world.airports.values()) {
				if (!a.fids) continue;
				if (!first) b.append('\t');
				b.append(a.code);
				first = false;
			}
			b.append('\n');
			x.sendText(200, "text/plain; charset=utf-8", b.toString());
			return;
		}
		String dir = x.param("dir");
		boolean departures = "Departures".equalsIgnoreCase(dir);
		if (!departures && !"Arrivals".equalsIgnoreCase(dir)) {
			x.sendText(400, "text/plain; charset=utf-8", "dir must be Arrivals or Departures\n");
			return;
		}
		StringBuilder b = new StringBuilder("# ").append(departures ? "Departures" : "Arrivals").append(' ').append(apt).append('\n');
		b.append(String.join("\t", BOARD_COLUMNS)).append('\n');
		World.Airport airport = world.airports.get(apt);
		if (airport != null && airport.fids) {
			List<World.Flight> rows = new ArrayList<World.Flight>();
			for (World.Flight f : world.flightsAround(x.now)) {
				String at = departures ? f.schedule.from : f.schedule.to;
				Instant t = departures ? f.schedDep.toInstant() : f.schedArr.toInstant();
				long minutes = Duration.between(x.now, t).toMinutes();
				if (at.equals(apt) && minutes >= -180 && minutes <= 720) {
					rows.addAll(World.withCodeshares(f));
				}
			}
			if (!departures) {
				Collections.sort(rows, (p, q) -> p.schedArr.toInstant().compareTo(q.schedArr.toInstant()));
			}
			for (World.Flight f : rows) {
				appendBoardRow(b, f);
			}
		}
		x.sendText(200, "text/plain; charset=utf-8", b.toString());
	}

	private void appendBoardRow(StringBuilder b, World.Flight f) {
		World.Schedule s = f.schedule;
		String status = f.status();
		World.Airport from = world.airports.get(s.from);
		World.Airport to = world.airports.get(s.to);
		Instant latestDep = null, latestArr = null;
		String depType = "", depAccuracy = "", arrType = "", arrAccuracy = "";
		if (!f.cancelled) {
			if (status.equals("Scheduled") || status.equals("Delayed")) {
				latestDep = f.out; depType = "Estimated"; depAccuracy = "GateTime";
			} else if (status.equals("OutGate")) {
				latestDep = f.out; depType = "Actual"; depAccuracy = "GateTime";
			} else {
				latestDep = f.takeoff; depType = "Actual"; depAccuracy = "RunwayTime";
			}
			if (status.equals("InGate")) {
				latestArr = f.in; arrType = "Actual"; arrAccuracy = "GateTime";
			} else if (status.equals("Landed")) {
				latestArr = f.landing; arrType = "Actual"; arrAccuracy = "RunwayTime";
			} else {
				latestArr = f.in; arrType = "Estimated"; arrAccuracy = "GateTime";
			}
		}
		boolean inAir = status.equals("InAir");
		String[] cells = {
			f.airline, f.number, s.from, s.to,
			batch(f.schedDep.toInstant(), ZoneOffset.UTC), batch(f.schedArr.toInstant(), ZoneOffset.UTC),
			batch(f.schedDep.toInstant(), from.zone), batch(f.schedArr.toInstant(), to.zone),
			status, f.codeshare ? s.airline : "", f.codeshare ? s.number : "",
			batch(latestDep, from.zone), batch(latestDep, ZoneOffset.UTC), depType, depAccuracy,
			batch(latestArr, to.zone), batch(latestArr, ZoneOffset.UTC), arrType, arrAccuracy,
			world.terminal(f, s.from), world.gate(f, s.from), world.terminal(f, s.to), world.gate(f, s.to),
			world.baggage(f), s.aircraft, world.tailNumber(f),
			inAir ? hms(Duration.between(f.computedAt, f.landing).getSeconds()) : "",
			inAir ? Integer.toString(altitude(f)) : "", inAir ? Integer.toString(speed(f)) : ""
		};
		b.append(String.join("\t", cells)).append('\n');
	}

	private static String batch(Instant t, java.time.ZoneId zone) {
		return (t == null) ? "" : t.atZone(zone).format(BATCH);
	}

	// ---------------------------------------------------------------- flight map

	/**
	 * /map/flight.png: the route from depap to arrap with the flown part (pctcomplete) and the
	 * aircraft's place, imgwidth by imgheight pixels (size=large or regular sets the default),
	 * imgoffsety pixels kept free at the top. Unknown airports get a 400 answer.
	 */
	void handleMap(StubServer.Exchange x) throws Exception {
		World.Airport from = world.airports.get(upper(String.valueOf(x.param("depap"))));
		World.Airport to = world.airports.get(upper(String.valueOf(x.param("arrap"))));
		if (from == null || to == null) {
			x.sendText(400, "text/plain; charset=utf-8", "depap and arrap must name known airports\n");
			return;
		}
		boolean large = !"regular".equalsIgnoreCase(x.param("size"));
		int width = intParam(x, "imgwidth", large ? 640 : 320, 64, 2048);
		int height = intParam(x, "imgheight", large ? 480 : 240, 64, 2048);
		int offset = intParam(x, "imgoffsety", 0, 0, height / 2);
		int pct = intParam(x, "pctcomplete", 0, 0, 100);

		Canvas c = new Canvas(width, height, 0xcfe3f0);
		MapProjection p = new MapProjection(new double[][] { { from.latitude, from.longitude }, { to.latitude, to.longitude } },
				width, height - offset, offset, 0.35, 6.0);
		p.drawGrid(c, 0xb4cbdb);
		int[] a = p.point(from.latitude, from.longitude);
		int[] z = p.point(to.latitude, to.longitude);
		int[] m = { a[0] + (z[0] - a[0]) * pct / 100, a[1] + (z[1] - a[1]) * pct / 100 };
		c.dashedLine(a[0], a[1], z[0], z[1], 6, 0x5a6e7d);
		c.line(a[0], a[1], m[0], m[1], 3, 0x1f5fa8);
		c.fillCircle(a[0], a[1], 6, 0x2e8b3a);
		c.fillCircle(z[0], z[1], 6, 0xb3261e);
		c.fillCircle(m[0], m[1], 5, 0x10243a);
		x.send(200, "image/png", c.toPng());
	}

	static int intParam(StubServer.Exchange x, String name, int fallback, int min, int max) {
		try {
			return Math.max(min, Math.min(max, Integer.parseInt(x.param(name))));
		} catch (Exception e) {
			return fallback;
		}
	}

	/** Places latitude and longitude in an image: a box around the given points, kept in proportion. */
	static final class MapProjection {
		final double minLat, maxLat, minLon, maxLon, scale, xCos;
		final int width, height, top;

		MapProjection(double[][] points, int width, int height, int top, double margin, double minSpan) {
			double a = 90, b = -90, c = 180, d = -180;
			for (double[] pt : points) {
				a = Math.min(a, pt[0]); b = Math.max(b, pt[0]);
				c = Math.min(c, pt[1]); d = Math.max(d, pt[1]);
			}
			double latSpan = Math.max(minSpan, b - a), lonSpan = Math.max(minSpan, d - c);
			double midLat = (a + b) / 2, midLon = (c + d) / 2;
			latSpan *= 1 + 2 * margin;
			lonSpan *= 1 + 2 * margin;
			xCos = Math.cos(Math.toRadians(midLat));
			double s = Math.min(width / (lonSpan * xCos), height / latSpan);
			this.scale = s;
			this.width = width;
			this.height = height;
			this.top = top;
			minLat = midLat - height / s / 2;
			maxLat = midLat + height / s / 2;
			minLon = midLon - width / (s * xCos) / 2;
			maxLon = midLon + width / (s * xCos) / 2;
		}

		int[] point(double lat, double lon) {
			int x = (int) Math.round((lon - minLon) * xCos * scale);
			int y = top + (int) Math.round((maxLat - lat) * scale);
			return new int[] { x, y };
		}

		void drawGrid(Canvas c, int color) {
			double step = (maxLon - minLon > 60) ? 20 : (maxLon - minLon > 20 ? 10 : 5);
			for (double lon = Math.ceil(minLon / step) * step; lon <= maxLon; lon += step) {
				int[] p0 = point(maxLat, lon), p1 = point(minLat, lon);
				c.line(p0[0], p0[1], p1[0], p1[1], 1, color);
			}
			for (double lat = Math.ceil(minLat / step) * step; lat <= maxLat; lat += step) {
				int[] p0 = point(lat, minLon), p1 = point(lat, maxLon);
				c.line(p0[0], p0[1], p1[0], p1[1], 1, color);
			}
		}
	}
}
