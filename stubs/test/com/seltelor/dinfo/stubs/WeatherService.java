// Stand-in for the OpenWeatherMap and World Weather Online servers (part of StandInServer): it
// answers, for the place of its data file nearest the query's coordinates, the current condition
// and five days in the XML form each service sends. Days are dated from today.
package com.seltelor.dinfo.stubs;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

public class WeatherService {
	private static final String[] POINTS = {"N", "NNE", "NE", "ENE", "E", "ESE", "SE", "SSE", "S", "SSW", "SW", "WSW",
			"W", "WNW", "NW", "NNW"};
	private final JSONArray places;

	WeatherService(File data) throws Exception {
		places = new JSONObject(new String(Files.readAllBytes(data.toPath()), StandardCharsets.UTF_8)).getJSONArray("places");
	}

	/** Content type and body, or null when the path is not a weather service's. */
	String[] answer(String path, Map<String, String> query) throws java.io.IOException {
		try {
			if (path.equals("/data/2.5/weather"))
				return new String[] {"text/xml", owmCurrent(nearest(query.get("lat"), query.get("lon")))};
			if (path.equals("/data/2.5/forecast/daily"))
				return new String[] {"text/xml", owmDaily(nearest(query.get("lat"), query.get("lon")), Integer.parseInt(query.get("cnt")))};
			if (path.equals("/free/v1/weather.ashx")) {
				String[] latLon = query.get("q").split(",");
				return new String[] {"text/xml", wwo(nearest(latLon[0], latLon[1]), query.get("q"), Integer.parseInt(query.get("num_of_days")))};
			}
		} catch (org.json.JSONException e) {
			throw new java.io.IOException(e);
		}
		return null;
	}

	private JSONObject nearest(String lat, String lon) throws org.json.JSONException {
		double la = Double.parseDouble(lat), lo = Double.parseDouble(lon);
		JSONObject best = null;
		double bestDistance = Double.MAX_VALUE;
		for (int i = 0; i < places.length(); i++) {
			JSONObject p = places.getJSONObject(i);
			double d = Math.pow(p.getDouble("lat") - la, 2) + Math.pow(p.getDouble("lon") - lo, 2);
			if (d < bestDistance) {
				bestDistance = d;
				best = p;
			}
		}
		return best;
	}

	private static String point(double deg) {
		return POINTS[(int) Math.round(deg / 22.5) % 16];
	}

