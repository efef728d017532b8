// Part of the local replacement server for the app's web services (see StubServer).
package com.belnovia.stubserver;

import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * The user account and trip-sync API that userdb.UserDbApi speaks: POST /userdb/api with form
 * fields Command (the call code), AppDeviceInfoId, Cookie (the session, once logged in) and the
 * call's own fields. Every answer is a JSON object with Success; a failed call adds Code, Reason
 * and DetailedInformation. Accounts, sessions, devices, trips and flights are kept in memory.
 *
 * Codes: 100 password breaks the rules, 101 wrong password, 102 no valid session, 200 missing
 * field, 201 invalid field, 303 Facebook login not registered, 305 unknown user, 306 e-mail not
 * on the account, 307 primary e-mail cannot be deleted, 308 Facebook e-mail cannot be deleted,
 * 400 unknown command, 404 trip or flight not found, 409 stale UpdatedUtc (changed elsewhere),
 * 500 e-mail already in use.
 */
public final class UserDbService {
	private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyyMMdd HH:mm:ss");

	/** One account with its profile, e-mails and trips. */
	public static final class Account {
		String email;
		String password;
		String firstName = "";
		String lastName = "";
		String allowOffers = "N";
		String homeAirport = "";
		String preferredAirline = "";
		String homeCountry = "";
		String homeState = "";
		String otherLocation = "false";
		final List<String> alternates = new ArrayList<String>();
		final List<String> facebookEmails = new ArrayList<String>();
		final List<String> facebookTokens = new ArrayList<String>();
		String createdUtc;
		String updatedUtc;
		String passwordResetUtc;
		final Map<String, Map<String, Object>> trips = new LinkedHashMap<String, Map<String, Object>>();

		public String getEmail() {
			return email;
		}
	}

	/** A failed call: its code, reason and text. */
	private static final class Failure extends Exception {
		private static final long serialVersionUID = 1L;
		final int code;
		final String reason;

		Failure(int code, String reason, String detail) {
			super(detail);
			this.code = code;
			this.reason = reason;
		}
	}

	private final World world;
	private final List<Account> accounts = new ArrayList<Account>();
	private final Map<String, Account> sessions = new LinkedHashMap<String, Account>();
	private final Map<String, Map<String, String>> devices = new LinkedHashMap<String, Map<String, String>>();
	private Instant lastStamp = Instant.EPOCH;

	UserDbService(World world) {
		this.world = world;
	}

	/** The account that has this e-mail as primary or alternate, or null. */
	public synchronized Account account(String email) {
		for (Account a : accounts) {
			if (a.email.equalsIgnoreCase(email)) return a;
			for (String alt : a.alternates) {
				if (alt.equalsIgnoreCase(email)) return a;
			}
		}
		return null;
	}

	/** The trips of the account with this e-mail as JSON objects (copies); empty for no account. */
	public synchronized List<Map<String, Object>> trips(String email) {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		Account a = account(email);
		if (a != null) {
			for (Map<String, Object> t : a.trips.values()) {
				list.add(Json.parseObject(Json.write(t)));
			}
		}
		return list;
	}

	/** The device information last sent for an AppDeviceInfoId (a copy), or null. */
	public synchronized Map<String, String> device(String appDeviceInfoId) {
		Map<String, String> d = devices.get(appDeviceInfoId);
		return (d == null) ? null : new LinkedHashMap<String, String>(d);
	}

	void handle(StubServer.Exchange x) throws Exception {
		Map<String, String> form = x.method().equals("POST") ? x.form() : x.query;
		Map<String, Object> reply;
		synchronized (this) {
			try {
				Map<String, Object> result = call(form);
				Map<String, Object> ordered = new LinkedHashMap<String, Object>();
				ordered.put("Success", Boolean.TRUE);
				ordered.putAll(result);
				reply = ordered;
			} catch (Failure f) {
				reply = new LinkedHashMap<String, Object>();
				reply.put("Success", Boolean.FALSE);
				reply.put("Code", Long.valueOf(f.code));
				reply.put("Reason", f.reason);
				reply.put("DetailedInformation", f.getMessage());
				if (f.code == 303) {
					Map<String, Object> unknown = new LinkedHashMap<String, Object>();
					unknown.put("FirstName", "");
					unknown.put("LastName", "");
					unknown.put("EmailAddress", "");
					reply.put("UserProfile", unknown);
				}
			}
		}
		x.sendText(200, "application/json; charset=utf-8", Json.write(reply));
	}

