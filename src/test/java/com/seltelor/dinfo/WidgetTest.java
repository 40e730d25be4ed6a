/*
 * Robolectric tests that drive the info, weather and lock home-screen widgets end to end and check
 * what they draw and start. Each test places a widget with an id, runs an update for its provider
 * class and then reads the rendered view back through host.widget. Clicks on that view only take
 * effect after host.run(), so every click is followed by run() and a fresh widget(id) before
 * anything is read. State is shared through preferences keyed by widget id, the stored weather and
 * news tables, the calendar provider and static fields. This is why setUp rebuilds the host and
 * clears the static news flag before each test.
 */
package com.seltelor.dinfo;

import static com.seltelor.dinfo.Host.image;
import static com.seltelor.dinfo.Host.text;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuffColorFilter;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.Calendar;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
	/**
	 * Rebuilt in setUp for every test; all placing, updating, storing and clicking go through it.
	 */
	private Host host;

	@Before
	public void setUp() {
		// Later event inserts pass calendar id 1, so they depend on the calendar set up under that
		// id here.
		host = new Host();
		host.calendar();
		host.calendarCalendar(1, "Personal");
		// This flag is static, so it is reset here so that no test sees a value left by an earlier
		// one.
		NewsInfo.m_NewUpdate = false;
	}

	/**
	 * Gives a large info widget with the given id, already drawn once. Tests that click must still
	 * call run() after each click.
	 */
	private View placeInfo(int id) throws Exception {
		host.place(id, DInfoWidgetProviderLarge.class, R.layout.dinfo_widget_320_empty_large);
		host.update(DInfoWidgetProviderLarge.class, id);
		return host.widget(id);
	}

	/**
	 * Looks up the clock digit drawable by resource name, for example 7 with orange gives
	 * ico_clock_numbers_7_orange. It returns 0 if no such drawable exists.
	 */
	private int digit(int value, boolean orange) {
		return host.app.getResources().getIdentifier("ico_clock_numbers_" + value + (orange ? "_orange" : ""), "drawable",
				host.app.getPackageName());
	}

	/**
	 * Checks the four clock images against a 24-hour reading of time. For 09:45 it expects digits
	 * 0, 9, 4 and 5.
	 */
	private void assertClock(View widget, Calendar time, boolean orange) {
		int hour = time.get(Calendar.HOUR_OF_DAY);
		assertEquals(digit(hour / 10, orange), image(widget, R.id.clockHourTenths));
		assertEquals(digit(hour % 10, orange), image(widget, R.id.clockHourOnes));
		assertEquals(digit(time.get(Calendar.MINUTE) / 10, orange), image(widget, R.id.clockMinutesTenths));
		assertEquals(digit(time.get(Calendar.MINUTE) % 10, orange), image(widget, R.id.clockMinutesOnes));
	}

	@Test
	public void infoWidgetsShowDateClockBatteryCalendarNewsWeatherAndBackground() throws Exception {
		// Forces the 24-hour format so that the hour digits come from HOUR_OF_DAY and the AM/PM
		// label stays empty.
		Settings.System.putString(host.app.getContentResolver(), Settings.System.TIME_12_24, "24");
		// Colour and alpha are saved for widget 1 only, and only the small widget's background is
		// checked below.
		Preferences.saveWidgetBackgroundColor(host.app, 0xFF112233, 1);
		Preferences.saveWidgetBackgroundAlpha(host.app, 99, 1);
		host.storeWeather("7", "weather_clouds_3");
		long now = System.currentTimeMillis();
		host.calendarEvent(1, "Soon", now + 3 * 3600000L, now + 4 * 3600000L, false);
		host.place(1, DInfoWidgetProvider.class, R.layout.dinfo_widget_320_empty);
		host.place(2, DInfoWidgetProviderLarge.class, R.layout.dinfo_widget_320_empty_large);
		host.place(3, DInfoWidgetProviderLock.class, R.layout.dinfo_widget_320_empty_lock);
		Calendar drawn;
		// If the minute changes while the three widgets are drawn, the loop draws them again. The
		// assertions below can then use drawn as the time on every clock.
		do { // drawn within one minute, so that the digits can be checked
			drawn = Calendar.getInstance();
			host.update(DInfoWidgetProvider.class, 1);
			host.update(DInfoWidgetProviderLarge.class, 2);
			host.update(DInfoWidgetProviderLock.class, 3);
		} while (Calendar.getInstance().get(Calendar.MINUTE) != drawn.get(Calendar.MINUTE));
		Calendar today = drawn;
		for (int id = 1; id <= 3; id++) {
			View w = host.widget(id);
			assertEquals(String.valueOf(today.get(Calendar.DAY_OF_MONTH)), text(w, R.id.calendarDateText));
			assertEquals(DateUtils.getMonthString(today.get(Calendar.MONTH), 3).toUpperCase(), text(w, R.id.calendarMonthText));
			// No battery state is set in this test, so 40% is the level the host provides before
			// any host.battery call.
			assertEquals("40%", text(w, R.id.batteryLevelText));
			assertNotNull(((ImageView) w.findViewById(R.id.BatteryLevelImage)).getDrawable());
			assertEquals("7°", text(w, R.id.weatherText));
			assertNotNull(((ImageView) w.findViewById(R.id.weatherImage)).getDrawable());
			assertEquals("", text(w, R.id.calendarPmAm));
			assertClock(w, drawn, false);
		}
		View small = host.widget(1), large = host.widget(2), lock = host.widget(3);
		assertEquals(R.drawable.news_small, image(small, R.id.newsImage));
		assertEquals(R.drawable.news, image(large, R.id.newsImage));
		// An event in 3 hours is level 2: yellow and green LEDs, the yellow picture on the 4x2.
		assertEquals(R.drawable.led_gray, image(small, R.id.calendarRedLed));
		assertEquals(R.drawable.led_yellow, image(lock, R.id.calendarYellowLed));
		assertEquals(R.drawable.led_green, image(lock, R.id.calendarGreenLed));
		assertEquals(R.drawable.calendar_yellow, image(large, R.id.calendarImage));
		String day = DateUtils.getDayOfWeekString(today.get(Calendar.DAY_OF_WEEK), DateUtils.LENGTH_SHORT).toUpperCase();
		assertEquals(day, text(small, R.id.calendarDayText));
		assertEquals(day, text(large, R.id.clock_title));
		assertEquals(day, text(lock, R.id.calendarDayTextLock));
		assertNotNull(((ImageView) lock.findViewById(R.id.BatteryLevelImageLock)).getDrawable());
		ImageView background = (ImageView) small.findViewById(R.id.widget_background);
		// The saved colour is applied as a PorterDuff colour filter on the background image, and
		// the alpha as its image alpha.
		assertEquals(0xFF112233, ((PorterDuffColorFilter) background.getColorFilter()).getColor());
		assertEquals(99, background.getImageAlpha());

		// After switching to 12-hour format only the large widget is redrawn and checked.
		Settings.System.putString(host.app.getContentResolver(), Settings.System.TIME_12_24, "12");
		host.update(DInfoWidgetProviderLarge.class, 2);
		Calendar time = Calendar.getInstance();
		assertEquals(time.get(Calendar.AM_PM) == Calendar.AM ? "AM" : "PM", text(host.widget(2), R.id.calendarPmAm));
		// Calendar.HOUR is 0 at midnight and at noon, and the widget shows that as 12. For
		// example, 00:30 gives hour 12 and a tens digit of 1.
		int hour = time.get(Calendar.HOUR) == 0 ? 12 : time.get(Calendar.HOUR);
		assertEquals(digit(hour / 10, false), image(host.widget(2), R.id.clockHourTenths));
	}

	@Test
	public void tappingASectionIconShowsThatSectionAndKeepsIt() throws Exception {
		host.storeWeather("21", "weather_clouds_1");
		host.storeNews("Rain due - BBC", "", "World");
		View w = placeInfo(4);
		// A freshly placed widget shows the clock section (section 5, see the end of this test).
		assertEquals(View.VISIBLE, w.findViewById(R.id.widgetDisplayClock).getVisibility());

		w.findViewById(R.id.weatherIcon).performClick();
		host.run();
		w = host.widget(4);
		assertEquals(View.VISIBLE, w.findViewById(R.id.widgetDisplayWeather).getVisibility());
		assertEquals(View.GONE, w.findViewById(R.id.widgetDisplayClock).getVisibility());
		assertEquals("21°", text(w, R.id.weatherDisplayTemp));
		assertEquals("Sky is clear", text(w, R.id.weatherDisplayDesc));
		// The wind text comes from the stored weather in metric units. The imperial check below
		// expects 6.75 Mph, which is 10.80 / 1.6.
		assertEquals("Wind: 10.80 Km/h SSW", text(w, R.id.weatherDisplayFeelslike));
		assertEquals("Humidity: 70%", text(w, R.id.weatherDisplayHumid));
		// Imperial units are set for widget 0 and the widget redrawn. The setting is then put back
		// to metric so that the news and calendar checks are not affected.
		Preferences.savePrefWeatherMetric(host.app, 0, false);
		host.update(DInfoWidgetProviderLarge.class, 4);
		assertEquals("Wind: 6.75 Mph SSW", text(host.widget(4), R.id.weatherDisplayFeelslike));
		Preferences.savePrefWeatherMetric(host.app, 0, true);

		w.findViewById(R.id.newsIcon).performClick();
		host.run();
		w = host.widget(4);
		assertEquals(View.VISIBLE, w.findViewById(R.id.widgetDisplayNews).getVisibility());
		// The news title is split at " - ", so "Rain due - BBC" shows "Rain due" as the text and "
		// BBC", with its leading space, as the source.
		assertEquals("Rain due", text(w, R.id.displayNewsText));
		assertEquals(" BBC", text(w, R.id.displayNewsSource));

		w.findViewById(R.id.calendarIcon).performClick();
		host.run();
		assertEquals(host.app.getString(R.string.calendar_no_events), text(host.widget(4), R.id.calendarEventTitle));
		Calendar begin = Calendar.getInstance();
		// The event is 30 hours ahead, so it can fall on tomorrow or later in the week. For that
		// reason the assertion accepts either "Tomorrow" or the long weekday name.
		begin.setTimeInMillis(System.currentTimeMillis() + 30 * 3600000L);
		host.calendarEvent(1, "Dentist", begin.getTimeInMillis(), begin.getTimeInMillis() + 3600000L, false);
		host.update(DInfoWidgetProviderLarge.class, 4);
		w = host.widget(4);
		assertEquals("Dentist", text(w, R.id.calendarEventTitle));
		assertTrue(text(w, R.id.calendarEventWhen).startsWith("Tomorrow") || text(w, R.id.calendarEventWhen).contains(
				DateUtils.getDayOfWeekString(begin.get(Calendar.DAY_OF_WEEK), DateUtils.LENGTH_LONG)));

		// The temperature is passed as 305 and shown as 30.5°, so it is read in tenths of a
		// degree.
		host.battery(75, 100, android.os.BatteryManager.BATTERY_STATUS_CHARGING, android.os.BatteryManager.BATTERY_PLUGGED_USB, 305,
				android.os.BatteryManager.BATTERY_HEALTH_OVERHEAT);
		w.findViewById(R.id.batteryIcon).performClick();
		host.run();
		w = host.widget(4);
		assertEquals(View.VISIBLE, w.findViewById(R.id.widgetDisplayBattery).getVisibility());
		assertEquals("75%", text(w, R.id.batteryLevelTextBig));
		assertEquals("Status: Charging (USB)", text(w, R.id.batteryDisplayStatus));
		assertEquals("Temperature: 30.5°", text(w, R.id.batteryDisplayTemp));
		assertEquals("Health: Overheat", text(w, R.id.batteryDisplayHealth));
		Preferences.savePrefWeatherMetric(host.app, 0, false);
		host.update(DInfoWidgetProviderLarge.class, 4);
		// Imperial units turn 30.5° into 30.5 × 9 / 5 + 32 = 86.9°.
		assertEquals("Temperature: 86.9°", text(host.widget(4), R.id.batteryDisplayTemp));

		host.widget(4).findViewById(R.id.clockIcon).performClick();
		host.run();
		assertEquals(View.VISIBLE, host.widget(4).findViewById(R.id.widgetDisplayClock).getVisibility());
		// The clock icon stores section 5 for this widget, which matches the order weather 1, news
		// 2, calendar 3, battery 4, clock 5.
		assertEquals(5, Preferences.loadWidgetData(host.app, 4));
	}

	@Test
	public void tappingTheDisplayOpensViewsAtTheShownSectionsTab() throws Exception {
		View w = placeInfo(5);
		// Shows the news section (section 2) first, so that tapping the display opens Views at the
		// news tab.
		w.findViewById(R.id.newsIcon).performClick();
		host.run();
		host.widget(5).findViewById(R.id.dateDisplay).performClick();
		host.run();
		Intent opened = shadowOf(host.app).getNextStartedActivity();
		assertEquals(Views.class.getName(), opened.getComponent().getClassName());
		// Tab indices are Weather 0, News 1 and Calendar 2, so the news section maps to
		// functionality 1.
		assertEquals(1, opened.getIntExtra("functionality", -1));
		assertEquals(5, opened.getIntExtra("appWidgetId", -1));
	}

	@Test
	public void theMainScreenHasThreeTabsAndOpensTheChosenOne() {
		// Functionality 2 should open the Calendar tab, which is index 2 in the labels below.
		Intent intent = new Intent(host.app, Views.class).putExtra("functionality", 2).putExtra("appWidgetId", 5);
		Views views = org.robolectric.Robolectric.buildActivity(Views.class, intent).setup().get();
		android.widget.TabHost tabs = (android.widget.TabHost) views.findViewById(android.R.id.tabhost);
		assertEquals(2, tabs.getCurrentTab());
		String[] labels = {"Weather", "News", "Calendar"};
		Class<?>[] screens = {WeatherTabActivity.class, NewsTabActivity.class, CalendarTabActivity.class};
		// Each tab is checked for its label, its activity class and that it forwards the widget id
		// 5 from the starting intent.
		for (int i = 0; i < 3; i++) {
			tabs.setCurrentTab(i);
			org.robolectric.shadows.ShadowTabHost.ShadowTabSpec spec = org.robolectric.shadow.api.Shadow.extract(shadowOf(tabs).getCurrentTabSpec());
			assertEquals(labels[i], text(spec.getIndicatorAsView(), R.id.title));
			assertEquals(screens[i].getName(), spec.getContentAsIntent().getComponent().getClassName());
			assertEquals(5, spec.getContentAsIntent().getIntExtra("appWidgetId", -1));
		}
		// The tab screens need their extras to start.
		org.robolectric.shadows.ShadowTabHost.ShadowTabSpec calendar = org.robolectric.shadow.api.Shadow.extract(shadowOf(tabs).getCurrentTabSpec());
		org.robolectric.Robolectric.buildActivity(CalendarTabActivity.class, calendar.getContentAsIntent()).setup();
	}

	@Test
	public void theSettingsButtonOpensTheSetUpScreenInUpdateMode() throws Exception {
		placeInfo(6).findViewById(R.id.widget_settings_button).performClick();
		host.run();
		Intent opened = shadowOf(host.app).getNextStartedActivity();
		assertEquals(WidgetConfigActivity.class.getName(), opened.getComponent().getClassName());
		// The settings button passes widget_update=true, and the config screen then labels its
		// button with the update string instead of the create string.
		assertTrue(opened.getBooleanExtra("widget_update", false));
		assertEquals(6, opened.getIntExtra("appWidgetId", -1));
		WidgetConfigActivity config = org.robolectric.Robolectric.buildActivity(WidgetConfigActivity.class, opened).setup().get();
		assertEquals(host.app.getString(R.string.widget_setup_update),
				((android.widget.Button) config.findViewById(R.id.widget_setup_create)).getText().toString());
	}

	@Test
	public void weatherWidgetsShowTheStoredCurrentWeather() throws Exception {
		host.place(7, DInfoWidgetProviderWeather.class, R.layout.dinfowidget_weather_1x1_empty);
		host.place(8, DInfoWidgetProviderWeatherMid.class, R.layout.dinfowidget_weather_1x4_empty);
		host.update(DInfoWidgetProviderWeather.class, 7);
		host.update(DInfoWidgetProviderWeatherMid.class, 8);
		// With no weather stored, both widgets draw empty text.
		assertEquals("", text(host.widget(7), R.id.weatherText));
		assertEquals("", text(host.widget(8), R.id.weatherDisplayTemp));

		host.storeWeather("-3", "weather_snow_1");
		host.update(DInfoWidgetProviderWeather.class, 7);
		host.update(DInfoWidgetProviderWeatherMid.class, 8);
		assertEquals("-3°", text(host.widget(7), R.id.weatherText));
		assertNotNull(((ImageView) host.widget(7).findViewById(R.id.weatherImage)).getDrawable());
		View mid = host.widget(8);
		assertEquals("-3°", text(mid, R.id.weatherDisplayTemp));
		assertEquals("Sky is clear", text(mid, R.id.weatherDisplayDesc));
		// The mid widget writes the unit as "Kph", while the large widget's weather section writes
		// "Km/h".
		assertEquals("Wind: 10.80 Kph SSW", text(mid, R.id.weatherDisplayFeelslike));
		assertEquals("Humidity: 70%", text(mid, R.id.weatherDisplayHumid));
		Preferences.savePrefWeatherMetric(host.app, 0, false);
		host.update(DInfoWidgetProviderWeatherMid.class, 8);
		// In imperial units −3° becomes −3 × 9 / 5 + 32 = 26.6, which is shown as 27°.
		assertEquals("27°", text(host.widget(8), R.id.weatherDisplayTemp));
		assertEquals("Wind: 6.75 Mph SSW", text(host.widget(8), R.id.weatherDisplayFeelslike));
	}

	@Test
	public void timeTicksRedrawExceptWhileTheScreenIsOff() throws Exception {
		Preferences.savePrefWeatherTimeOut(host.app, 0, 0);
		Preferences.savePrefNewsTimeOut(host.app, 0, 0);
		placeInfo(9);
		// A battery change while the screen is on is redrawn after run(), so 55% shows without a
		// tick.
		host.battery(55, 100, 3, 0, 250, 2);
		host.run();
		assertEquals("55%", text(host.widget(9), R.id.batteryLevelText));

		// While the screen is off, neither the battery change to 60% nor the time tick below
		// changes the drawn level.
		host.app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		host.run();
		host.battery(60, 100, 3, 0, 250, 2);
		host.run();
		host.app.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
		host.run();
		assertEquals("55%", text(host.widget(9), R.id.batteryLevelText));

		// Turning the screen back on redraws right away and picks up the 60% that was missed while
		// it was off.
		host.app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		host.run();
		assertEquals("60%", text(host.widget(9), R.id.batteryLevelText));
		host.battery(65, 100, 3, 0, 250, 2);
		host.run();
		// A time zone change also causes a redraw, so 65% shows.
		host.app.sendBroadcast(new Intent(Intent.ACTION_TIMEZONE_CHANGED));
		host.run();
		assertEquals("65%", text(host.widget(9), R.id.batteryLevelText));
	}

	@Test
	public void timeTicksStartTheTimedUpdatesWhenDue() throws Exception {
		host.startServer();
		try {
			Preferences.savePrefLatitude(host.app, "45.464200");
			Preferences.savePrefLongitude(host.app, "9.190000");
			// The weather timeout is 30 and the last update is now, so the first tick finds
			// nothing due and sends no request.
			Preferences.savePrefWeatherTimeOut(host.app, 0, 30);
			Preferences.savePrefWeatherLastUpdate(host.app, System.currentTimeMillis());
			Preferences.savePrefNewsTimeOut(host.app, 0, 0);
			host.storeWeather("21", "weather_clouds_1");
			placeInfo(10);
			host.app.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
			host.run();
			assertTrue(host.server.requests.isEmpty());

			// Moving the last update back 31 minutes makes it 1 minute past the 30-minute timeout.
			// The next tick then fetches, which the test sees as two server requests and the
			// widget showing 7°.
			Preferences.savePrefWeatherLastUpdate(host.app, System.currentTimeMillis() - 31 * 60000L);
			host.app.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
			host.waitFor(() -> text(host.widget(10), R.id.weatherText).equals("7°"));
			assertEquals(2, host.server.requests.size());
		} finally {
			// Stops the server even when an assertion fails, so that later tests do not find it
			// still running.
			host.stopServer();
		}
	}

	@Test
	public void theRedrawLoopKeepsOneCallbackQueued() throws Exception {
		host.storeNews("First - A", "", "F");
		View w = placeInfo(11);
		w.findViewById(R.id.newsIcon).performClick();
		host.run();
		// Time is advanced before the service is started again and the news is replaced. The
		// timings below then show when the redraw loop next reads the news.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		host.start(new Intent(host.app, UpdateInfoService.class));
		DatabaseWeatherOnline.emptyTable(host.app, NewsInfo.NEWS_TABLE);
		host.storeNews("Second - B", "", "F");
		// 4.5 seconds after the restart the old headline still shows, but 3 seconds later the new
		// one does. A second callback queued by the restart would be expected to redraw earlier.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4500));
		assertEquals("First", text(host.widget(11), R.id.displayNewsText));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals("Second", text(host.widget(11), R.id.displayNewsText));
	}

	@Test
	public void aBatteryChangeRedrawsTheLevel() throws Exception {
		placeInfo(12);
		host.battery(20, 200, 3, 0, 250, 2);
		host.run();
		// The level is level over scale, so 20 of 200 shows as 10%.
		assertEquals("10%", text(host.widget(12), R.id.batteryLevelText));
	}

	@Test
	public void fullRedrawsPostTheWeatherNotification() throws Exception {
		NotificationManager notifications = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
		host.storeWeather("20", "weather_clouds_1");
		Preferences.savePrefCityName(host.app, "Lyon");
		Preferences.savePrefCountryName(host.app, "France");
		placeInfo(13);
		// No notification preference is saved yet, so a full redraw posts none.
		assertNull(shadowOf(notifications).getNotification(WeatherInfo.NOTIFICATION_ID));

		Preferences.savePrefNotification(host.app, DinfoConfigure.WeatherNotification.CurrentWeather);
		host.update(DInfoWidgetProviderLarge.class, 13);
		Notification n = shadowOf(notifications).getNotification(WeatherInfo.NOTIFICATION_ID);
		assertEquals(R.drawable.weather_clouds_1_small, n.getSmallIcon().getResId());
		View content = n.contentView.apply(host.app, null);
		// The title joins the temperature and description with " | ", and the text joins the saved
		// city and country with ", ".
		assertEquals("20° | Sky is clear", text(content, R.id.notificationTitle));
		assertEquals("Lyon, France", text(content, R.id.notificationText));

		Preferences.savePrefNotification(host.app, DinfoConfigure.WeatherNotification.CurrentTemp);
		host.update(DInfoWidgetProviderLarge.class, 13);
		n = shadowOf(notifications).getNotification(WeatherInfo.NOTIFICATION_ID);
		// CurrentTemp uses the notification_icons_list drawable with an icon level instead of the
		// weather icon.
		assertEquals(R.drawable.notification_icons_list, n.getSmallIcon().getResId());
		assertEquals(101, n.iconLevel);
	}

	@Test
	public void deletingWidgetsForgetsTheirSectionAndTheLastStopsTheService() throws Exception {
		LocationManager locations = (LocationManager) host.app.getSystemService(Context.LOCATION_SERVICE);
		// The network provider is enabled so that the running service registers location
		// listeners, which the end of this test expects to be removed.
		shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		placeInfo(14);
		placeInfo(15);
		// Both widgets are given section 2, so deleting 14 can be checked to leave 15's value
		// alone.
		Preferences.updateWidgetData(host.app, 2, new int[] {14, 15});
		DInfoWidgetProviderLarge provider = new DInfoWidgetProviderLarge();
		provider.onReceive(host.app, new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 14));
		// The per-widget section is kept under the key widget_data_funct_ followed by the id, and
		// deletion removes that key.
		assertFalse(host.app.getSharedPreferences("com.seltelor.dinfo", 0).contains("widget_data_funct_14"));
		assertEquals(2, Preferences.loadWidgetData(host.app, 15));
		provider.onReceive(host.app, new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED));
		// Disabling the provider, which means its last widget is gone, stops UpdateInfoService.
		assertEquals(UpdateInfoService.class.getName(), shadowOf(host.app).getNextStoppedService().getComponent().getClassName());

		// A section tap that arrives for a widget already gone changes nothing else.
		host.start(new Intent(host.app, UpdateInfoService.class).setAction("com.google.app.dinfo.FUNCTIONALITY_CHANGE")
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 99).putExtra("functionality", 1));
		// Widget 15 still holds section 2 after the section change for widget 99 is handled.
		assertEquals(2, Preferences.loadWidgetData(host.app, 15));
		// The stopped service asks for no more locations.
		assertFalse(shadowOf(locations).getRequestLocationUpdateListeners().isEmpty());
		// Location listeners stay registered until the service is destroyed, not when the stop is
		// requested.
		host.destroyService();
		assertTrue(shadowOf(locations).getRequestLocationUpdateListeners().isEmpty());
	}

	// ---- widget rules ----

	@Test
	public void eachIconCarriesItsSectionInTheUriAndTheDisplayAndSettingsStayApart() throws Exception {
		View w = placeInfo(16);
		int[] icons = {R.id.weatherIcon, R.id.newsIcon, R.id.calendarIcon, R.id.batteryIcon, R.id.clockIcon};
		for (int i = 0; i < icons.length; i++) {
			w.findViewById(icons[i]).performClick();
			// Each click sends a broadcast whose data Uri ends in the widget id and carries the
			// section as the query parameter f.
			Intent sent = shadowOf(host.app).getBroadcastIntents().get(shadowOf(host.app).getBroadcastIntents().size() - 1);
			assertEquals(String.valueOf(i + 1), sent.getData().getQueryParameter("f"));
			assertEquals("16", sent.getData().getLastPathSegment());
		}
		w.findViewById(R.id.dateDisplay).performClick();
		Uri display = shadowOf(host.app).getBroadcastIntents().get(shadowOf(host.app).getBroadcastIntents().size() - 1).getData();
		w.findViewById(R.id.widget_settings_button).performClick();
		Uri settings = shadowOf(host.app).getBroadcastIntents().get(shadowOf(host.app).getBroadcastIntents().size() - 1).getData();
		assertEquals("6", display.getQueryParameter("f"));
		assertEquals("6", settings.getQueryParameter("f"));
		// The display and the settings button both carry f=6 but need different Uris. Otherwise
		// one pending intent could stand in for the other.
		assertNotEquals(display, settings);
	}

	@Test
	public void formatItemsSplitsASourcelessTitleAtAnEarlyDash() {
		assertArrayEquals(new String[] {"Rain due", " BBC"}, NewsInfo.formatItems("Rain due - BBC", ""));
		// This 20-character title is not split at its dash, unlike the 8-character "Rain due"
		// above.
		assertArrayEquals(new String[] {"A long headline here - Source", ""}, NewsInfo.formatItems("A long headline here - Source", ""));
		// When a source is given, the title is not split at its dash. The HTML entity in the title
		// is decoded into an apostrophe.
		assertArrayEquals(new String[] {"It's - on", "Ann"}, NewsInfo.formatItems("It&#39;s - on", "Ann"));
	}

	@Test
	public void eventLevelsFollowTheHourBands() {
		long now = System.currentTimeMillis();
		// An event that began an hour ago counts as level 3, the same as one less than two hours
		// away.
		assertEquals(3, CalendarInfo.getEventLevel(event(now - 3600000L)));
		assertEquals(3, CalendarInfo.getEventLevel(event(now + 119 * 60000L)));
		// The bands are under 2 hours for level 3, 2 to 8 hours for level 2, 8 to 24 hours for
		// level 1 and beyond 24 hours for level 0. Each case sits one minute inside its band.
		assertEquals(2, CalendarInfo.getEventLevel(event(now + 121 * 60000L)));
		assertEquals(2, CalendarInfo.getEventLevel(event(now + 7 * 3600000L + 59 * 60000L)));
		assertEquals(1, CalendarInfo.getEventLevel(event(now + 8 * 3600000L + 60000L)));
		assertEquals(1, CalendarInfo.getEventLevel(event(now + 23 * 3600000L + 59 * 60000L)));
		assertEquals(0, CalendarInfo.getEventLevel(event(now + 24 * 3600000L + 60000L)));
	}

	private static CalendarEvent event(long begin) {
		// Each event lasts one hour on calendar 1 and is not all-day. Only its begin time is
		// varied.
		return new CalendarEvent("e", new Date(begin), new Date(begin + 3600000L), false, 1);
	}

	@Test
	public void theSectionIsStoredPerWidget() throws Exception {
		placeInfo(17);
		View other = placeInfo(18);
		other.findViewById(R.id.weatherIcon).performClick();
		host.run();
		// Only the widget that was tapped changes its section. Widget 17 keeps the default clock
		// section 5.
		assertEquals(1, Preferences.loadWidgetData(host.app, 18));
		assertEquals(5, Preferences.loadWidgetData(host.app, 17));
		assertEquals(View.VISIBLE, host.widget(17).findViewById(R.id.widgetDisplayClock).getVisibility());
		assertEquals(View.VISIBLE, host.widget(18).findViewById(R.id.widgetDisplayWeather).getVisibility());
		// An update of widget 18 redraws the section it stored rather than going back to the
		// clock.
		host.update(DInfoWidgetProviderLarge.class, 18);
		assertEquals(View.VISIBLE, host.widget(18).findViewById(R.id.widgetDisplayWeather).getVisibility());
	}
}