	private static String day(int offset) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_YEAR, offset);
		return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(c.getTime());
	}

	private static long fahrenheit(double celsius) {
		return Math.round(celsius * 1.8 + 32);
	}

	private String owmCurrent(JSONObject p) throws org.json.JSONException {
		JSONObject c = p.getJSONObject("current");
		return String.format(Locale.US, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<current>"
				+ "<city id=\"%s\" name=\"%s\"><coord lon=\"%s\" lat=\"%s\"/><country>%s</country></city>"
				+ "<temperature value=\"%.2f\" unit=\"metric\"/><humidity value=\"%d\" unit=\"%%\"/>"
				+ "<pressure value=\"%d\" unit=\"hPa\"/><wind><speed value=\"%.1f\"/>"
				+ "<direction value=\"%d\" code=\"%s\"/></wind><clouds value=\"%d\"/><precipitation %s/>"
				+ "<weather number=\"%d\" value=\"%s\" icon=\"%s\"/><lastupdate value=\"%s\"/></current>",
				p.getString("cityId"), StandInServer.xml(p.getString("name")), p.get("lon"), p.get("lat"), p.getString("country"),
				c.getDouble("temp"), c.getInt("humidity"), c.getInt("pressure"), c.getDouble("windMps"),
				c.getInt("windDeg"), point(c.getInt("windDeg")), c.getInt("clouds"),
				c.getDouble("precipMM") > 0 ? "value=\"" + c.getDouble("precipMM") + "\" mode=\"rain\"" : "mode=\"no\"", c.getInt("owmCode"),
				StandInServer.xml(c.getString("description")), c.getString("owmIcon"),
				new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).format(new Date()));
	}

	private String owmDaily(JSONObject p, int count) throws org.json.JSONException {
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<weatherdata><location><name>")
				.append(StandInServer.xml(p.getString("name"))).append("</name></location><forecast>");
		JSONArray days = p.getJSONArray("days");
		for (int i = 0; i < Math.min(count, days.length()); i++) {
			JSONObject d = days.getJSONObject(i);
			xml.append(String.format(Locale.US, "<time day=\"%s\"><symbol number=\"%d\" name=\"%s\" var=\"%s\"/>"
					+ "<precipitation value=\"%.1f\"/><windDirection deg=\"%d\" code=\"%s\"/><windSpeed mps=\"%.1f\"/>"
					+ "<temperature max=\"%.2f\" min=\"%.2f\"/></time>", day(i), d.getInt("owmCode"),
					StandInServer.xml(d.getString("description")), d.getString("owmIcon"), d.getDouble("precipMM"), d.getInt("windDeg"),
					point(d.getInt("windDeg")), d.getDouble("windMps"), d.getDouble("max"), d.getDouble("min")));
		}
		return xml.append("</forecast></weatherdata>").toString();
	}

	private String wwo(JSONObject p, String query, int count) throws org.json.JSONException {
		JSONObject c = p.getJSONObject("current");
		double kmph = c.getDouble("windMps") * 3.6;
		StringBuilder xml = new StringBuilder(String.format(Locale.US, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<data>"
				+ "<request><type>LatLon</type><query>%s</query></request><current_condition>"
				+ "<observation_time>%s</observation_time><temp_C>%d</temp_C><temp_F>%d</temp_F>"
				+ "<weatherCode>%d</weatherCode><weatherIconUrl>http://www.worldweatheronline.com/images/wsymbol_%d.png</weatherIconUrl>"
				+ "<weatherDesc>%s</weatherDesc><windspeedMiles>%d</windspeedMiles><windspeedKmph>%d</windspeedKmph>"
				+ "<winddirDegree>%d</winddirDegree><winddir16Point>%s</winddir16Point><precipMM>%.1f</precipMM>"
				+ "<humidity>%d</humidity><visibility>%d</visibility><pressure>%d</pressure><cloudcover>%d</cloudcover>"
				+ "</current_condition>", StandInServer.xml(query), new SimpleDateFormat("hh:mm a", Locale.US).format(new Date()),
				Math.round(c.getDouble("temp")), fahrenheit(c.getDouble("temp")), c.getInt("wwoCode"), c.getInt("wwoCode"),
				StandInServer.xml(c.getString("description")), Math.round(kmph / 1.609), Math.round(kmph), c.getInt("windDeg"),
				point(c.getInt("windDeg")), c.getDouble("precipMM"), c.getInt("humidity"), c.getInt("visibility"),
				c.getInt("pressure"), c.getInt("clouds")));
		JSONArray days = p.getJSONArray("days");
		for (int i = 0; i < Math.min(count, days.length()); i++) {
			JSONObject d = days.getJSONObject(i);
			double dayKmph = d.getDouble("windMps") * 3.6;
			xml.append(String.format(Locale.US, "<weather><date>%s</date><tempMaxC>%d</tempMaxC><tempMaxF>%d</tempMaxF>"
					+ "<tempMinC>%d</tempMinC><tempMinF>%d</tempMinF><windspeedMiles>%d</windspeedMiles>"
					+ "<windspeedKmph>%d</windspeedKmph><winddirection>%s</winddirection><winddir16Point>%s</winddir16Point>"
					+ "<winddirDegree>%d</winddirDegree><weatherCode>%d</weatherCode>"
					+ "<weatherIconUrl>http://www.worldweatheronline.com/images/wsymbol_%d.png</weatherIconUrl>"
					+ "<weatherDesc>%s</weatherDesc><precipMM>%.1f</precipMM></weather>", day(i), Math.round(d.getDouble("max")),
					fahrenheit(d.getDouble("max")), Math.round(d.getDouble("min")), fahrenheit(d.getDouble("min")),
					Math.round(dayKmph / 1.609), Math.round(dayKmph), point(d.getInt("windDeg")), point(d.getInt("windDeg")),
					d.getInt("windDeg"), d.getInt("wwoCode"), d.getInt("wwoCode"), StandInServer.xml(d.getString("description")),
					d.getDouble("precipMM")));
		}
		return xml.append("</data>").toString();
	}
}