	private Map<String, Object> call(Map<String, String> f) throws Failure {
		String command = required(f, "Command");
		int code;
		try {
			code = Integer.parseInt(command);
		} catch (NumberFormatException e) {
			throw new Failure(201, "INVALID_FIELD", "Command must be a number.");
		}
		Map<String, Object> r = new LinkedHashMap<String, Object>();
		switch (code) {
		case 0: return signUp(f, r);
		case 1: return logIn(f, r);
		case 2: return profile(session(f), r);
		case 3: return setProfile(f, session(f), r);
		case 4: return changePassword(f, session(f), r);
		case 5: return deviceInfo(f, r);
		case 6: return passwordRules(r);
		case 7: return resetPassword(f, r);
		case 8: return addEmail(f, session(f), r);
		case 9: return makePrimary(f, session(f), r);
		case 10: return deleteEmail(f, session(f), r);
		case 11:
		case 18: return sync(session(f), r);
		case 12: return getTrip(f, session(f), r);
		case 13: return putTrip(f, session(f), r, true);
		case 14: return deleteTrip(f, session(f), r);
		case 15: return putFlight(f, session(f), r, false);
		case 16: return deleteFlight(f, session(f), r);
		case 17: return putTrip(f, session(f), r, false);
		case 19: return mergeTrips(f, session(f), r);
		case 20: return putFlight(f, session(f), r, true);
		case 22: return linkFacebook(f, r);
		case 23: return facebookLogIn(f, r);
		case 24: return facebookSignUp(f, r);
		default:
			throw new Failure(400, "UNKNOWN_COMMAND", "Unknown command " + code + ".");
		}
	}

	// ---------------------------------------------------------------- helpers

	private static String required(Map<String, String> f, String name) throws Failure {
		String v = f.get(name);
		if (v == null || v.trim().isEmpty() || v.trim().equals("null")) {
			throw new Failure(200, "MISSING_FIELD", name + " is required.");
		}
		return v.trim();
	}

	private static String optional(Map<String, String> f, String name) {
		String v = f.get(name);
		return (v == null || v.trim().equals("null")) ? null : v.trim();
	}

	private Account session(Map<String, String> f) throws Failure {
		String cookie = f.get("Cookie");
		Account a = (cookie == null) ? null : sessions.get(cookie);
		if (a == null) {
			throw new Failure(102, "NOT_LOGGED_IN", "The session is not valid. Please log in again.");
		}
		if (!accounts.contains(a)) {
			throw new Failure(305, "USER_NOT_FOUND", "The user does not exist.");
		}
		return a;
	}

	/** A server time stamp, later than every earlier one, so each change has its own. */
	private String stamp() {
		Instant now = Instant.now().truncatedTo(java.time.temporal.ChronoUnit.SECONDS);
		if (!now.isAfter(lastStamp)) {
			now = lastStamp.plusSeconds(1);
		}
		lastStamp = now;
		return now.atZone(ZoneOffset.UTC).format(STAMP);
	}

	private static void checkEmail(String email) throws Failure {
		int at = email.indexOf('@');
		if (at <= 0 || email.indexOf('.', at) < at + 2 || email.endsWith(".") || email.contains(" ")) {
			throw new Failure(201, "INVALID_FIELD", email + " is not a valid e-mail address.");
		}
	}

