// Part of the local replacement server for the app's web services (see StubServer).
package com.belnovia.stubserver;

import java.io.ByteArrayInputStream;
import java.time.LocalDate;
import java.time.ZonedDateTime;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * The SOAP weather service of weather/GetCurrentWeather and GetCombined7DaysWeatherForecast.
 * Location codes are airport codes; the weather is computed for the airport's local date and
 * time from its climate figures (data file airports.txt) and a day-by-day variation that follows
 * from the airport and the date. GET /weather/details?lat=..&lon=.. (CurrentWeather's "more info"
 * link) is a plain HTML page with the weather and forecast of the airport at that place.
 */
final class WeatherService {
	private static final String NS = "http://www.weather-service.example/";
	private final World world;

	WeatherService(World world) {
		this.world = world;
	}

	/** One day's or one moment's weather at an airport. */
	static final class Conditions {
		int temperature;
		int feelsLike;
		int high, low, feelsHigh, feelsLow;
		String icon, phrase, nightIcon, nightPhrase;
		int precipitation, nightPrecipitation;
		String windDirection;
		int windSpeed;
		int humidity;
		String pressure;
		int visibility;
	}

	private static final String[][] DAY = {
		{ "01", "Sunny" }, { "03", "Partly sunny" }, { "06", "Mostly cloudy" }, { "07", "Cloudy" },
		{ "12", "Showers" }, { "18", "Rain" }, { "22", "Snow" } };
	private static final String[][] NIGHT = {
		{ "33", "Clear" }, { "35", "Partly cloudy" }, { "38", "Mostly cloudy" }, { "07", "Cloudy" },
		{ "40", "Showers" }, { "18", "Rain" }, { "22", "Snow" } };
	private static final int[] SKY_WEIGHTS = { 30, 25, 15, 10, 11, 9 };
	private static final int[] PRECIP = { 5, 15, 25, 35, 60, 85, 80 };
	private static final String[] WIND = { "N", "NE", "E", "SE", "S", "SW", "W", "NW" };

	/** Seasonal mean temperature in F for the date (warmest in late July north of the equator). */
	private static double seasonal(World.Airport a, LocalDate date) {
		double phase = 2 * Math.PI * (date.getDayOfYear() - 200) / 365.25;
		double season = Math.cos(phase) * (a.latitude >= 0 ? 1 : -1);
		return a.climateMean + a.climateSwing * season;
	}

	private static int sky(Random r) {
		int p = r.nextInt(100), sum = 0;
		for (int k = 0; k < SKY_WEIGHTS.length; k++) {
			sum += SKY_WEIGHTS[k];
			if (p < sum) return k;
		}
		return 0;
	}

	/** The day's figures: highs and lows, sky by day and night, wind, humidity. */
	Conditions day(World.Airport a, LocalDate date) {
		Random r = new Random((a.code + date).hashCode());
		Conditions c = new Conditions();
		double mean = seasonal(a, date) + r.nextInt(13) - 6;
		int range = 8 + r.nextInt(9);
		c.high = (int) Math.round(mean + range / 2.0);
		c.low = (int) Math.round(mean - range / 2.0);
		int daySky = sky(r), nightSky = sky(r);
		if (daySky >= 4 && c.high <= 34) daySky = 6;
		if (nightSky >= 4 && c.low <= 32) nightSky = 6;
		c.icon = DAY[daySky][0];
		c.phrase = DAY[daySky][1];
		c.nightIcon = NIGHT[nightSky][0];
		c.nightPhrase = NIGHT[nightSky][1];
		c.precipitation = Math.min(100, PRECIP[daySky] + r.nextInt(10));
		c.nightPrecipitation = Math.min(100, PRECIP[nightSky] + r.nextInt(10));
		c.windDirection = WIND[r.nextInt(WIND.length)];
		c.windSpeed = 3 + r.nextInt(18);
		c.humidity = Math.min(98, 35 + r.nextInt(35) + (daySky >= 4 ? 20 : 0));
		c.feelsHigh = feelsLike(c.high, c.windSpeed, c.humidity);
		c.feelsLow = feelsLike(c.low, c.windSpeed, c.humidity);
		c.pressure = String.format(java.util.Locale.ROOT, "%.2f", 29.70 + r.nextInt(70) / 100.0);
		c.visibility = (daySky == 6) ? 1 : (daySky == 5 ? 3 : 10);
		return c;
	}

