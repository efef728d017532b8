// Part of the local replacement server for the app's web services (see StubServer).
package com.belnovia.stubserver;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Flight alert registration (FnasRegistrar, CleanupAlertsRunner): keeps, for each device token,
 * the flights it wants alerts for. Every action needs appid and appver; a missing or malformed
 * field gets status 400, which the app treats as a failed registration.
 */
public final class FnasService {
	private final Map<String, Set<String>> devices = new LinkedHashMap<String, Set<String>>();

	/** The flight ids registered for a device token (a copy), empty for an unknown device. */
	public synchronized List<String> registrations(String devtok) {
		Set<String> flights = devices.get(devtok);
		return (flights == null) ? new ArrayList<String>() : new ArrayList<String>(flights);
	}

	public synchronized boolean isDeviceRegistered(String devtok) {
		return devices.containsKey(devtok);
	}

	/**
	 * /fnas?action=registrationidupdate|cvtgcm (newdevtok, devtok = the old token if any),
	 * unregisterdevice (devtok), register|unregister (fltid, devtok); always appid and appver.
	 */
	void handle(StubServer.Exchange x) throws Exception {
		String action = x.param("action");
		String devtok = x.param("devtok");
		String newdevtok = x.param("newdevtok");
		String fltid = x.param("fltid");
		if (empty(x.param("appid")) || empty(x.param("appver"))) {
			bad(x, "appid and appver are required");
			return;
		}
		if (action == null) {
			bad(x, "action is required");
			return;
		}
		synchronized (this) {
			switch (action) {
			case "registrationidupdate":
			case "cvtgcm":
				if (empty(newdevtok)) {
					bad(x, "newdevtok is required");
					return;
				}
				Set<String> flights = new LinkedHashSet<String>();
				if (!empty(devtok) && devices.containsKey(devtok)) {
					flights.addAll(devices.remove(devtok));
				}
				if (devices.containsKey(newdevtok)) {
					flights.addAll(devices.get(newdevtok));
				}
				devices.put(newdevtok, flights);
				break;
			case "unregisterdevice":
				if (empty(devtok)) {
					bad(x, "devtok is required");
					return;
				}
				devices.remove(devtok);
				break;
			case "register":
			case "unregister":
				if (empty(devtok)) {
					bad(x, "devtok is required");
					return;
				}
				if (!validFlightId(fltid)) {
					bad(x, "fltid must be airline:number:yyyyMMdd:HHmm:from:to");
					return;
				}
				if (action.equals("register")) {
					Set<String> set = devices.get(devtok);
					if (set == null) {
						set = new LinkedHashSet<String>();
						devices.put(devtok, set);
					}
					set.add(fltid);
				} else if (devices.containsKey(devtok)) {
					devices.get(devtok).remove(fltid);
				}
				break;
			default:
				bad(x, "unknown action " + action);
				return;
			}
		}
		x.sendText(200, "text/plain; charset=utf-8", "OK " + action + "\n");
	}

	/** airline:number:yyyyMMdd:HHmm:from:to, as FnasRegistrar and CleanupAlertsRunner build it. */
	static boolean validFlightId(String fltid) {
		if (fltid == null) return false;
		String[] p = fltid.split(":", -1);
		return p.length == 6 && !p[0].isEmpty() && World.isDigits(p[1]) && p[2].length() == 8 && World.isDigits(p[2])
				&& p[3].length() == 4 && World.isDigits(p[3]) && p[4].length() == 3 && p[5].length() == 3;
	}

	private static boolean empty(String s) {
		return s == null || s.isEmpty();
	}

	private static void bad(StubServer.Exchange x, String why) throws Exception {
		x.sendText(400, "text/plain; charset=utf-8", why + "\n");
	}
}