	private void checkPassword(String password) throws Failure {
		int min = Integer.parseInt(world.passwordRules.getOrDefault("minLength", "1"));
		int max = Integer.parseInt(world.passwordRules.getOrDefault("maxLength", "128"));
		boolean letter = false, digit = false;
		for (char c : password.toCharArray()) {
			letter |= Character.isLetter(c);
			digit |= Character.isDigit(c);
		}
		if (password.length() < min || password.length() > max
				|| (Boolean.parseBoolean(world.passwordRules.get("requireLetter")) && !letter)
				|| (Boolean.parseBoolean(world.passwordRules.get("requireDigit")) && !digit)) {
			throw new Failure(100, "PASSWORD_RULES", passwordText());
		}
	}

	private String passwordText() {
		StringBuilder b = new StringBuilder("Passwords must be ");
		b.append(world.passwordRules.getOrDefault("minLength", "1")).append(" to ")
				.append(world.passwordRules.getOrDefault("maxLength", "128")).append(" characters long");
		boolean letter = Boolean.parseBoolean(world.passwordRules.get("requireLetter"));
		boolean digit = Boolean.parseBoolean(world.passwordRules.get("requireDigit"));
		if (letter && digit) {
			b.append(" and contain at least one letter and one number");
		} else if (letter) {
			b.append(" and contain at least one letter");
		} else if (digit) {
			b.append(" and contain at least one number");
		}
		return b.append('.').toString();
	}

	private String newSession(Account a) {
		String cookie = UUID.randomUUID().toString().replace("-", "");
		sessions.put(cookie, a);
		return cookie;
	}

	private static Map<String, Object> profileJson(Account a) {
		Map<String, Object> p = new LinkedHashMap<String, Object>();
		p.put("EmailAddress", a.email);
		p.put("FirstName", a.firstName);
		p.put("LastName", a.lastName);
		p.put("AllowOffers", a.allowOffers);
		p.put("HomeAirport", a.homeAirport);
		p.put("PreferredAirline", a.preferredAirline);
		p.put("HomeCountry", a.homeCountry);
		p.put("HomeState", a.homeState);
		p.put("OtherLocation", a.otherLocation);
		p.put("AlternateEmails", new ArrayList<String>(a.alternates));
		p.put("FacebookEmails", new ArrayList<String>(a.facebookEmails));
		p.put("PasswordDefined", Boolean.valueOf(a.password != null));
		p.put("CreatedUtc", a.createdUtc);
		p.put("UpdatedUtc", a.updatedUtc);
		return p;
	}

	private Map<String, Object> profile(Account a, Map<String, Object> r) {
		r.put("UserProfile", profileJson(a));
		return r;
	}

	/** Copies the profile fields present in the map (form fields or a Profile object). */
	private static void applyProfileFields(Account a, Map<String, ?> f) throws Failure {
		if (f.get("FirstName") != null) a.firstName = String.valueOf(f.get("FirstName")).trim();
		if (f.get("LastName") != null) a.lastName = String.valueOf(f.get("LastName")).trim();
		if (f.get("AllowOffers") != null) {
			String offers = String.valueOf(f.get("AllowOffers")).trim().toUpperCase(Locale.ROOT);
			if (!offers.equals("Y") && !offers.equals("N")) {
				throw new Failure(201, "INVALID_FIELD", "AllowOffers must be Y or N.");
			}
			a.allowOffers = offers;
		}
		if (f.get("HomeAirport") != null) a.homeAirport = String.valueOf(f.get("HomeAirport")).trim().toUpperCase(Locale.ROOT);
		if (f.get("PreferredAirline") != null) a.preferredAirline = String.valueOf(f.get("PreferredAirline")).trim().toUpperCase(Locale.ROOT);
		if (f.get("HomeCountry") != null) a.homeCountry = String.valueOf(f.get("HomeCountry")).trim();
		if (f.get("HomeState") != null) a.homeState = String.valueOf(f.get("HomeState")).trim();
		if (f.get("OtherLocation") != null) a.otherLocation = String.valueOf(f.get("OtherLocation")).trim();
	}

	// ---------------------------------------------------------------- account calls

