/*
 * Drives the app under Robolectric the way the launcher and the system would. It places and
 * updates widgets through the shadow AppWidgetManager and fills the calendar provider and the
 * database. It also runs the main looper and the UpdateInfoService starts. One ServiceController
 * is kept across starts, so the service is created once and then receives each start command in
 * turn until destroyService drops it.
 */
package com.seltelor.dinfo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.seltelor.dinfo.stubs.CalendarStandIn;
import com.seltelor.dinfo.stubs.StandInServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.function.BooleanSupplier;

/**
 * Does the widget host's and the device's part for the tests and the start: places widgets, runs
 * the services the app starts (one UpdateInfoService, as on a device), sends the battery
 * broadcast, registers the calendar stand-in and runs the server stand-in.
 */
public class Host {
	public final Application app = RuntimeEnvironment.getApplication();
	public final AppWidgetManager widgets = AppWidgetManager.getInstance(app);
	public StandInServer server;
	private ServiceController<UpdateInfoService> service;
	/**
	 * Counts start commands so that each one gets a new start id.
	 */
	private int startId = 0;

	public Host() {
		// The broadcast is sticky, so receivers registered later still get these battery values at
		// once.
		battery(40, 100, 2, 1, 300, 2);
	}

	public void battery(int level, int scale, int status, int plugged, int temperature, int health) {
		app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", level).putExtra("scale", scale)
				.putExtra("status", status).putExtra("plugged", plugged).putExtra("temperature", temperature).putExtra("health", health));
	}

	public StandInServer startServer() throws Exception {
		// The server reads its answers from stubs/data. The query URL keeps %s for the query and
		// points at the server's port on this machine.
		server = new StandInServer(new File("stubs/data"));
		int port = server.start();
		NewsInfo.GoogleQueryUrl = "http://127.0.0.1:" + port + "/ajax/services/feed/find?v=1.0&q=%s&userip=";
		return server;
	}

	public void stopServer() {
		// Does nothing when no server was started.
		if (server != null)
			server.stop();
	}

	public CalendarStandIn calendar() {
		return Robolectric.setupContentProvider(CalendarStandIn.class, CalendarStandIn.AUTHORITY);
	}

	public long calendarEvent(long calendarId, String title, long start, long end, boolean allDay) {
		ContentValues v = new ContentValues();
		v.put("calendar_id", calendarId);
		v.put("title", title);
		v.put("dtstart", start);
		v.put("dtend", end);
		v.put("allDay", allDay ? 1 : 0);
		// The provider's insert must return a Uri that ends in the new numeric id.
		return Long.parseLong(app.getContentResolver().insert(CalendarStandIn.EVENTS, v).getLastPathSegment());
	}

	public void calendarCalendar(long id, String name) {
		ContentValues v = new ContentValues();
		v.put("_id", id);
		v.put("name", name);
		// The same name is stored both as the name and as the display name.
		v.put("calendar_displayName", name);
		app.getContentResolver().insert(CalendarStandIn.CALENDARS, v);
	}

	/** Places a widget of that provider with its initial layout, as the launcher does. */
	public void place(int id, Class<?> provider, int initialLayout) {
		AppWidgetProviderInfo info = new AppWidgetProviderInfo();
		info.provider = new ComponentName(app, provider);
		info.initialLayout = initialLayout;
		info.minWidth = 294;
		info.minHeight = 72;
		// Binds the id to a provider info with a fixed minimum size, so widget(id) can later read
		// its drawn view.
		shadowOf(widgets).addBoundWidget(id, info);
	}

	/** Sends APPWIDGET_UPDATE to the provider for these widgets and runs what it starts. */
	public void update(Class<? extends DInfoWidgetProvider> provider, int... ids) throws Exception {
		Intent update = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
				.setComponent(new ComponentName(app, provider)).putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
		// The provider is called directly on a new instance rather than through the broadcast
		// system. run then lets whatever it started complete.
		provider.newInstance().onReceive(app, update);
		run();
	}

	/**
	 * Runs the main looper and every service start the app asked for, until none is left. The app's
	 * update threads are let finish first, as a widget is not redrawn while one of them runs.
	 */
	public void run() {
		// The loop ends after 50 rounds even if starts keep coming.
		for (int round = 0; round < 50; round++) {
			for (Thread worker : Thread.getAllStackTraces().keySet())
				if (worker.getName().endsWith("Update"))
					try {
						// Each thread whose name ends in Update gets up to 15 s; the loop goes on
						// even if that thread is still running then.
						worker.join(15000);
					} catch (InterruptedException e) {
						throw new AssertionError(e);
					}
			ShadowLooper.idleMainLooper();
			// Only UpdateInfoService starts are run; any other started service is taken and
			// dropped.
			Intent started = shadowOf(app).getNextStartedService();
			if (started == null)
				return;
			if (started.getComponent().getClassName().equals(UpdateInfoService.class.getName()))
				start(started);
		}
	}

	public UpdateInfoService start(Intent intent) {
		if (service == null)
			service = Robolectric.buildService(UpdateInfoService.class, intent).create();
		// Start ids rise 1, 2, 3 across the Host's life, including after destroyService.
		service.withIntent(intent).startCommand(0, ++startId);
		ShadowLooper.idleMainLooper();
		return service.get();
	}

	public UpdateInfoService service() {
		// Null before the first start and after destroyService.
		return service == null ? null : service.get();
	}

	public void destroyService() {
		if (service != null)
			service.destroy();
		// The next start builds and creates a new service.
		service = null;
	}

	/** Waits up to 15 s for background work, running the main looper and started services. */
	public void waitFor(BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + 15000;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
			// Polls every 20 ms and runs between checks, so work handed to the looper or to the
			// service can move on.
			Thread.sleep(20);
			run();
		}
		// One more run after the condition holds, for what the last step started.
		run();
	}

	public View widget(int id) {
		return shadowOf(widgets).getViewFor(id);
	}

	public static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/** The resource an ImageView's picture was loaded from (0 for a bitmap or none). */
	public static int image(View root, int id) {
		android.graphics.drawable.Drawable d = ((android.widget.ImageView) root.findViewById(id)).getDrawable();
		return d == null ? 0 : shadowOf(d).getCreatedFromResId();
	}

	/** Stores one current condition and five days, as the weather parsers store them. */
	public void storeWeather(String tempC, String icon) {
		java.util.HashMap<String, String> current = WeatherInfo.fillCurrentWeatherFields();
		current.put("temp_C", tempC);
		// "20" gives 20 * 1.8 + 32 = 68, and "-5" gives 23. tempC must be whole-number text for
		// parseInt.
		current.put("temp_F", String.valueOf(Math.round(Integer.parseInt(tempC) * 1.8 + 32)));
		current.put("weatherIconUrl", icon);
		current.put("weatherDesc", "Sky is clear");
		current.put("windspeedKmph", "10.80");
		current.put("windspeedMiles", "6.75");
		current.put("winddir16Point", "SSW");
		current.put("humidity", "70");
		DatabaseWeatherOnline.insertNewRecord(current, "current_condition", app);
		for (int day = 0; day < 5; day++) {
			java.util.HashMap<String, String> forecast = WeatherInfo.fillWeatherFields();
			// Five rows whose date text differs only in its last digit, 0 to 4.
			forecast.put("date", "2026-12-2" + day);
			forecast.put("tempMaxC", "9");
			forecast.put("tempMinC", "2");
			forecast.put("tempMaxF", "48");
			forecast.put("tempMinF", "35");
			forecast.put("weatherIconUrl", icon);
			DatabaseWeatherOnline.insertNewRecord(forecast, "weather", app);
		}
	}

	/** Follows a feed as the feed screens store it. */
	public void follow(String title, String link, String type, String idx) {
		java.util.HashMap<String, String> feed = new java.util.HashMap<String, String>();
		feed.put("title", title);
		feed.put("link", link);
		feed.put("type", type);
		feed.put("idx", idx);
		// Uses the same keys that GoogleNewsFeeds stores: title, link, type and idx.
		DatabaseWeatherOnline.insertNewRecord(feed, DatabaseWeatherOnline.FEEDS_TABLE, app);
	}

	public void storeNews(String title, String author, String feed) {
		java.util.HashMap<String, String> item = new java.util.HashMap<String, String>();
		item.put("title", title);
		// The link comes from the title's hash, so items with different titles usually get
		// different links.
		item.put("link", "http://news.example/" + title.hashCode());
		item.put("author", author);
		item.put("publishedDate", "Tue, 15 Dec 2026 08:30:00 +0000");
		item.put("contentSnippet", title);
		item.put("content", "<p>" + title + "</p>");
		item.put("feed", feed);
		item.put("idx", "-1");
		DatabaseWeatherOnline.insertNewRecord(item, NewsInfo.NEWS_TABLE, app);
	}
}
