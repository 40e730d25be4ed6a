/*
 * Robolectric tests for the settings screen DinfoConfigure, the location search screen
 * SearchLocation and the widget set-up screen WidgetConfigActivity, checking both what each
 * control stores through Preferences and what the screens show afterwards. Every test gets a new
 * Host from setUp with every location provider switched off, so the automatic-location path runs
 * only where a test turns a provider on. tearDown puts back the default time zone that one test
 * changes. The settings helper opens the screen for widget 3, optionally at a given tab. The rule
 * tests at the end either call static helpers directly or reopen the screen once for each stored
 * value.
 */
package com.seltelor.dinfo;

import static com.seltelor.dinfo.Host.text;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;

import com.seltelor.dinfo.stubs.GeocoderStandIn;
import com.seltelor.dinfo.stubs.WallpaperStandIn;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	/**
	 * Created anew in setUp for each test; its app field is the context handed to Preferences and
	 * used to look up system services.
	 */
	private Host host;
	private LocationManager locations;
	/**
	 * Captured when the test instance is built, so tearDown can restore it after a test switches
	 * the default to UTC.
	 */
	private final TimeZone zone = TimeZone.getDefault();

	@Before
	public void setUp() {
		host = new Host();
		locations = (LocationManager) host.app.getSystemService(Context.LOCATION_SERVICE);
		// With every provider disabled, a screen opened at the weather tab finds none, which the
		// no-provider test relies on; tests that need a fix turn on only the network provider.
		for (String provider : locations.getAllProviders())
			shadowOf(locations).setProviderEnabled(provider, false);
	}

	@After
	public void tearDown() {
		TimeZone.setDefault(zone);
	}

	/**
	 * Builds and fully starts DinfoConfigure for widget id 3; a null tab leaves SELECT_TAB out, so
	 * the screen picks its own starting tab.
	 */
	private ActivityController<DinfoConfigure> settings(Integer tab) {
		Intent intent = new Intent(host.app, DinfoConfigure.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 3);
		if (tab != null)
			intent.putExtra(DinfoConfigure.SELECT_TAB, tab);
		return Robolectric.buildActivity(DinfoConfigure.class, intent).setup();
	}

	/**
	 * Fills every Address field the location code reads; the postal code is always 00000, which
	 * the automatic-location test checks was stored.
	 */
	private static Address place(String city, String state, String country, double lat, double lon) {
		Address a = new Address(Locale.US);
		a.setLocality(city);
		a.setAdminArea(state);
		a.setCountryName(country);
		a.setPostalCode("00000");
		a.setLatitude(lat);
		a.setLongitude(lon);
		return a;
	}

	/**
	 * Returns the index of the visible tab body, in the order general, weather, news, calendar, or
	 * -1 if none is visible; the inner assert fails as soon as a second body is also visible.
	 */
	private static int shownTab(Activity s) {
		int[] bodies = {R.id.generalSettings, R.id.weatherSettings, R.id.newsSettings, R.id.calendarSettings};
		int shown = -1;
		for (int i = 0; i < bodies.length; i++)
			if (s.findViewById(bodies[i]).getVisibility() == View.VISIBLE) {
				assertEquals(-1, shown);
				shown = i;
			}
		return shown;
	}

	@Test
	public void theSettingsTabsShowOneBodyAtATime() {
		ActivityController<DinfoConfigure> controller = settings(null);
		DinfoConfigure s = controller.get();
		FTabHost tabs = (FTabHost) s.findViewById(R.id.tabHost);
		// Four headers, with News at index 2; because no latitude is stored yet, the screen opens
		// on weather, index 1.
		assertEquals(4, tabs.tabHeader.getChildCount());
		assertEquals("News", text(tabs.tabHeader.getChildAt(2), R.id.tabText));
		assertEquals(1, shownTab(s));
		tabs.tabHeader.getChildAt(2).performClick();
		assertEquals(2, shownTab(s));
		// Recreating the activity keeps the tab chosen by the click, here 2.
		controller.recreate();
		assertEquals(2, shownTab(controller.get()));

		// Once a latitude is stored, an explicit SELECT_TAB of 3 opens calendar, and no extra
		// opens general (0) rather than weather.
		Preferences.savePrefLatitude(host.app, "45.000000");
		assertEquals(3, shownTab(settings(3).get()));
		DinfoConfigure general = settings(null).get();
		assertEquals(0, shownTab(general));
		FTabHeader header = ((FTabHost) general.findViewById(R.id.tabHost)).tabHeader;
		// A tab added at run time is appended after the four built-in headers, at child index 4.
		header.addTab("More", R.drawable.icon_tab_general);
		assertEquals("More", text(header.getChildAt(4), R.id.tabText));
	}

	@Test
	public void theChosenThemeIsStoredAndTheScreensStartInIt() {
		DinfoConfigure s = settings(0).get();
		// With no theme stored the label reads Dark; dialog item 1 is Light.
		assertEquals("Dark", text(s.getWindow().getDecorView(), R.id.refreshTheme));
		s.OnThemeClick((View) s.findViewById(R.id.refreshTheme).getParent());
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertEquals(R.style.ThemeLight, Preferences.loadTheme(host.app));
		// Picking a theme finishes the screen and starts the same class again, so the new theme is
		// applied when the screen is created.
		assertTrue(s.isFinishing());
		Intent restart = shadowOf(s).getNextStartedActivity();
		assertEquals(DinfoConfigure.class.getName(), restart.getComponent().getClassName());
		DinfoConfigure again = Robolectric.buildActivity(DinfoConfigure.class, restart).setup().get();
		assertEquals(R.style.ThemeLight, again.getThemeResId());
		assertEquals("Light", text(again.getWindow().getDecorView(), R.id.refreshTheme));
		// Other activities, here MyNewsFeeds, start in the same stored theme.
		assertEquals(R.style.ThemeLight, Robolectric.buildActivity(MyNewsFeeds.class).setup().get().getThemeResId());
	}

	@Test
	public void theHomeTimeZoneIsChosenAndTheClockShowsItInOrange() throws Exception {
		// A UTC default makes the first home-zone label UTC, and the 24-hour setting keeps the
		// drawn hour equal to HOUR_OF_DAY, so the digit can be predicted.
		TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
		Settings.System.putString(host.app.getContentResolver(), Settings.System.TIME_12_24, "24");
		// A large widget with id 3 is placed and drawn so its clock images can be read back at the
		// end.
		host.place(3, DInfoWidgetProviderLarge.class, R.layout.dinfo_widget_320_empty_large);
		host.update(DInfoWidgetProviderLarge.class, 3);
		DinfoConfigure s = settings(0).get();
		assertEquals("UTC", text(s.getWindow().getDecorView(), R.id.refreshHomeTimezone));
		s.OnHomeTimezoneClick((View) s.findViewById(R.id.refreshHomeTimezone).getParent());
		AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
		ListView zones = chooser.getListView();
		int tokyo = -1;
		int previous = Integer.MIN_VALUE;
		// Walks the chooser entries, each a map with offset and id keys; offsets must never
		// decrease, and the index of Asia/Tokyo is kept for the click.
		for (int i = 0; i < zones.getAdapter().getCount(); i++) {
			@SuppressWarnings("unchecked")
			HashMap<String, Object> z = (HashMap<String, Object>) zones.getAdapter().getItem(i);
			assertTrue((Integer) z.get("offset") >= previous);
			previous = (Integer) z.get("offset");
			if ("Asia/Tokyo".equals(z.get("id")))
				tokyo = i;
		}
		shadowOf(chooser).clickOnItem(tokyo);
		assertEquals("Asia/Tokyo", text(s.getWindow().getDecorView(), R.id.refreshHomeTimezone));
		assertEquals("Asia/Tokyo", TimezoneInfo.getTimezoneId(host.app));

		// With timezone time shown, the widget clock draws the home zone's time using the orange
		// digit images.
		Preferences.saveTimezoneTimeToShow(host.app, true);
		Calendar tokyoTime;
		do { // drawn within one hour, so that the digit can be checked
			tokyoTime = Calendar.getInstance(TimeZone.getTimeZone("Asia/Tokyo"));
			host.app.sendBroadcast(new Intent("com.seltelor.dinfo.TIMEZONE_CHANGED"));
			host.run();
		} while (Calendar.getInstance(TimeZone.getTimeZone("Asia/Tokyo")).get(Calendar.HOUR_OF_DAY) != tokyoTime.get(Calendar.HOUR_OF_DAY));
		// Example: at 17:xx in Tokyo the ones digit is 7, so the expected drawable is
		// ico_clock_numbers_7_orange.
		int hour = tokyoTime.get(Calendar.HOUR_OF_DAY);
		assertEquals(host.app.getResources().getIdentifier("ico_clock_numbers_" + hour % 10 + "_orange", "drawable", host.app.getPackageName()),
				Host.image(host.widget(3), R.id.clockHourOnes));
		assertEquals(R.drawable.ico_clock_numbers_double_point_orange, Host.image(host.widget(3), R.id.clockColon));
	}

	@Test
	public void refreshRatesAndCachedDataAreStoredWithTheirLabels() {
		// Last weather update 30 seconds ago: with the hourly interval chosen below, the next
		// update is 60 minutes less 30 seconds, shown truncated as 59 minutes.
		Preferences.savePrefWeatherLastUpdate(host.app, System.currentTimeMillis() - 30000);
		DinfoConfigure s = settings(1).get();
		View root = s.getWindow().getDecorView();
		// The default interval is two hours; dialog item 2 selects 60 minutes.
		assertEquals("Every 2 hours", text(root, R.id.refreshWeatherTimeOut));
		s.OnWeatherTimeOutClick((View) s.findViewById(R.id.refreshWeatherTimeOut).getParent());
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		assertEquals(60, Preferences.loadPrefWeatherTimeOut(host.app, 0));
		assertEquals("Every hour", text(root, R.id.refreshWeatherTimeOut));
		assertEquals("Next weather update:  59 minutes", text(root, R.id.nextRefreshLabelWeather));
		assertTrue(text(root, R.id.lastRefreshLabelWeather).startsWith("Last weather update: Today "));

		// Item 0 is Never, stored as 0, which also makes the next-update label Never; no news
		// update was ever stored, so the last-update label ends with nothing after the colon.
		s.OnNewsTimeOutClick((View) s.findViewById(R.id.refreshNewsTimeOut).getParent());
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertEquals(0, Preferences.loadPrefNewsTimeOut(host.app, 0));
		assertEquals("Never", text(root, R.id.refreshNewsTimeOut));
		assertEquals("Next news update: Never", text(root, R.id.nextRefreshLabelNews));
		assertEquals("Last news update: ", text(root, R.id.lastRefreshLabelNews));

		// Cached data defaults to on, and one click stores false.
		CheckBox cached = (CheckBox) s.findViewById(R.id.settingsNewsCachedDataCheck);
		assertTrue(cached.isChecked());
		cached.performClick();
		assertFalse(Preferences.loadPrefUseCachedData(host.app, 0));
	}

	@Test
	public void automaticLocationWaitsForAFixOrUsesTheLastOne() throws Exception {
		// The geocoder is given these two places; Nice has an area equal to its city name.
		GeocoderStandIn.setPlaces(Arrays.asList(place("Lyon", "Auvergne-Rhone-Alpes", "France", 45.76, 4.84),
				place("Nice", "Nice", "France", 43.70, 7.27)));
		shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		// No city yet: opening the screen looks for one, and the watchdog gives up after 30 s.
		DinfoConfigure s = settings(1).get();
		// Idling the main looper one second past the limit lets the watchdog run; afterwards the
		// dialog is closed, the label reports that the location cannot be determined and no update
		// listener stays registered.
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		View root = s.getWindow().getDecorView();
		assertEquals(host.app.getString(R.string.location_cannot_be_determined), text(root, R.id.settingsWeatherManualValue));
		assertTrue(shadowOf(locations).getRequestLocationUpdateListeners().isEmpty());

		CheckBox auto = (CheckBox) s.findViewById(R.id.settingsWeatherAutoCheck);
		// Turning auto off stores false; turning it on again stores true and starts a new search,
		// showing the dialog again.
		auto.performClick();
		assertFalse(Preferences.loadPrefWeatherAutoCheck(host.app, 0));
		auto.performClick();
		assertTrue(Preferences.loadPrefWeatherAutoCheck(host.app, 0));
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		Location nice = new Location(LocationManager.NETWORK_PROVIDER);
		nice.setLatitude(43.70);
		nice.setLongitude(7.27);
		// The simulated network fix at Nice's coordinates reaches the waiting search; after
		// host.run the dialog is closed and the place is shown.
		shadowOf(locations).simulateLocation(nice);
		host.run();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		// Where the area has the city's name, the country stands in for the state.
		assertEquals("Nice, France", text(root, R.id.settingsWeatherManualValue));

		Location lyon = new Location(LocationManager.NETWORK_PROVIDER);
		lyon.setLatitude(45.76);
		lyon.setLongitude(4.84);
		// With a last known location set, switching auto off and on takes Lyon from it without any
		// new fix, and every field of the matched address is stored.
		shadowOf(locations).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, lyon);
		auto.performClick();
		auto.performClick();
		assertEquals("Lyon", Preferences.loadPrefCityName(host.app, 0));
		assertEquals("Auvergne-Rhone-Alpes", Preferences.loadPrefStateName(host.app));
		assertEquals("France", Preferences.loadPrefCountryName(host.app));
		assertEquals("00000", Preferences.loadPrefZipCode(host.app, 0));
		// The latitude is stored formatted with %f in the default locale, so 45.76 becomes
		// 45.760000.
		assertEquals(String.format("%f", 45.76), Preferences.loadPrefLatitude(host.app));
		assertEquals("Lyon, Auvergne-Rhone-Alpes", text(root, R.id.settingsWeatherManualValue));
	}

	@Test
	public void withoutALocationProviderTheSettingsOrTheManualSearchOpen() {
		// setUp left every provider off, so opening the weather tab asks whether to show the
		// provider settings.
		DinfoConfigure s = settings(1).get();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(host.app.getString(R.string.show_location_provider_settings), shadowOf(ask).getMessage().toString());
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		host.run();
		Intent settingsScreen = shadowOf(s).getNextStartedActivityForResult().intent;
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settingsScreen.getAction());
		// Cancelling out of the system location screen leaves auto location off, on the checkbox
		// and in Preferences, and opens the manual search for a result instead.
		shadowOf(s).receiveResult(settingsScreen, Activity.RESULT_CANCELED, null);
		assertFalse(((CheckBox) s.findViewById(R.id.settingsWeatherAutoCheck)).isChecked());
		assertFalse(Preferences.loadPrefWeatherAutoCheck(host.app, 0));
		assertEquals(SearchLocation.class.getName(), shadowOf(s).getNextStartedActivityForResult().intent.getComponent().getClassName());

		((CheckBox) s.findViewById(R.id.settingsWeatherAutoCheck)).performClick();
		// Ticking auto again asks the same question, and its negative button opens the manual
		// search directly.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		host.run();
		assertEquals(SearchLocation.class.getName(), shadowOf(s).getNextStartedActivityForResult().intent.getComponent().getClassName());
	}

	/**
	 * Opens a new SearchLocation, types the words, presses search and waits until the progress
	 * dialog is no longer showing, so the list or toast is in place when it returns.
	 */
	private SearchLocation search(String words) throws Exception {
		SearchLocation search = Robolectric.buildActivity(SearchLocation.class).setup().get();
		((EditText) search.findViewById(R.id.searchLocationText)).setText(words);
		search.OnSearchLocationButton(null);
		host.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		return search;
	}

	@Test
	public void theManualSearchListsPlacesAndReturnsTheChosenOne() throws Exception {
		// Three places are known, and a search for springfield is expected to list only the two
		// Springfields.
		GeocoderStandIn.setPlaces(Arrays.asList(place("Springfield", "Illinois", "United States", 39.8, -89.6),
				place("Springfield", "Missouri", "United States", 37.2, -93.3), place("Oslo", "", "Norway", 59.9, 10.75)));
		SearchLocation found = search("springfield");
		ListView list = (ListView) found.findViewById(R.id.searchLocationList);
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("Springfield, Missouri, United States", text(list.getAdapter().getView(1, null, list), R.id.title));
		// Picking row 1 sets the result intent with the fields of the Missouri entry.
		list.performItemClick(null, 1, 1);
		Intent chosen = shadowOf(found).getResultIntent();
		assertEquals("Missouri", chosen.getStringExtra("state_name"));
		// A further search fills a list of its own; the list shown is not changed under it.
		((EditText) found.findViewById(R.id.searchLocationText)).setText("oslo");
		found.run();
		assertEquals(2, list.getAdapter().getCount());

		DinfoConfigure s = settings(1).get();
		s.OnWeatherManualClick(null);
		Intent open = shadowOf(s).getNextStartedActivityForResult().intent;
		// Handing that result to the settings screen stores the city and the latitude string
		// exactly as carried in the extras (37.2, not a %f form) and shows city and state.
		shadowOf(s).receiveResult(open, Activity.RESULT_OK, chosen);
		assertEquals("Springfield", Preferences.loadPrefCityName(host.app, 0));
		assertEquals("37.2", Preferences.loadPrefLatitude(host.app));
		assertEquals("Springfield, Missouri", text(s.getWindow().getDecorView(), R.id.settingsWeatherManualValue));

		// Several cities for one fix: the search screen offers them to choose from.
		java.util.ArrayList<SearchLocationEntry> cities = new java.util.ArrayList<SearchLocationEntry>(Arrays.asList(
				new SearchLocationEntry("Paris", "Texas", "United States", "75460", "-95.55", "33.66"),
				new SearchLocationEntry("Paris", "", "France", "75001", "2.35", "48.85")));
		// Given a cities extra, the screen hides the search field and labels the list as a choice
		// among several cities; row 1 is the French Paris, whose latitude string 48.85 comes back
		// unchanged.
		SearchLocation choose = Robolectric.buildActivity(SearchLocation.class,
				new Intent(host.app, SearchLocation.class).putParcelableArrayListExtra("cities", cities)).setup().get();
		assertEquals(View.GONE, choose.findViewById(R.id.searchLocationText).getVisibility());
		assertEquals(host.app.getString(R.string.weather_manual_multiple_cities), text(choose.getWindow().getDecorView(), R.id.searchLocationLabel));
		ListView offered = (ListView) choose.findViewById(R.id.searchLocationList);
		assertEquals("Paris, France", text(offered.getAdapter().getView(1, null, offered), R.id.title));
		offered.performItemClick(null, 1, 1);
		assertEquals("48.85", shadowOf(choose).getResultIntent().getStringExtra("latitude"));

		assertEquals("Oslo, Norway", text(((ListView) search("oslo").findViewById(R.id.searchLocationList)).getAdapter()
				.getView(0, null, null), R.id.title));
		// A search with no match toasts the words followed by the not-found text, and the same
		// happens for words containing a pipe.
		search("atlantis");
		assertEquals("atlantis " + host.app.getString(R.string.was_not_found), ShadowToast.getTextOfLatestToast());
		search("rain|snow");
		assertEquals("rain|snow " + host.app.getString(R.string.was_not_found), ShadowToast.getTextOfLatestToast());
		// An address that has only a locality makes the search toast the connection-error text
		// instead.
		Address broken = new Address(Locale.US);
		broken.setLocality("Nowhere");
		GeocoderStandIn.setPlaces(Arrays.asList(broken));
		search("nowhere");
		assertEquals(host.app.getString(R.string.internet_connection_error), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void metricNotificationsProviderHelpAndBack() throws Exception {
		// Metric units start on, and one click stores false.
		DinfoConfigure s = settings(1).get();
		((CheckBox) s.findViewById(R.id.settingsWeatherMetric)).performClick();
		assertFalse(Preferences.loadPrefWeatherMetric(host.app, 0));

		CheckBox weather = (CheckBox) s.findViewById(R.id.settingsShowNotification);
		CheckBox temp = (CheckBox) s.findViewById(R.id.settingsShowNotificationTemp);
		// The two notification boxes store one value, 0 none, 1 weather, 2 temperature: ticking
		// temperature unticks weather, and unticking the ticked box stores 0.
		weather.performClick();
		assertEquals(1, Preferences.loadPrefNotification(host.app));
		temp.performClick();
		assertEquals(2, Preferences.loadPrefNotification(host.app));
		assertFalse(weather.isChecked());
		assertTrue(temp.isChecked());
		// With weather stored and the widget drawn, a notification is posted under
		// WeatherInfo.NOTIFICATION_ID; setting the value to 0 afterwards removes it.
		host.storeWeather("12", "weather_clouds_1");
		host.place(3, DInfoWidgetProviderLarge.class, R.layout.dinfo_widget_320_empty_large);
		host.update(DInfoWidgetProviderLarge.class, 3);
		NotificationManager notifications = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertNotNull(shadowOf(notifications).getNotification(WeatherInfo.NOTIFICATION_ID));
		temp.performClick();
		assertEquals(0, Preferences.loadPrefNotification(host.app));
		assertFalse(weather.isChecked() || temp.isChecked());
		assertNull(shadowOf(notifications).getNotification(WeatherInfo.NOTIFICATION_ID));

		// Provider item 0 is World Weather Online; changing the provider starts a weather refresh
		// that asks for progress.
		s.OnWeatherProviderClick((View) s.findViewById(R.id.settingsWeatherProviderValue).getParent());
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertEquals(WeatherInfo.WeatherDataProvider.WorldWeatherOnline, Preferences.loadWeatherProvider(host.app));
		assertEquals("World Weather Online", text(s.getWindow().getDecorView(), R.id.settingsWeatherProviderValue));
		// Other started services may come first, so they are skipped until one with the refresh
		// action turns up.
		Intent refresh = shadowOf(host.app).getNextStartedService();
		while (refresh != null && !"com.fusinworks.dinfo.WEATHER_REFRESH".equals(refresh.getAction()))
			refresh = shadowOf(host.app).getNextStartedService();
		assertTrue(refresh.getBooleanExtra("show_progress", false));

		// Help starts a view intent.
		s.OnSettingsHelp(null);
		assertEquals(Intent.ACTION_VIEW, shadowOf(s).getNextStartedActivity().getAction());

		// Back sets RESULT_OK with widget id 3 in the result intent and finishes the screen.
		s.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(Activity.RESULT_OK, shadowOf(s).getResultCode());
		assertEquals(3, shadowOf(s).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
		assertTrue(s.isFinishing());
	}

	@Test
	public void theSetUpScreenPreviewsColourAndAlphaAndSavesThem() throws Exception {
		// A solid wallpaper colour lets the test check that the set-up screen uses the wallpaper
		// as its background.
		WallpaperStandIn.setWallpaper(new ColorDrawable(0xFF123456));
		host.place(3, DInfoWidgetProviderLarge.class, R.layout.dinfo_widget_320_empty_large);
		host.update(DInfoWidgetProviderLarge.class, 3);
		Intent intent = new Intent(host.app, WidgetConfigActivity.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 3);
		WidgetConfigActivity config = Robolectric.buildActivity(WidgetConfigActivity.class, intent).setup().get();
		assertEquals(0xFF123456, ((ColorDrawable) config.findViewById(R.id.activity_layout).getBackground()).getColor());
		// The host view keeps its own id namespace.
		View preview = ((android.view.ViewGroup) config.findViewById(R.id.widgetHolder)).getChildAt(0);
		// Finding batteryLevelText shows that the large widget layout was inflated into the holder
		// as the preview.
		assertNotNull(preview.findViewById(R.id.batteryLevelText));

		GridView grid = (GridView) config.findViewById(R.id.colorGridView);
		// Grid item 5 and alpha 77 apply to the preview at once, as the colour filter and image
		// alpha of widget_background.
		grid.performItemClick(null, 5, 5);
		((SeekBar) config.findViewById(R.id.colorPickerA)).setProgress(77);
		ImageView background = (ImageView) preview.findViewById(R.id.widget_background);
		assertEquals(0xFFC62828, ((PorterDuffColorFilter) background.getColorFilter()).getColor());
		assertEquals(77, background.getImageAlpha());

		// Creating the widget saves colour and alpha under id 3, redraws the placed widget with
		// them, returns the id and starts UpdateInfoService.
		config.onWidgetSetupCreate(null);
		assertEquals(0xFFC62828, Preferences.loadWidgetBackgroundColor(host.app, 3));
		assertEquals(77, Preferences.loadWidgetBackgroundAlpha(host.app, 3));
		ImageView placed = (ImageView) host.widget(3).findViewById(R.id.widget_background);
		assertEquals(0xFFC62828, ((PorterDuffColorFilter) placed.getColorFilter()).getColor());
		assertEquals(3, shadowOf(config).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
		assertEquals(UpdateInfoService.class.getName(), shadowOf(host.app).getNextStartedService().getComponent().getClassName());
	}

	// ---- settings rules ----

	@Test
	public void colourStringsDropTheAlphaByteAndTheChosenColourIsOpaque() {
		// The alpha byte is dropped (0x80123456 gives 123456 and 0xFF000000 gives six zeros),
		// while a small value is padded only to two digits, 0x5 giving 05.
		WidgetConfigActivity config = Robolectric.buildActivity(WidgetConfigActivity.class).setup().get();
		assertEquals("05", config.intToHexStr(0x5));
		assertEquals("ff", config.intToHexStr(0xff));
		assertEquals("123456", config.intToHexStr(0x80123456));
		assertEquals("000000", config.intToHexStr(0xFF000000));
	}

	@Test
	public void cityNamesFallBackThroughTheAddressAndTheStateAvoidsRepeatingTheCity() throws Exception {
		// Fallback order is argument 1, then 3, then 2, then 4, then 5, with null and empty both
		// skipped; if all are null the result is null.
		assertEquals("Paris", LocationInfoWeatherOnline.fixEmptyCityName("Paris", "x", "y", "z", "France"));
		assertEquals("Sub", LocationInfoWeatherOnline.fixEmptyCityName(null, "Main St", "Sub", "Area", "C"));
		assertEquals("Main St", LocationInfoWeatherOnline.fixEmptyCityName("", "Main St", "", "Area", "C"));
		assertEquals("Area", LocationInfoWeatherOnline.fixEmptyCityName("", "", null, "Area", "C"));
		assertEquals("C", LocationInfoWeatherOnline.fixEmptyCityName("", null, "", "", "C"));
		assertNull(LocationInfoWeatherOnline.fixEmptyCityName(null, null, null, null, null));

		// With city, area and country all Monaco the state name stays Monaco; the longitude string
		// is %f-formatted, 4.8 becoming 4.800000; a null list gives an empty result.
		List<SearchLocationEntry> entries = LocationInfoWeatherOnline.resolve(Arrays.asList(
				place("Monaco", "Monaco", "Monaco", 43.7, 7.4), place("Lyon", "Rhone", "France", 45.7, 4.8)), host.app);
		assertEquals("Monaco", entries.get(0).statename);
		assertEquals("Rhone", entries.get(1).statename);
		assertEquals(String.format("%f", 4.8), entries.get(1).longitude);
		assertTrue(LocationInfoWeatherOnline.resolve(null, host.app).isEmpty());
		// The nearest candidate comes back with its own coordinate strings, 4.8 and 45.7, not
		// reformatted from the Address.
		java.util.ArrayList<SearchLocationEntry> candidates = new java.util.ArrayList<SearchLocationEntry>(Arrays.asList(
				new SearchLocationEntry("Lyon", "Rhone", "France", "69001", "4.8", "45.7")));
		SearchLocationEntry nearest = LocationInfoWeatherOnline.narrowTheChoice(place("Lyon", "Rhone", "France", 45.7, 4.8), candidates, host.app).get(0);
		assertEquals("4.8", nearest.longitude);
		assertEquals("45.7", nearest.latitude);

		// The second result has no components and an empty geometry, so only Milan is parsed; an
		// object with no results gives an empty list.
		JSONObject json = new JSONObject("{\"results\":[{\"address_components\":["
				+ "{\"long_name\":\"Milan\",\"types\":[\"locality\",\"political\"]},"
				+ "{\"long_name\":\"Lombardy\",\"types\":[\"administrative_area_level_1\"]},"
				+ "{\"long_name\":\"Italy\",\"types\":[\"country\"]}],"
				+ "\"geometry\":{\"location\":{\"lat\":45.46,\"lng\":9.19}}},"
				+ "{\"address_components\":[],\"geometry\":{}}]}");
		List<Address> parsed = LocationInfoWeatherOnline.parseLocationJSON(json);
		assertEquals(1, parsed.size());
		assertEquals("Lombardy", parsed.get(0).getAdminArea());
		assertEquals(9.19, parsed.get(0).getLongitude(), 1e-9);
		assertTrue(LocationInfoWeatherOnline.parseLocationJSON(new JSONObject()).isEmpty());
	}

	@Test
	public void timeOutLabelsAndNextUpdateTextsTakeHoursAndMinutes() {
		// Each value is stored as the news interval and the screen reopened; 45 has no entry in
		// the list, so its label is empty.
		int[] minutes = {0, 30, 60, 120, 240, 480, 720, 1200, 45};
		String[] labels = {"Never", "Every 30 minutes", "Every hour", "Every 2 hours", "Every 4 hours", "Every 8 hours",
				"Every 12 hours", "Every 20 hours", ""};
		for (int i = 0; i < minutes.length; i++) {
			Preferences.savePrefNewsTimeOut(host.app, 0, minutes[i]);
			assertEquals(labels[i], text(settings(2).get().getWindow().getDecorView(), R.id.refreshNewsTimeOut));
		}
		long now = System.currentTimeMillis();
		// Worked cases: 240 minutes from 30 s ago leaves 239.5, shown as 3 hours 59 minutes; 60
		// from 58.5 minutes ago leaves 1.5, shown as 1 minute; 30 from an hour ago is overdue, so
		// in a few minutes; 1200 from 30 s ago gives 19 hours 59 minutes.
		String[][] cases = {{"240", "" + (now - 30000)}, {"60", "" + (now - 58 * 60000L - 30000)}, {"30", "" + (now - 3600000L)},
				{"1200", "" + (now - 30000)}};
		String[] expected = {"3 hours 59 minutes", " 1 minute", "in a few minutes", "19 hours 59 minutes"};
		for (int i = 0; i < cases.length; i++) {
			Preferences.savePrefWeatherTimeOut(host.app, 0, Integer.parseInt(cases[i][0]));
			Preferences.savePrefWeatherLastUpdate(host.app, Long.parseLong(cases[i][1]));
			assertEquals("Next weather update: " + expected[i], text(settings(1).get().getWindow().getDecorView(), R.id.nextRefreshLabelWeather));
		}
	}
}