	private Map<String, Object> signUp(Map<String, String> f, Map<String, Object> r) throws Failure {
		String email = required(f, "EmailAddress");
		String password = required(f, "Password");
		required(f, "FirstName");
		required(f, "LastName");
		checkEmail(email);
		if (account(email) != null) {
			throw new Failure(500, "DUPLICATE_EMAIL_ADDRESS", "The e-mail address " + email + " is already in use.");
		}
		checkPassword(password);
		Account a = new Account();
		a.email = email;
		a.password = password;
		applyProfileFields(a, f);
		a.createdUtc = a.updatedUtc = stamp();
		accounts.add(a);
		r.put("Cookie", newSession(a));
		return profile(a, r);
	}

	private Map<String, Object> logIn(Map<String, String> f, Map<String, Object> r) throws Failure {
		String email = required(f, "Email");
		String password = required(f, "Password");
		Account a = account(email);
		if (a == null) {
			throw new Failure(305, "USER_NOT_FOUND", "There is no account for " + email + ".");
		}
		if (a.password == null || !a.password.equals(password)) {
			throw new Failure(101, "INVALID_PASSWORD", "The password does not match.");
		}
		r.put("Cookie", newSession(a));
		return profile(a, r);
	}

	private Map<String, Object> setProfile(Map<String, String> f, Account a, Map<String, Object> r) throws Failure {
		applyProfileFields(a, f);
		a.updatedUtc = stamp();
		return profile(a, r);
	}

	private Map<String, Object> changePassword(Map<String, String> f, Account a, Map<String, Object> r) throws Failure {
		String existing = required(f, "ExistingPassword");
		String replacement = required(f, "NewPassword");
		if (a.password == null || !a.password.equals(existing)) {
			throw new Failure(101, "INVALID_PASSWORD", "The current password does not match.");
		}
		checkPassword(replacement);
		a.password = replacement;
		a.updatedUtc = stamp();
		return r;
	}

	private Map<String, Object> deviceInfo(Map<String, String> f, Map<String, Object> r) throws Failure {
		String id = required(f, "AppDeviceInfoId");
		Map<String, String> d = new LinkedHashMap<String, String>();
		for (Map.Entry<String, String> e : f.entrySet()) {
			if (!e.getKey().equals("Cookie") && !e.getKey().equals("Command")) {
				d.put(e.getKey(), e.getValue());
			}
		}
		Account a = (f.get("Cookie") != null) ? sessions.get(f.get("Cookie")) : null;
		if (a != null) {
			d.put("EmailAddress", a.email);
		}
		d.put("ReceivedUtc", stamp());
		devices.put(id, d);
		return r;
	}

	private Map<String, Object> passwordRules(Map<String, Object> r) {
		r.put("PasswordText", passwordText());
		for (Map.Entry<String, String> e : world.passwordRules.entrySet()) {
			r.put(e.getKey(), e.getValue());
		}
		return r;
	}

	private Map<String, Object> resetPassword(Map<String, String> f, Map<String, Object> r) throws Failure {
		String email = required(f, "EmailAddress");
		Account a = account(email);
		if (a == null) {
			throw new Failure(305, "USER_NOT_FOUND", "There is no account for " + email + ".");
		}
		// This stub only records the request time and sends nothing to the address, although the
		// reply says instructions were sent.
		a.passwordResetUtc = stamp();
		r.put("Message", "Instructions to reset the password were sent to " + a.email + ".");
		return r;
	}

	private Map<String, Object> addEmail(Map<String, String> f, Account a, Map<String, Object> r) throws Failure {
		String email = required(f, "EmailAddress");
		checkEmail(email);
		if (account(email) != null) {
			throw new Failure(500, "DUPLICATE_EMAIL_ADDRESS", "The e-mail address " + email + " is already in use.");
		}
		a.alternates.add(email);
		a.updatedUtc = stamp();
		return profile(a, r);
	}

	private Map<String, Object> makePrimary(Map<String, String> f, Account a, Map<String, Object> r) throws Failure {
		String email = required(f, "EmailAddress");
		if (!a.email.equalsIgnoreCase(email)) {
			int k = indexOfIgnoreCase(a.alternates, email);
			if (k < 0) {
				throw new Failure(306, "EMAIL_NOT_FOUND", email + " is not an e-mail address of this account.");
			}
			String old = a.email;
			a.email = a.alternates.remove(k);
			a.alternates.add(old);
			a.updatedUtc = stamp();
		}
		return profile(a, r);
	}