	/** The weather at the given moment: the day's figures with the temperature of the hour. */
	Conditions now(World.Airport a, ZonedDateTime local) {
		Conditions c = day(a, local.toLocalDate());
		double hour = local.getHour() + local.getMinute() / 60.0;
		// coolest near 05:00, warmest near 15:00
		double daily = (Math.cos(2 * Math.PI * (hour - 15) / 24) + 1) / 2;
		c.temperature = (int) Math.round(c.low + (c.high - c.low) * daily);
		c.feelsLike = feelsLike(c.temperature, c.windSpeed, c.humidity);
		if (local.getHour() < 6 || local.getHour() >= 19) {
			c.icon = c.nightIcon;
			c.phrase = c.nightPhrase;
			c.precipitation = c.nightPrecipitation;
		}
		return c;
	}

	private static int feelsLike(int t, int wind, int humidity) {
		if (t <= 50) return t - wind / 3;
		if (t >= 80) return t + Math.max(0, humidity - 40) / 5;
		return t;
	}

	/**
	 * POST with a SOAP envelope whose body is GetCurrentWeather or GetCombined7DaysWeatherForecast
	 * with locationCodes/string entries. Unknown codes are left out; with no known code the
	 * Result is false. A body that is not such an envelope gets a SOAP fault (status 500).
	 */
	void handle(StubServer.Exchange x) throws Exception {
		if (x.path.endsWith("/details")) {
			details(x);
			return;
		}
		Document request;
		try {
			DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
			request = builder.parse(new ByteArrayInputStream(x.body()));
		} catch (Exception e) {
			fault(x, "The request is not a SOAP envelope.");
			return;
		}
		boolean current = request.getElementsByTagName("GetCurrentWeather").getLength() > 0;
		boolean combined = request.getElementsByTagName("GetCombined7DaysWeatherForecast").getLength() > 0;
		if (!current && !combined) {
			fault(x, "Unknown operation.");
			return;
		}
		List<World.Airport> locations = new ArrayList<World.Airport>();
		NodeList codes = request.getElementsByTagName("string");
		for (int k = 0; k < codes.getLength(); k++) {
			World.Airport a = world.airports.get(codes.item(k).getTextContent().trim().toUpperCase());
			if (a != null) locations.add(a);
		}
		String op = current ? "GetCurrentWeather" : "GetCombined7DaysWeatherForecast";
		StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n");
		b.append("<soap:Envelope xmlns:soap=\"http://www.w3.org/2003/05/soap-envelope\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">\n");
		b.append("<soap:Body>\n<").append(op).append("Response xmlns=\"").append(NS).append("\">\n");
		b.append("<").append(op).append("Result>").append(!locations.isEmpty()).append("</").append(op).append("Result>\n");
		b.append("<weather>\n");
		for (World.Airport a : locations) {
			ZonedDateTime local = x.now.atZone(a.zone);
			Conditions c = now(a, local);
			if (current) {
				b.append("<LocationCurrentWeatherConditions>\n");
				appendCurrent(b, a, c);
				b.append("</LocationCurrentWeatherConditions>\n");
			} else {
				b.append("<CombinedLocationWeatherData>\n<CurrentWeather>\n");
				appendCurrent(b, a, c);
				b.append("</CurrentWeather>\n<Forecast>\n<Location>").append(a.code).append("</Location>\n<DailyForecast>\n");
				for (int d = 0; d < 7; d++) {
					appendDay(b, day(a, local.toLocalDate().plusDays(d)));
				}
				b.append("</DailyForecast>\n</Forecast>\n</CombinedLocationWeatherData>\n");
			}
		}
		b.append("</weather>\n</").append(op).append("Response>\n</soap:Body>\n</soap:Envelope>\n");
		x.sendText(200, "application/soap+xml; charset=utf-8", b.toString());
	}

	/**
	 * The page for the airport nearest to lat and lon, within 50 km; status 404 when none is that
	 * near, 400 without both numbers.
	 */
	private void details(StubServer.Exchange x) throws Exception {
		double lat, lon;
		try {
			lat = Double.parseDouble(x.param("lat"));
			lon = Double.parseDouble(x.param("lon"));
		} catch (RuntimeException e) {
			x.sendText(400, "text/html; charset=utf-8", "<html><body><p>lat and lon are required.</p></body></html>\n");
			return;
		}
		World.Airport near = null;
		double nearest = 50;
		for (World.Airport a : world.airports.values()) {
			double km = 6371 * 2 * Math.asin(Math.sqrt(Math.pow(Math.sin(Math.toRadians(a.latitude - lat) / 2), 2)
					+ Math.cos(Math.toRadians(lat)) * Math.cos(Math.toRadians(a.latitude)) * Math.pow(Math.sin(Math.toRadians(a.longitude - lon) / 2), 2)));
			if (km <= nearest) {
				nearest = km;
				near = a;
			}
		}
		if (near == null) {
			x.sendText(404, "text/html; charset=utf-8", "<html><body><p>No weather is known for this place.</p></body></html>\n");
			return;
		}
		ZonedDateTime local = x.now.atZone(near.zone);
		Conditions c = now(near, local);
		String name = StubServer.xml(near.name + " (" + near.code + "), " + near.city);
		StringBuilder b = new StringBuilder("<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>Weather: ").append(name)
				.append("</title></head>\n<body>\n<h1>").append(name).append("</h1>\n<p>Now: ").append(c.temperature)
				.append("&deg; F, ").append(StubServer.xml(c.phrase)).append(". Feels like ").append(c.feelsLike)
				.append("&deg; F. Wind ").append(c.windDirection).append(' ').append(c.windSpeed).append(" mph, humidity ")
				.append(c.humidity).append("%, pressure ").append(c.pressure).append(" in, visibility ").append(c.visibility)
				.append(" mi.</p>\n<h2>7-Day Forecast</h2>\n<table>\n<tr><th>Day</th><th>High</th><th>Low</th><th>Day</th><th>Night</th></tr>\n");
		for (int d = 0; d < 7; d++) {
			LocalDate date = local.toLocalDate().plusDays(d);
			Conditions f = day(near, date);
			b.append("<tr><td>").append(date.getDayOfWeek().getDisplayName(TextStyle.SHORT, Locale.US)).append(' ').append(date)
					.append("</td><td>").append(f.high).append("&deg; F</td><td>").append(f.low).append("&deg; F</td><td>")
					.append(StubServer.xml(f.phrase)).append(", ").append(f.precipitation).append("% precip.</td><td>")
					.append(StubServer.xml(f.nightPhrase)).append(", ").append(f.nightPrecipitation).append("% precip.</td></tr>\n");
		}
		b.append("</table>\n</body></html>\n");
		x.sendText(200, "text/html; charset=utf-8", b.toString());
	}

	private static void appendCurrent(StringBuilder b, World.Airport a, Conditions c) {
		el(b, "Location", a.code);
		el(b, "Temperature", c.temperature);
		el(b, "TemperatureUnits", "F");
		el(b, "Icon", c.icon);
		el(b, "Phrase", c.phrase);
		el(b, "FeelsLikeTemperature", c.feelsLike);
		el(b, "FeelsLikeTemperatureUnits", "F");
		el(b, "WindDirection", c.windDirection);
		el(b, "WindSpeed", c.windSpeed);
		el(b, "WindSpeedUnits", "mph");
		el(b, "RelativeHumidity", c.humidity);
		el(b, "RelativeHumidityUnits", "%");
		el(b, "Precipitation", c.precipitation);
		el(b, "Pressure", c.pressure);
		el(b, "PressureUnits", "in");
		el(b, "Visibility", c.visibility);
		el(b, "VisibilityUnits", "mi");
	}

	private static void appendDay(StringBuilder b, Conditions c) {
		b.append("<DayForecast>\n");
		el(b, "HighTemperatureValue", c.high);
		el(b, "HighTemperatureUnits", "F");
		el(b, "Icon", c.icon);
		el(b, "LowTemperatureValue", c.low);
		el(b, "LowTemperatureUnits", "F");
		el(b, "FeelsLikeHighTemperature", c.feelsHigh);
		el(b, "FeelsLikeHighTemperatureUnits", "F");
		el(b, "FeelsLikeLowTemperature", c.feelsLow);
		el(b, "FeelsLikeLowTemperatureUnits", "F");
		el(b, "Phrase", c.phrase);
		el(b, "ProbabilityOfPrecip", c.precipitation);
		el(b, "ProbabilityOfPrecipUnits", "%");
		el(b, "NightPhrase", c.nightPhrase);
		el(b, "NightIcon", c.nightIcon);
		el(b, "NightProbabilityOfPrecip", c.nightPrecipitation);
		el(b, "NightProbabilityOfPrecipUnits", "%");
		b.append("</DayForecast>\n");
	}

	private static void el(StringBuilder b, String name, Object value) {
		b.append('<').append(name).append('>').append(StubServer.xml(String.valueOf(value))).append("</").append(name).append(">\n");
	}

	private static void fault(StubServer.Exchange x, String reason) throws Exception {
		x.sendText(500, "application/soap+xml; charset=utf-8",
				"<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<soap:Envelope xmlns:soap=\"http://www.w3.org/2003/05/soap-envelope\"><soap:Body><soap:Fault><soap:Code><soap:Value>soap:Sender</soap:Value></soap:Code><soap:Reason><soap:Text xml:lang=\"en\">"
				+ StubServer.xml(reason) + "</soap:Text></soap:Reason></soap:Fault></soap:Body></soap:Envelope>\n");
	}
}
