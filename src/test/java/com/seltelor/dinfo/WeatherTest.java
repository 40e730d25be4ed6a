/*
 * Robolectric tests for fetching, storing and showing weather. Each test starts Host's local
 * server and stores Milan's coordinates and names, then runs WeatherInfo.update or the update
 * service and reads back the DatabaseWeatherOnline tables, Preferences and the WeatherTabActivity
 * views. The update helper counts progress-end broadcasts before and after a call, so it can wait
 * for the new one and return its success value. tearDown stops the server and restores the locale
 * and time zone that some tests change. The rule tests at the end call the parser, MoonCalculation
 * and Localization directly.
 */
package com.seltelor.dinfo;

import static com.seltelor.dinfo.Host.text;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileWriter;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class WeatherTest {
	private Host host;
	/**
	 * Both are captured when the test instance is built, so tearDown can undo the changes tests
	 * make.
	 */
	private final Locale locale = Locale.getDefault();
	private final TimeZone zone = TimeZone.getDefault();

	@Before
	public void setUp() throws Exception {
		host = new Host();
		host.startServer();
		// Coordinates are stored as six-decimal strings, and the World Weather Online request is
		// expected to carry them as written.
		Preferences.savePrefLatitude(host.app, "45.464200");
		Preferences.savePrefLongitude(host.app, "9.190000");
		Preferences.savePrefCityName(host.app, "Milan");
		Preferences.savePrefStateName(host.app, "Lombardy");
		Preferences.savePrefCountryName(host.app, "Italy");
	}

	@After
	public void tearDown() {
		host.stopServer();
		Locale.setDefault(locale);
		TimeZone.setDefault(zone);
	}

	/**
	 * Without progress there is no end broadcast, so it waits for a server request and a started
	 * service and returns -2. With progress it waits for the end-broadcast count to grow and
	 * returns the last broadcast's success extra, or -2 if it has none. The tests expect 1 for
	 * success, -1 without coordinates and 0 for a failed fetch.
	 */
	private int update(boolean withProgress) throws Exception {
		final int before = ends();
		new WeatherInfo(host.app).update(withProgress);
		if (!withProgress) {
			host.waitFor(() -> host.server.requests.size() >= 1 && shadowOf(host.app).getNextStartedService() != null);
			return -2;
		}
		host.waitFor(() -> ends() > before);
		List<Intent> sent = shadowOf(host.app).getBroadcastIntents();
		return sent.get(sent.size() - 1).getIntExtra("success", -2);
	}

	/**
	 * Counts every progress-end broadcast in the app's broadcast history; callers compare two
	 * counts because earlier broadcasts stay in it.
	 */
	private int ends() {
		int n = 0;
		for (Intent i : shadowOf(host.app).getBroadcastIntents())
			if ("com.seltelor.dinfo.WEATHER_UPDATE_PROGRESS_END".equals(i.getAction()))
				n++;
		return n;
	}

	@Test
	public void openWeatherMapUpdateStoresCurrentAndFiveDays() throws Exception {
		// Values such as 7 °C and 44 °F, the icon name and the city id come from the server's
		// OpenWeatherMap reply; five day rows are stored and the last update time is set to about
		// now.
		assertEquals(1, update(true));
		HashMap<String, String> current = DatabaseWeatherOnline.readRecord("current_condition", host.app);
		assertEquals("7", current.get("temp_C"));
		assertEquals("44", current.get("temp_F"));
		assertEquals("weather_clouds_4", current.get("weatherIconUrl"));
		assertEquals("Broken clouds", current.get("weatherDesc"));
		assertEquals("WSW", current.get("winddir16Point"));
		assertEquals("81", current.get("humidity"));
		assertEquals("0", current.get("precipMM"));
		assertEquals(5, DatabaseWeatherOnline.countRecords("weather", host.app));
		assertEquals("weather_rain_1", DatabaseWeatherOnline.readRecords("weather", host.app).get(1).get("weatherIconUrl"));
		assertEquals("3173435", Preferences.loadWeatherCityId(host.app));
		assertTrue(System.currentTimeMillis() - Preferences.loadPrefWeatherLastUpdate(host.app) < 60000);
		assertFalse(new WeatherInfo(host.app).isEmpty());
	}

	@Test
	public void worldWeatherOnlineUpdateStoresCurrentDaysAndRequest() throws Exception {
		Preferences.saveWeatherProvider(host.app, WeatherInfo.WeatherDataProvider.WorldWeatherOnline);
		assertEquals(1, update(true));
		// The comma between the coordinates is URL-encoded as %2C in the request, while the stored
		// request record keeps it plain.
		assertTrue(host.server.requests.get(0).contains("/free/v1/weather.ashx?q=45.464200%2C9.190000&num_of_days=5"));
		HashMap<String, String> current = DatabaseWeatherOnline.readRecord("current_condition", host.app);
		assertEquals("8", current.get("temp_C"));
		assertEquals("weather_clouds_2", current.get("weatherIconUrl"));
		assertEquals("10", current.get("visibility"));
		assertEquals(5, DatabaseWeatherOnline.countRecords("weather", host.app));
		assertEquals("45.464200,9.190000", DatabaseWeatherOnline.readRecord("request", host.app).get("query"));
	}

	@Test
	public void withoutCoordinatesNothingIsAskedAndAServerFailureKeepsTheStoredWeather() throws Exception {
		// An empty latitude gives -1 and the server is never contacted.
		Preferences.savePrefLatitude(host.app, "");
		assertEquals(-1, update(true));
		assertTrue(host.server.requests.isEmpty());

		Preferences.savePrefLatitude(host.app, "45.464200");
		host.storeWeather("21", "weather_clouds_1");
		// With the server stopped and HTTP pointed at a local proxy port, the fetch fails: the
		// result is 0, the stored 21 °C reading stays, and the last update time stays 0.
		host.stopServer();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "9");
		assertEquals(0, update(true));
		assertEquals("21", DatabaseWeatherOnline.readRecord("current_condition", host.app).get("temp_C"));
		assertEquals(0, Preferences.loadPrefWeatherLastUpdate(host.app));
	}

	/**
	 * Opens the weather tab for widget 1 with WEATHER_CHOICE 0.
	 */
	private WeatherTabActivity openWeatherTab() {
		Intent intent = new Intent(host.app, WeatherTabActivity.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 1)
				.putExtra(WeatherTabActivity.WEATHER_CHOICE, 0);
		return Robolectric.buildActivity(WeatherTabActivity.class, intent).setup().get();
	}

	@Test
	public void theWeatherTabShowsCityPagesAndDayTabs() throws Exception {
		assertEquals(1, update(true));
		WeatherTabActivity tab = openWeatherTab();
		host.run();
		assertEquals("Milan, Lombardy", text(tab.getWindow().getDecorView(), R.id.weatherCityName));
		assertEquals(R.drawable.weathermap, shadowOf(((BitmapDrawable) ((ImageView) tab.findViewById(R.id.weatherProviderLogo))
				.getDrawable()).getBitmap()).getCreatedFromResId());
		ViewPager pager = (ViewPager) tab.findViewById(R.id.viewPager);
		// Six pages: current conditions followed by the five stored days.
		assertEquals(6, pager.getAdapter().getCount());
		assertEquals("7°", text(pager, R.id.weatherCurrentTemp));
		assertEquals("Wind: 7.56 Kph WSW", text(pager, R.id.weatherCurrentWind));
		assertEquals("Pressure: 1019 mb", text(pager, R.id.weatherCurrentPressure));
		// The visibility row is hidden for this provider's data, while the World Weather Online
		// test shows it filled.
		assertEquals(View.GONE, pager.findViewById(R.id.weatherCurrentVisibility).getVisibility());
		// Expected day names are computed from today onward, so the assertions hold on any day the
		// test runs.
		String[] days = new String[5];
		for (int d = 0; d < 5; d++) {
			Calendar c = Calendar.getInstance();
			c.add(Calendar.DAY_OF_YEAR, d);
			days[d] = android.text.format.DateUtils.getDayOfWeekString(c.get(Calendar.DAY_OF_WEEK), 20);
		}
		assertEquals(days[0], text(tab.getWindow().getDecorView(), R.id.weatherBottomDay0));
		assertEquals("9°/2°", text(tab.getWindow().getDecorView(), R.id.weatherBottomTemp0));
		assertEquals("5°/-1°", text(tab.getWindow().getDecorView(), R.id.weatherBottomTemp3));

		// Bottom day 1 opens pager page 2, because page 0 holds current conditions; only the
		// clicked bottom item is selected.
		tab.findViewById(R.id.weatherDetailedBottomLayout1).performClick();
		host.run();
		assertEquals(2, pager.getCurrentItem());
		assertTrue(tab.findViewById(R.id.weatherDetailedBottomLayout1).isSelected());
		assertFalse(tab.findViewById(R.id.weatherDetailedBottomLayout0).isSelected());
		View page = null;
		// The page's place among the pager's children is not fixed, so it is found by its Max/Min
		// text.
		for (int i = 0; i < pager.getChildCount(); i++)
			if (pager.getChildAt(i).findViewById(R.id.weatherDetailedTemp) != null
					&& text(pager.getChildAt(i), R.id.weatherDetailedTemp).equals("Max 8° Min 1°"))
				page = pager.getChildAt(i);
		assertNotNull(page);
		assertEquals("Few clouds", text(page, R.id.weatherDetailedDayDesc));
		assertEquals("Wind: 6.48 Kph E", text(page, R.id.weatherDetailedWind));
		assertTrue(text(page, R.id.weatherDetailedSunRize).matches("Sunrise: \\d\\d:\\d\\d"));
		assertTrue(text(page, R.id.weatherDetailedSunSet).matches("Sunset: \\d\\d:\\d\\d"));
		Calendar tomorrow = Calendar.getInstance();
		tomorrow.add(Calendar.DAY_OF_YEAR, 1);
		// moonPhase takes a 1-based month, hence the +1 on Calendar.MONTH; its result indexes the
		// phase-name array.
		int phase = MoonCalculation.moonPhase(tomorrow.get(Calendar.YEAR), tomorrow.get(Calendar.MONTH) + 1, tomorrow.get(Calendar.DATE));
		assertEquals(host.app.getResources().getStringArray(R.array.moon_phases_string)[phase], text(page, R.id.weatherDetailedMoonPhaseText));
		assertEquals(android.text.format.DateUtils.getDayOfWeekString(tomorrow.get(Calendar.DAY_OF_WEEK), 10),
				text(tab.getWindow().getDecorView(), R.id.weatherConditionsFor));

		// Tapping the header goes back to page 0 and shows the current-conditions title.
		tab.findViewById(R.id.weatherConditionsFor).performClick();
		assertEquals(0, pager.getCurrentItem());
		assertEquals(host.app.getString(R.string.current_conditions), text(tab.getWindow().getDecorView(), R.id.weatherConditionsFor));

		// The city name opens the provider's page for the stored city id.
		tab.findViewById(R.id.weatherCityName).performClick();
		assertEquals("http://www.openweathermap.org/city/3173435", shadowOf(tab).getNextStartedActivity().getDataString());
	}

	@Test
	public void theWeatherTabRerendersOnUpdateEndAndOnTheMetricSetting() throws Exception {
		// Opened before any data is stored, so the no-data text is visible.
		WeatherTabActivity tab = openWeatherTab();
		TextView nodata = (TextView) tab.findViewById(R.id.weatherDetailedNoDataAvailable);
		assertEquals(host.app.getString(R.string.weather_forms_no_data), nodata.getText().toString());
		assertEquals(View.VISIBLE, nodata.getVisibility());

		Preferences.saveWeatherProvider(host.app, WeatherInfo.WeatherDataProvider.WorldWeatherOnline);
		// The open tab refreshes itself when the update ends, without being reopened.
		assertEquals(1, update(true));
		host.run();
		ViewPager pager = (ViewPager) tab.findViewById(R.id.viewPager);
		assertEquals(View.GONE, nodata.getVisibility());
		assertEquals("8°", text(pager, R.id.weatherCurrentTemp));
		assertEquals("Visibility: 10 Km", text(pager, R.id.weatherCurrentVisibility));
		assertEquals("Precipitation: 0.0 mm", text(pager, R.id.weatherCurrentPrecipitation));
		assertEquals(R.drawable.weatherbug, shadowOf(((BitmapDrawable) ((ImageView) tab.findViewById(R.id.weatherProviderLogo))
				.getDrawable()).getBitmap()).getCreatedFromResId());

		// Turning metric off converts what is shown: 8 °C becomes 46 °F (8 × 1.8 + 32 = 46.4) and
		// 10 km becomes 6.25 Mi, that is 10 / 1.6.
		Preferences.savePrefWeatherMetric(host.app, 0, false);
		host.run();
		assertEquals("46°", text(pager, R.id.weatherCurrentTemp));
		assertEquals("Visibility: 6.25 Mi", text(pager, R.id.weatherCurrentVisibility));
		assertEquals("49°/36°", text(tab.getWindow().getDecorView(), R.id.weatherBottomTemp0));

		// Under a German locale the stored coordinates have decimal commas, yet the provider's
		// link is expected with dots.
		Locale.setDefault(Locale.GERMANY);
		Preferences.savePrefLatitude(host.app, String.format("%f", 45.4642));
		Preferences.savePrefLongitude(host.app, String.format("%f", 9.19));
		tab.findViewById(R.id.weatherCityName).performClick();
		assertEquals("http://www.worldweatheronline.com/v2/weather.aspx?q=45.464200,9.190000&custom_header=Milan",
				shadowOf(tab).getNextStartedActivity().getDataString());

		// With latitude, interval and city cleared, the tab shows the
		// location-cannot-be-determined text in place of data.
		Preferences.savePrefLatitude(host.app, "");
		Preferences.savePrefWeatherTimeOut(host.app, 0, 0);
		Preferences.savePrefCityName(host.app, "");
		host.run();
		assertEquals(host.app.getString(R.string.location_cannot_be_determined), nodata.getText().toString());
		assertEquals(View.VISIBLE, nodata.getVisibility());
	}

	// ---- weather rules ----

	private HashMap<String, String> parseCurrent(String xml) throws Exception {
		// The XML is written to a temporary file and parsed through its file URI in current mode;
		// the table is emptied first, so the one record read back is the new one.
		File f = File.createTempFile("owm", ".xml");
		try (FileWriter w = new FileWriter(f)) {
			w.write(xml);
		}
		DatabaseWeatherOnline.emptyTable(host.app, "current_condition");
		new OpenWeatherMapFeedParser(f.toURI().toString(), host.app, "current").parse();
		return DatabaseWeatherOnline.readRecord("current_condition", host.app);
	}

	/**
	 * A null code leaves the code attribute out, while an empty string keeps an empty attribute.
	 */
	private static String current(String temp, String number, String value, String deg, String code) {
		return "<current><temperature value=\"" + temp + "\"/><weather number=\"" + number + "\" value=\"" + value
				+ "\" icon=\"01d\"/><wind><direction value=\"" + deg + "\"" + (code == null ? "" : " code=\"" + code + "\"")
				+ "/></wind></current>";
	}

	@Test
	public void openWeatherMapValuesAreTruncatedMappedAndCapitalised() throws Exception {
		// 21.7 °C is truncated to 21 and °F comes from the truncated value: 21 × 1.8 + 32 = 69.8,
		// stored as 69; likewise -3.6 gives -3, and -3 × 1.8 + 32 = 26.6 gives 26.
		HashMap<String, String> c = parseCurrent(current("21.7", "803", "LIGHT RAIN", "11.25", ""));
		assertEquals("21", c.get("temp_C"));
		assertEquals("69", c.get("temp_F"));
		// Number 803 maps to the clouds_4 icon, and the description is capitalised only at its
		// start; 999 or a non-number gives the no-data icon, and 999 also an empty description.
		assertEquals("weather_clouds_4", c.get("weatherIconUrl"));
		assertEquals("Light rain", c.get("weatherDesc"));
		// 11.25 degrees is N and 11.26 is NNE, 348.76 and 360 are N, and 361 gives nothing; a
		// non-empty code attribute wins over the degrees, so 250 with code SW gives SW;
		// winddirDegree keeps whole degrees, 11.
		assertEquals("N", c.get("winddir16Point"));
		assertEquals("11", c.get("winddirDegree"));
		c = parseCurrent(current("-3.6", "999", "x", "11.26", null));
		assertEquals("-3", c.get("temp_C"));
		assertEquals("26", c.get("temp_F"));
		assertEquals("weather_no_data", c.get("weatherIconUrl"));
		assertEquals("", c.get("weatherDesc"));
		assertEquals("NNE", c.get("winddir16Point"));
		assertEquals("N", parseCurrent(current("0", "800", "ok", "348.76", null)).get("winddir16Point"));
		assertEquals("N", parseCurrent(current("0", "800", "ok", "360", null)).get("winddir16Point"));
		assertEquals("", parseCurrent(current("0", "800", "ok", "361", null)).get("winddir16Point"));
		assertEquals("SW", parseCurrent(current("0", "800", "ok", "250", "SW")).get("winddir16Point"));
		assertEquals("weather_no_data", parseCurrent(current("0", "abc", "ok", "0", null)).get("weatherIconUrl"));
	}

	@Test
	public void weatherIsEmptyUnlessExactlySixRowsAreStored() {
		// Empty with no rows; the rows written by storeWeather make it non-empty, and one more day
		// row makes it empty again.
		WeatherInfo info = new WeatherInfo(host.app);
		assertTrue(info.isEmpty());
		host.storeWeather("5", "weather_clouds_1");
		assertFalse(info.isEmpty());
		DatabaseWeatherOnline.insertNewRecord(WeatherInfo.fillWeatherFields(), "weather", host.app);
		assertTrue(info.isEmpty());
	}

	@Test
	public void aRefreshSkipsWeatherFetchedWithinTheProvidersInterval() throws Exception {
		// A large widget is placed and drawn for the service to refresh, and the news interval is
		// set to never, so only weather could reach the server.
		host.update(DInfoWidgetProviderLarge.class);
		Intent refresh = new Intent(host.app, UpdateInfoService.class).setAction("com.seltelor.dinfo.REFRESH").putExtra("show_progress", true);
		Preferences.savePrefNewsTimeOut(host.app, 0, 0);
		// Weather fetched 4 minutes ago is skipped under OpenWeatherMap, and 10 minutes ago under
		// World Weather Online; 16 minutes ago leads to one request. Each refresh still ends with
		// a progress-end broadcast.
		Preferences.savePrefWeatherLastUpdate(host.app, System.currentTimeMillis() - 4 * 60000L);
		int before = ends();
		host.start(refresh);
		assertEquals(before + 1, ends());
		assertTrue(host.server.requests.isEmpty());

		Preferences.saveWeatherProvider(host.app, WeatherInfo.WeatherDataProvider.WorldWeatherOnline);
		Preferences.savePrefWeatherLastUpdate(host.app, System.currentTimeMillis() - 10 * 60000L);
		host.start(refresh);
		assertTrue(host.server.requests.isEmpty());

		Preferences.savePrefWeatherLastUpdate(host.app, System.currentTimeMillis() - 16 * 60000L);
		host.start(refresh);
		// Waits past the two earlier end broadcasts for the third.
		host.waitFor(() -> ends() > before + 2);
		assertEquals(1, host.server.requests.size());
	}

	/** Puts the device at a place on the equator whose local time now is about hour:xx. */
	private void placeWhereItIs(int hour) {
		Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		// The offset to reach the wanted hour is folded into -12..12: wanting 12 while UTC reads
		// 20 gives -8, so the zone is GMT-8 and the longitude -120, at 15 degrees per hour.
		int offset = hour - utc.get(Calendar.HOUR_OF_DAY);
		if (offset > 12)
			offset -= 24;
		if (offset < -12)
			offset += 24;
		TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+d", offset)));
		Preferences.savePrefLatitude(host.app, "0.000000");
		// Locale.US keeps a dot in the longitude string.
		Preferences.savePrefLongitude(host.app, String.format(Locale.US, "%f", offset * 15.0));
	}

	@Test
	public void dayTimeRunsFromSunriseToSunsetAndTheNightIconGetsTheMoon() throws Exception {
		// Local noon counts as day and the current icon bitmap is 48 px wide; local midnight
		// counts as night and the bitmap is 96 px wide.
		placeWhereItIs(12);
		assertTrue(DateConversions.isDayTime(host.app));
		host.storeWeather("25", "weather_clouds_1");
		ImageView icon = (ImageView) ((ViewPager) openWeatherTab().findViewById(R.id.viewPager)).findViewById(R.id.weatherCurrentIcon);
		assertEquals(48, ((BitmapDrawable) icon.getDrawable()).getBitmap().getWidth());

		placeWhereItIs(0);
		assertFalse(DateConversions.isDayTime(host.app));
		icon = (ImageView) ((ViewPager) openWeatherTab().findViewById(R.id.viewPager)).findViewById(R.id.weatherCurrentIcon);
		assertEquals(96, ((BitmapDrawable) icon.getDrawable()).getBitmap().getWidth());
	}

	@Test
	public void coordinatesStoredWithACommaAreSentWithADot() throws Exception {
		// %f under the German locale stores 59,913900.
		Locale.setDefault(Locale.GERMANY);
		Preferences.savePrefLatitude(host.app, String.format("%f", 59.9139));
		Preferences.savePrefLongitude(host.app, String.format("%f", 10.7522));
		assertEquals("59,913900", Preferences.loadPrefLatitude(host.app));
		assertEquals(1, update(true));
		// The request carries dots, and the server's reply for these coordinates gives -3 °C.
		assertTrue(host.server.requests.get(0).contains("?lat=59.913900&lon=10.752200&"));
		assertEquals("-3", DatabaseWeatherOnline.readRecord("current_condition", host.app).get("temp_C"));
		// parseDouble reads the comma form, and formatDoubleString gives an empty string for text
		// that is not a number.
		assertEquals(59.9139, Localization.parseDouble("59,913900"), 1e-9);
		assertEquals("", Localization.formatDoubleString("north"));
	}

	@Test
	public void moonPhasesFollowTheLunarCycle() {
		// Starting from a phase-0 day, the index grows by 2 for each following week.
		assertEquals(0, MoonCalculation.moonPhase(2024, 1, 11));
		assertEquals(2, MoonCalculation.moonPhase(2024, 1, 18));
		assertEquals(4, MoonCalculation.moonPhase(2024, 1, 25));
		assertEquals(6, MoonCalculation.moonPhase(2024, 2, 2));
		assertEquals(0, MoonCalculation.moonPhase(1999, 12, 8));
	}
}