	private Map<String, Object> deleteEmail(Map<String, String> f, Account a, Map<String, Object> r) throws Failure {
		String email = required(f, "EmailAddress");
		if (a.email.equalsIgnoreCase(email)) {
			throw new Failure(307, "PRIMARY_EMAIL", "The primary e-mail address cannot be deleted.");
		}
		if (indexOfIgnoreCase(a.facebookEmails, email) >= 0) {
			throw new Failure(308, "FACEBOOK_EMAIL", "The Facebook e-mail address cannot be deleted.");
		}
		int k = indexOfIgnoreCase(a.alternates, email);
		if (k < 0) {
			throw new Failure(306, "EMAIL_NOT_FOUND", email + " is not an e-mail address of this account.");
		}
		a.alternates.remove(k);
		a.updatedUtc = stamp();
		return profile(a, r);
	}

	private static int indexOfIgnoreCase(List<String> list, String s) {
		for (int k = 0; k < list.size(); k++) {
			if (list.get(k).equalsIgnoreCase(s)) return k;
		}
		return -1;
	}

	private Account byToken(String token) {
		for (Account a : accounts) {
			if (a.facebookTokens.contains(token)) return a;
		}
		return null;
	}

	private Map<String, Object> facebookLogIn(Map<String, String> f, Map<String, Object> r) throws Failure {
		String token = required(f, "AccessToken");
		// The token is never checked with Facebook here. Any AccessToken string is accepted, and
		// an account is found only by an exact match with a token that codes 22 or 24 stored
		// earlier.
		Account a = byToken(token);
		if (a == null) {
			throw new Failure(303, "FACEBOOK_NOT_REGISTERED", "This Facebook login has no account yet.");
		}
		r.put("Cookie", newSession(a));
		return profile(a, r);
	}

	private Map<String, Object> linkFacebook(Map<String, String> f, Map<String, Object> r) throws Failure {
		String token = required(f, "AccessToken");
		String password = required(f, "Password");
		String email = required(f, "EmailAddress");
		Account a = account(email);
		if (a == null) {
			throw new Failure(305, "USER_NOT_FOUND", "There is no account for " + email + ".");
		}
		if (a.password == null || !a.password.equals(password)) {
			throw new Failure(101, "INVALID_PASSWORD", "The password does not match.");
		}
		if (!a.facebookTokens.contains(token)) a.facebookTokens.add(token);
		r.put("Cookie", newSession(a));
		return profile(a, r);
	}

	private Map<String, Object> facebookSignUp(Map<String, String> f, Map<String, Object> r) throws Failure {
		String token = required(f, "AccessToken");
		Map<String, Object> p;
		try {
			p = Json.parseObject(required(f, "Profile"));
		} catch (IllegalArgumentException e) {
			throw new Failure(201, "INVALID_FIELD", "Profile must be a JSON object.");
		}
		Object emailValue = p.get("EmailAddress");
		String email = (emailValue == null) ? "" : String.valueOf(emailValue).trim();
		if (email.isEmpty()) {
			throw new Failure(200, "MISSING_FIELD", "Profile.EmailAddress is required.");
		}
		checkEmail(email);
		if (byToken(token) != null || account(email) != null) {
			throw new Failure(500, "DUPLICATE_EMAIL_ADDRESS", "The e-mail address " + email + " is already in use.");
		}
		Account a = new Account();
		a.email = email;
		a.facebookEmails.add(email);
		a.facebookTokens.add(token);
		applyProfileFields(a, p);
		a.createdUtc = a.updatedUtc = stamp();
		accounts.add(a);
		r.put("Cookie", newSession(a));
		return profile(a, r);
	}

	// ---------------------------------------------------------------- trips

	private Map<String, Object> sync(Account a, Map<String, Object> r) {
		List<Object> trips = new ArrayList<Object>();
		trips.addAll(a.trips.values());
		r.put("SyncTime", stamp());
		r.put("Trips", trips);
		return r;
	}

