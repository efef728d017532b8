// Part of the local replacement server for the app's web services (see StubServer).
package com.belnovia.stubserver;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.DayOfWeek;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

/**
 * The server's data: airlines, airports and the flight schedule read from the data directory,
 * and the flights of any date computed from the schedule. A flight's delay, taxi times and gates
 * follow from its number and date, and its status from the time of the request.
 */
final class World {

	/** A "|"-separated table: the first non-comment line names the columns. */
	static final class Table {
		final String[] header;
		final List<String[]> rows = new ArrayList<String[]>();

		Table(File file) throws IOException {
			String[] head = null;
			for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
				if (line.trim().isEmpty() || line.startsWith("#")) {
					continue;
				}
				String[] cells = line.split("\\|", -1);
				if (head == null) {
					head = cells;
				} else {
					rows.add(cells);
				}
			}
			header = (head != null) ? head : new String[0];
		}

		String get(String[] row, String column) {
			for (int k = 0; k < header.length; k++) {
				if (header[k].equals(column)) {
					return (k < row.length) ? row[k].trim() : "";
				}
			}
			return "";
		}

		/** The row's cells for the given columns, joined with "|". */
		String join(String[] row, String[] columns) {
			StringBuilder b = new StringBuilder();
			for (int k = 0; k < columns.length; k++) {
				if (k > 0) {
					b.append('|');
				}
				b.append(get(row, columns[k]));
			}
			return b.toString();
		}
	}

	static final class Airline {
		String code;
		String name;
	}

	static final class Airport {
		String code;
		String city;
		String state;
		String country;
		String name;
		double latitude;
		double longitude;
		ZoneId zone;
		int climateMean;
		int climateSwing;
		String[] terminals;
		boolean fids;
	}

	static final class Schedule {
		String airline;
		String number;
		String from;
		String to;
		LocalTime depart;
		int duration;
		Set<DayOfWeek> days;
		String aircraft;
		List<String[]> codeshares = new ArrayList<String[]>();
		String prevleg;

		String key() {
			return airline + number;
		}
	}

	/** One flight of a schedule on one date, as sold under one airline and number. */
	static final class Flight {
		Schedule schedule;
		String airline;          // as sold; the operating airline for the operating flight
		String number;
		boolean codeshare;       // sold by another airline than the one flying it
		LocalDate date;          // local departure date
		ZonedDateTime schedDep;  // at the departure airport
		ZonedDateTime schedArr;  // at the arrival airport
		int delay;               // minutes, may be negative
		boolean cancelled;
		Instant out;
		Instant takeoff;
		Instant landing;
		Instant in;
		Instant computedAt;

		/**
		 * The status token of the app's flight status feed at the given time: Scheduled,
		 * Delayed, OutGate, InAir, Landed, InGate or Cancelled.
		 */
		String status() {
			Instant now = computedAt;
			if (cancelled) return "Cancelled";
			if (now.isBefore(out)) return delay >= 15 ? "Delayed" : "Scheduled";
			if (now.isBefore(takeoff)) return "OutGate";
			if (now.isBefore(landing)) return "InAir";
			if (now.isBefore(in)) return "Landed";
			return "InGate";
		}

		boolean active() {
			String s = status();
			return s.equals("OutGate") || s.equals("InAir");
		}

		int seed(String salt) {
			return (schedule.key() + date + salt).hashCode();
		}
	}

	final Map<String, Airline> airlines = new LinkedHashMap<String, Airline>();
	final Map<String, Airport> airports = new LinkedHashMap<String, Airport>();
	final List<Schedule> schedules = new ArrayList<Schedule>();
	final Table airlineTable;
	final Table airportTable;
	final Table messageTable;
	final Map<String, String> control;
	final Map<String, String> passwordRules;
	final File dir;

	World(File dir) throws IOException {
		this.dir = dir;
		airlineTable = new Table(new File(dir, "airlines.txt"));
		for (String[] row : airlineTable.rows) {
			Airline a = new Airline();
			a.code = airlineTable.get(row, "code");
			a.name = airlineTable.get(row, "label");
			airlines.put(a.code, a);
		}
		airportTable = new Table(new File(dir, "airports.txt"));
		for (String[] row : airportTable.rows) {
			Airport a = new Airport();
			a.code = airportTable.get(row, "code");
			a.city = airportTable.get(row, "locationCity");
			a.state = airportTable.get(row, "locationState");
			a.country = airportTable.get(row, "locationCountry");
			a.name = airportTable.get(row, "labelFull");
			a.latitude = Double.parseDouble(airportTable.get(row, "latitude"));
			a.longitude = Double.parseDouble(airportTable.get(row, "longitude"));
			a.zone = ZoneId.of(airportTable.get(row, "timezone"));
			String[] climate = airportTable.get(row, "climate").split("/");
			a.climateMean = Integer.parseInt(climate[0]);
			a.climateSwing = Integer.parseInt(climate[1]);
			a.terminals = airportTable.get(row, "terminals").split(",");
			a.fids = airportTable.get(row, "fids").equals("1");
			airports.put(a.code, a);
		}
		Table flights = new Table(new File(dir, "flights.txt"));
		for (String[] row : flights.rows) {
			Schedule s = new Schedule();
			s.airline = flights.get(row, "airline");
			s.number = flights.get(row, "number");
			s.from = flights.get(row, "from");
			s.to = flights.get(row, "to");
			s.depart = LocalTime.parse(flights.get(row, "depart"));
			s.duration = Integer.parseInt(flights.get(row, "duration"));
			String days = flights.get(row, "days");
			s.days = EnumSet.noneOf(DayOfWeek.class);
			for (int d = 1; d <= 7; d++) {
				if (days.equals("daily") || days.indexOf((char) ('0' + d)) >= 0) {
					s.days.add(DayOfWeek.of(d));
				}
			}
			s.aircraft = flights.get(row, "aircraft");
			for (String cs : flights.get(row, "codeshares").split(" ")) {
				if (!cs.isEmpty()) {
					s.codeshares.add(splitFlightId(cs));
				}
			}
			s.prevleg = flights.get(row, "prevleg");
			if (!airports.containsKey(s.from) || !airports.containsKey(s.to) || !airlines.containsKey(s.airline)) {
				throw new IOException("flights.txt: unknown airline or airport in " + s.key());
			}
			schedules.add(s);
		}
		messageTable = new Table(new File(dir, "messages.txt"));
		control = readProperties(new File(dir, "control.txt"));
		passwordRules = readProperties(new File(dir, "password_rules.txt"));
	}

	static Map<String, String> readProperties(File file) throws IOException {
		Map<String, String> m = new LinkedHashMap<String, String>();
		for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
			if (line.trim().isEmpty() || line.startsWith("#") || line.indexOf('=') < 0) {
				continue;
			}
			int eq = line.indexOf('=');
			m.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
		}
		return m;
	}

	/**
	 * Splits a flight id such as "AA100" or "B6415" into airline and number, the airline being
	 * the longest known code that prefixes it (a two-character code otherwise). Null if there
	 * is no number.
	 */
	String[] parseFlightId(String id) {
		if (id == null) return null;
		id = id.trim().toUpperCase();
		for (int len = 3; len >= 2; len--) {
			if (id.length() > len && airlines.containsKey(id.substring(0, len)) && isDigits(id.substring(len))) {
				return new String[] { id.substring(0, len), id.substring(len) };
			}
		}
		if (id.length() > 2 && isDigits(id.substring(2))) {
			return new String[] { id.substring(0, 2), id.substring(2) };
		}
		return null;
	}

	private static String[] splitFlightId(String id) {
		int k = 2;
		while (k < id.length() && !Character.isDigit(id.charAt(k))) k++;
		return new String[] { id.substring(0, k), id.substring(k) };
	}

	static boolean isDigits(String s) {
		if (s.isEmpty()) return false;
		for (int k = 0; k < s.length(); k++) {
			if (!Character.isDigit(s.charAt(k))) return false;
		}
		return true;
	}

	static boolean sameNumber(String a, String b) {
		return stripZeros(a).equals(stripZeros(b));
	}

	private static String stripZeros(String s) {
		int k = 0;
		while (k < s.length() - 1 && s.charAt(k) == '0') k++;
		return s.substring(k);
	}

	Schedule schedule(String key) {
		for (Schedule s : schedules) {
			if (s.key().equals(key)) return s;
		}
		return null;
	}

	/**
	 * The operating flight of a schedule departing on the given local date, as seen at the
	 * given time; null when the schedule does not fly that day.
	 */
	Flight flight(Schedule s, LocalDate date, Instant now) {
		if (!s.days.contains(date.getDayOfWeek())) {
			return null;
		}
		Flight f = new Flight();
		f.schedule = s;
		f.airline = s.airline;
		f.number = s.number;
		f.date = date;
		f.computedAt = now;
		f.schedDep = ZonedDateTime.of(date, s.depart, airports.get(s.from).zone);
		f.schedArr = f.schedDep.plusMinutes(s.duration).withZoneSameInstant(airports.get(s.to).zone);

		Random r = new Random(f.seed(""));
		int p = r.nextInt(100);
		int delay;
		boolean cancelled = false;
		if (p < 2) {
			cancelled = true;
			delay = 0;
		} else if (p < 62) {
			delay = r.nextInt(11) - 4;
		} else if (p < 87) {
			delay = 15 + r.nextInt(31);
		} else {
			delay = 46 + r.nextInt(105);
		}
		int taxiOut = 8 + r.nextInt(11);
		int taxiIn = 4 + r.nextInt(7);
		// Delays and cancellations become known on the day before departure.
		if (Duration.between(now, f.schedDep.toInstant()).toHours() >= 24) {
			delay = 0;
			cancelled = false;
		}
		f.delay = delay;
		f.cancelled = cancelled;
		f.out = f.schedDep.toInstant().plusSeconds(delay * 60L);
		f.takeoff = f.out.plusSeconds(taxiOut * 60L);
		f.in = f.schedArr.toInstant().plusSeconds(delay * 60L);
		f.landing = f.in.minusSeconds(taxiIn * 60L);
		if (!f.landing.isAfter(f.takeoff)) {
			f.landing = f.takeoff.plusSeconds(60);
		}
		return f;
	}

	/** The same flight as sold under a codeshare number. */
	static Flight asCodeshare(Flight f, String[] marketing) {
		Flight c = new Flight();
		c.schedule = f.schedule;
		c.airline = marketing[0];
		c.number = marketing[1];
		c.codeshare = true;
		c.date = f.date;
		c.schedDep = f.schedDep;
		c.schedArr = f.schedArr;
		c.delay = f.delay;
		c.cancelled = f.cancelled;
		c.out = f.out;
		c.takeoff = f.takeoff;
		c.landing = f.landing;
		c.in = f.in;
		c.computedAt = f.computedAt;
		return c;
	}

	/** The operating flight and its codeshares. */
	static List<Flight> withCodeshares(Flight f) {
		List<Flight> list = new ArrayList<Flight>();
		list.add(f);
		for (String[] cs : f.schedule.codeshares) {
			list.add(asCodeshare(f, cs));
		}
		return list;
	}

	/** Every operating flight departing yesterday, today or tomorrow (local dates at its airport). */
	List<Flight> flightsAround(Instant now) {
		List<Flight> list = new ArrayList<Flight>();
		for (Schedule s : schedules) {
			LocalDate today = now.atZone(airports.get(s.from).zone).toLocalDate();
			for (int d = -1; d <= 1; d++) {
				Flight f = flight(s, today.plusDays(d), now);
				if (f != null) list.add(f);
			}
		}
		sortByDeparture(list);
		return list;
	}

	static void sortByDeparture(List<Flight> list) {
		Collections.sort(list, (a, b) -> {
			int c = a.schedDep.toInstant().compareTo(b.schedDep.toInstant());
			return (c != 0) ? c : (a.airline + a.number).compareTo(b.airline + b.number);
		});
	}

	/** The flight that brings the aircraft: the latest one of prevleg arriving before f leaves. */
	Flight previousLeg(Flight f) {
		Schedule p = schedule(f.schedule.prevleg);
		if (p == null) return null;
		Flight best = null;
		for (int d = -2; d <= 0; d++) {
			Flight candidate = flight(p, f.date.plusDays(d), f.computedAt);
			if (candidate != null && !candidate.schedArr.toInstant().isAfter(f.schedDep.toInstant())
					&& (best == null || candidate.schedArr.isAfter(best.schedArr))) {
				best = candidate;
			}
		}
		return best;
	}

	String terminal(Flight f, String airport) {
		String[] terminals = airports.get(airport).terminals;
		return terminals[Math.floorMod((f.schedule.airline + airport).hashCode(), terminals.length)];
	}

	String gate(Flight f, String airport) {
		return Integer.toString(1 + Math.floorMod(f.seed(airport), 40));
	}

	String baggage(Flight f) {
		return Integer.toString(1 + Math.floorMod(f.seed("bag"), 12));
	}

	String tailNumber(Flight f) {
		return "N" + (100 + Math.floorMod((f.schedule.key() + f.schedule.aircraft).hashCode(), 900)) + f.schedule.airline;
	}
}
