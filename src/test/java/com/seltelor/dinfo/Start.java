/*
 * Runs the whole app in a single test and saves what it draws. Feeds, calendar entries and the
 * geocoder's place are set up first, then the five widgets are placed and drawn, and a simulated
 * network fix plus a time tick drive the location lookup and the timed fetches. Each waitFor holds
 * the test until stored preferences show that step has finished, so the saved images include the
 * fetched data. save lays a view out at a fixed size and writes a PNG together with a text file,
 * whose lines texts gathers by walking the view tree.
 */
package com.seltelor.dinfo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TextView;

import com.seltelor.dinfo.stubs.GeocoderStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowTabHost;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.util.Locale;

/**
 * The start: DInfo under Robolectric with the widget host's part done here. It places one widget
 * of each provider, lets the providers and the service draw them, taps two section icons, opens
 * Views at each tab and writes what each shows under target/start/ (texts and PNGs). The weather
 * and feed servers and the device calendar are the stand-ins of stubs/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
	/**
	 * Relative to the working directory; the test creates it first.
	 */
	private final File out = new File("target/start");

	@Test
	public void start() throws Exception {
		out.mkdirs();
		Host host = new Host();
		host.startServer();
		host.calendar();
		host.calendarCalendar(1, "Personal");
		long now = System.currentTimeMillis();
		// Events 1.5 to 2.5 hours ahead, 26 to 27 hours ahead, and an all-day one from 72 to 96
		// hours ahead, all timed from now so they are always upcoming.
		host.calendarEvent(1, "Dentist", now + 90 * 60000L, now + 150 * 60000L, false);
		host.calendarEvent(1, "Team lunch", now + 26 * 3600000L, now + 27 * 3600000L, false);
		host.calendarEvent(1, "Holiday", now + 72 * 3600000L, now + 96 * 3600000L, true);

		// The user follows one feed of each kind.
		host.follow("Tech Daily", "http://www.techdaily.example/rss.xml", "MY", "-1");
		// The Google feed takes its index from loadAndIncrementPrefLastIdx, while the first feed
		// is given -1.
		host.follow("World", "http://news.google.com/news?pz=1&cf=all&output=rss&topic=w", DatabaseWeatherOnline.FeedType.GOOGLE,
				Preferences.loadAndIncrementPrefLastIdx(host.app));

		// The device's location service and geocoder know where it is.
		LocationManager locations = (LocationManager) host.app.getSystemService(Context.LOCATION_SERVICE);
		// Only the network provider is on, and GeocoderStandIn is given the single Milan address.
		shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		Address milan = new Address(Locale.US);
		milan.setLocality("Milan");
		milan.setAdminArea("Lombardy");
		milan.setCountryName("Italy");
		milan.setPostalCode("20121");
		milan.setLatitude(45.4642);
		milan.setLongitude(9.19);
		GeocoderStandIn.setPlaces(java.util.Collections.singletonList(milan));

		// Each id gets its own provider class and empty layout, then each provider draws its id.
		host.place(1, DInfoWidgetProvider.class, R.layout.dinfo_widget_320_empty);
		host.place(2, DInfoWidgetProviderLarge.class, R.layout.dinfo_widget_320_empty_large);
		host.place(3, DInfoWidgetProviderLock.class, R.layout.dinfo_widget_320_empty_lock);
		host.place(4, DInfoWidgetProviderWeather.class, R.layout.dinfowidget_weather_1x1_empty);
		host.place(5, DInfoWidgetProviderWeatherMid.class, R.layout.dinfowidget_weather_1x4_empty);
		host.update(DInfoWidgetProvider.class, 1);
		host.update(DInfoWidgetProviderLarge.class, 2);
		host.update(DInfoWidgetProviderLock.class, 3);
		host.update(DInfoWidgetProviderWeather.class, 4);
		host.update(DInfoWidgetProviderWeatherMid.class, 5);

		Location fix = new Location(LocationManager.NETWORK_PROVIDER);
		fix.setLatitude(45.4642);
		fix.setLongitude(9.19);
		fix.setTime(now);
		// The fix has Milan's coordinates; waiting for a non-empty stored latitude shows that the
		// location was taken.
		shadowOf(locations).simulateLocation(fix);
		host.waitFor(() -> !Preferences.loadPrefLatitude(host.app).equals(""));
		// A minute passes: the service's timed updates fetch weather and news.
		host.app.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
		// Waits until both last-update times are set, so the saved widgets show fetched weather
		// and news.
		host.waitFor(() -> Preferences.loadPrefWeatherLastUpdate(host.app) > 0 && Preferences.loadPrefNewsLastUpdate(host.app) > 0);

		save("widget-4x1", host.widget(1), 320, 100);
		save("widget-4x2", host.widget(2), 320, 200);
		save("widget-lock", host.widget(3), 320, 200);
		save("widget-weather-1x1", host.widget(4), 100, 100);
		save("widget-weather-1x4", host.widget(5), 320, 100);
		// The user taps the news icon of the 4x2 widget and the calendar icon of the lock widget.
		host.widget(2).findViewById(R.id.newsIcon).performClick();
		host.widget(3).findViewById(R.id.calendarIcon).performClick();
		// Lets the work started by the two clicks finish before the widgets are saved again.
		host.run();
		save("widget-4x2-news", host.widget(2), 320, 200);
		save("widget-lock-calendar", host.widget(3), 320, 200);

		String[] tabs = {"weather", "news", "calendar"};
		for (int tab = 0; tab < tabs.length; tab++) {
			// functionality picks the tab, 0 weather, 1 news, 2 calendar, in the same order as the
			// tabs names used for the files.
			Intent intent = new Intent(host.app, Views.class).putExtra("functionality", tab).putExtra("appWidgetId", 2);
			Activity views = Robolectric.buildActivity(Views.class, intent).setup().get();
			// The framework's TabHost would start the open tab's activity inside Views.
			TabHost tabHost = (TabHost) views.findViewById(android.R.id.tabhost);
			// The shadow tab spec gives the open tab's intent; that activity class is loaded,
			// built and started separately so its window can be saved.
			Intent tabIntent = ((ShadowTabHost.ShadowTabSpec) Shadow.extract(shadowOf(tabHost).getCurrentTabSpec())).getContentAsIntent();
			Activity open = Robolectric.buildActivity(Activity.class.getClassLoader().loadClass(tabIntent.getComponent().getClassName())
					.asSubclass(Activity.class), tabIntent).setup().get();
			host.run();
			save("views-" + tabs[tab], open.getWindow().getDecorView(), 480, 800);
		}
		host.stopServer();
	}


	/**
	 * EXACTLY specs and layout at the origin make the view fill the given size; it is drawn over
	 * an opaque background so transparent parts still show in the PNG, and its texts go to a .txt
	 * file with the same name.
	 */
	private void save(String name, View view, int width, int height) throws Exception {
		view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, width, height);
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(0xFF607D8B);
		view.draw(new Canvas(bitmap));
		try (FileOutputStream png = new FileOutputStream(new File(out, name + ".png"))) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
		}
		try (PrintWriter text = new PrintWriter(new File(out, name + ".txt"), "UTF-8")) {
			texts(view, text);
		}
	}

	/**
	 * Depth-first: a view that is not visible is skipped along with its children; each TextView
	 * with text writes its id's entry name, or - if it has no id, then the text.
	 */
	private static void texts(View view, PrintWriter text) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			text.println((view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) : "-") + ": "
					+ ((TextView) view).getText());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				texts(((ViewGroup) view).getChildAt(i), text);
	}
}