	private static Map<String, Object> jsonField(Map<String, String> f, String name) throws Failure {
		try {
			return Json.parseObject(required(f, name));
		} catch (IllegalArgumentException e) {
			throw new Failure(201, "INVALID_FIELD", name + " must be a JSON object.");
		}
	}

	private static String text(Map<String, Object> o, String key) {
		Object v = o.get(key);
		if (v == null) return null;
		String s = String.valueOf(v).trim();
		return (s.isEmpty() || s.equals("null")) ? null : s;
	}

	private static Map<String, Object> trip(Account a, String id) throws Failure {
		Map<String, Object> t = a.trips.get(id);
		if (t == null) {
			throw new Failure(404, "TRIP_NOT_FOUND", "There is no trip " + id + ".");
		}
		return t;
	}

	@SuppressWarnings("unchecked")
	private static List<Object> flights(Map<String, Object> trip) {
		Object list = trip.get("Flights");
		if (!(list instanceof List)) {
			list = new ArrayList<Object>();
			trip.put("Flights", list);
		}
		return (List<Object>) list;
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> findFlight(Map<String, Object> trip, String id) {
		for (Object o : flights(trip)) {
			Map<String, Object> flight = (Map<String, Object>) o;
			if (id.equals(flight.get("TripFlightId"))) return flight;
		}
		return null;
	}

	/** 409 when the caller's copy (its UpdatedUtc) is older than the stored one. */
	private static void checkVersion(Map<String, Object> stored, String callersUpdatedUtc, String what) throws Failure {
		if (callersUpdatedUtc != null && !callersUpdatedUtc.equals(stored.get("UpdatedUtc"))) {
			throw new Failure(409, "CONFLICT", what + " was changed elsewhere (now " + stored.get("UpdatedUtc") + ").");
		}
	}

	private Map<String, Object> getTrip(Map<String, String> f, Account a, Map<String, Object> r) throws Failure {
		r.put("Trip", trip(a, required(f, "TripId")));
		return r;
	}

	/**
	 * Code 13 (a trip with its flights) and 17 (the trip alone): creates the trip or, when its
	 * TripId exists, updates the fields sent (for 17 only if the sent UpdatedUtc is current).
	 */
	@SuppressWarnings("unchecked")
	private Map<String, Object> putTrip(Map<String, String> f, Account a, Map<String, Object> r, boolean withFlights) throws Failure {
		Map<String, Object> data = jsonField(f, "TripData");
		String id = text(data, "TripId");
		if (id == null) {
			throw new Failure(200, "MISSING_FIELD", "TripData.TripId is required.");
		}
		for (String date : new String[] { "StartDate", "EndDate" }) {
			String d = text(data, date);
			if (d != null && (d.length() != 8 || !World.isDigits(d))) {
				throw new Failure(201, "INVALID_FIELD", "TripData." + date + " must be yyyyMMdd.");
			}
		}
		Map<String, Object> trip = a.trips.get(id);
		String now = stamp();
		if (trip == null) {
			trip = new LinkedHashMap<String, Object>();
			trip.put("TripId", id);
			trip.put("CreatedUtc", now);
			trip.put("Flights", new ArrayList<Object>());
			a.trips.put(id, trip);
		} else if (!withFlights) {
			checkVersion(trip, text(data, "UpdatedUtc"), "The trip");
		}
		for (String key : new String[] { "Name", "StartDate", "EndDate", "Notes" }) {
			if (data.containsKey(key)) trip.put(key, data.get(key));
		}
		trip.put("UpdatedUtc", now);
		Object sent = data.get("Flights");
		if (sent instanceof List) {
			for (Object o : (List<Object>) sent) {
				if (o instanceof Map) {
					storeFlight(trip, new LinkedHashMap<String, Object>((Map<String, Object>) o), now);
				}
			}
		}
		r.put("Trip", trip);
		return r;
	}

	private static Map<String, Object> storeFlight(Map<String, Object> trip, Map<String, Object> data, String now) {
		String id = text(data, "TripFlightId");
		if (id == null) {
			id = UUID.randomUUID().toString().replace("-", "");
		}
		Map<String, Object> flight = findFlight(trip, id);
		if (flight == null) {
			flight = new LinkedHashMap<String, Object>();
			flight.put("TripFlightId", id);
			flight.put("CreatedUtc", now);
			flights(trip).add(flight);
		}
		for (Map.Entry<String, Object> e : data.entrySet()) {
			if (!e.getKey().equals("TripFlightId") && !e.getKey().equals("CreatedUtc") && !e.getKey().equals("UpdatedUtc")) {
				flight.put(e.getKey(), e.getValue());
			}
		}
		flight.put("UpdatedUtc", now);
		return flight;
	}

	private Map<String, Object> deleteTrip(Map<String, String> f, Account a, Map<String, Object> r) throws Failure {
		String id = required(f, "TripId");
		Map<String, Object> trip = trip(a, id);
		checkVersion(trip, optional(f, "LastUpdatedUtc"), "The trip");
		a.trips.remove(id);
		return r;
	}

	/**
	 * Code 15 (add) and 20 (update): stores FlightData in trip TripId; an update of an existing
	 * flight needs its current UpdatedUtc.
	 */
	private Map<String, Object> putFlight(Map<String, String> f, Account a, Map<String, Object> r, boolean update) throws Failure {
		Map<String, Object> trip = trip(a, required(f, "TripId"));
		Map<String, Object> data = jsonField(f, "FlightData");
		if (text(data, "AirlineCode") == null || text(data, "FlightNumber") == null || text(data, "DepAirportCode") == null) {
			throw new Failure(200, "MISSING_FIELD", "FlightData needs AirlineCode, FlightNumber and DepAirportCode.");
		}
		String id = text(data, "TripFlightId");
		Map<String, Object> existing = (id == null) ? null : findFlight(trip, id);
		if (existing != null && update) {
			checkVersion(existing, text(data, "UpdatedUtc"), "The flight");
		}
		r.put("Flight", storeFlight(trip, data, stamp()));
		return r;
	}

	private Map<String, Object> deleteFlight(Map<String, String> f, Account a, Map<String, Object> r) throws Failure {
		Map<String, Object> trip = trip(a, required(f, "TripId"));
		String id = required(f, "TripFlightId");
		Map<String, Object> flight = findFlight(trip, id);
		if (flight == null) {
			throw new Failure(404, "FLIGHT_NOT_FOUND", "There is no flight " + id + " in the trip.");
		}
		checkVersion(flight, optional(f, "LastUpdatedUtc"), "The flight");
		flights(trip).remove(flight);
		return r;
	}

	/** Code 19: the flights of TripId2 join TripId1, which is renamed TripName; TripId2 goes. */
	private Map<String, Object> mergeTrips(Map<String, String> f, Account a, Map<String, Object> r) throws Failure {
		String keepId = required(f, "TripId1");
		String dropId = required(f, "TripId2");
		String name = required(f, "TripName");
		if (keepId.equals(dropId)) {
			throw new Failure(201, "INVALID_FIELD", "TripId1 and TripId2 must be two different trips.");
		}
		Map<String, Object> keep = trip(a, keepId);
		Map<String, Object> drop = trip(a, dropId);
		String now = stamp();
		for (Object o : flights(drop)) {
			@SuppressWarnings("unchecked")
			Map<String, Object> flight = (Map<String, Object>) o;
			flight.put("UpdatedUtc", now);
			flights(keep).add(flight);
		}
		keep.put("Name", name);
		keep.put("StartDate", earlier(text(keep, "StartDate"), text(drop, "StartDate"), true));
		keep.put("EndDate", earlier(text(keep, "EndDate"), text(drop, "EndDate"), false));
		keep.put("UpdatedUtc", now);
		a.trips.remove(dropId);
		r.put("Trip", keep);
		r.put("DeletedTripId", dropId);
		return r;
	}

	private static String earlier(String p, String q, boolean first) {
		if (p == null) return q;
		if (q == null) return p;
		return ((p.compareTo(q) <= 0) == first) ? p : q;
	}
}
