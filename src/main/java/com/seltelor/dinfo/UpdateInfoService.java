/*
 * Keeps the app's home-screen widgets current as a sticky service. Start intents with custom
 * actions trigger calendar, weather and news refreshes, gated by per-feature intervals stored in
 * Preferences, and then the widgets are redrawn. For each widget, its selected panel (clock,
 * weather, news, calendar or battery) is read from Preferences by widget id, its placeholder
 * layout is swapped for a real one, the shared info objects fill in their parts, and click
 * PendingIntents are attached that broadcast back to DInfoWidgetProvider. While the screen is on,
 * a Handler re-runs a lighter redraw every 7 seconds that rebuilds only news and calendar widgets.
 * onCreate must run before any start command, since it builds the info objects, registers the
 * receiver and sets the context that the Preferences calls use.
 */
package com.seltelor.dinfo;

import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.GradientDrawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class UpdateInfoService extends Service {

	private final static String TAG = "DInfoWidgetProvider";

	/**
	 * Set to this service at the end of onCreate; every Preferences call, broadcast and
	 * PendingIntent below goes through it, so nothing that reads it may run before that
	 * assignment.
	 */
	private Context m_Context;
	private BatteryInfo m_BatteryInfo;

	private WeatherInfo m_WeatherInfo;
	private CalendarInfo m_CalendarInfo;
	private NewsInfo m_NewsInfo;
	private LocationInfoWeatherOnline m_LocationInfo;
	private TimezoneInfo m_TimezoneInfo;

	/**
	 * Row-count constants; no member of this class reads them.
	 */
	public static class WidgetSize {
		public static final int ONE_ROW = 0;
		public static final int TWO_ROWS = 1;
	}

	/**
	 * Panel ids stored per widget in Preferences. updateDisplay shows the panel whose id matches,
	 * and makeWidgetDisplayClickable relies on WEATHER, NEWS and CALENDAR being the consecutive
	 * values 1 to 3.
	 */
	public static class Functionalities {
		public static final int NONE = 0;
		public static final int WEATHER = 1;
		public static final int NEWS = 2;
		public static final int CALENDAR = 3;
		public static final int BATTERY = 4;
		public static final int CLOCK = 5;
	}

	/**
	 * Functionality whose click intent is attached to the clock icon in makeWidgetClickable.
	 */
	private int m_CurrentDisplay = Functionalities.CLOCK;
	/**
	 * Delay in milliseconds between the periodic partial redraws posted by updateWidgets.
	 */
	private int REFRESH_TIMEOUT = 7000; // 7 seconds;
	UtilityReceiver m_ScreenReceiver;

	public static boolean m_ScreenIsOn = true;

	/**
	 * Created with the no-argument constructor while the service is built, so it binds to that
	 * thread's looper and m_UpdateViews runs there too.
	 */
	private final Handler m_Handler = new Handler();

	/**
	 * Started service only; returning null refuses binding.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * The info objects are created first, so the receiver and the location listener registered
	 * afterwards can reach them. ACTION_TIME_TICK reaches only receivers registered at run time,
	 * which is why this filter is registered in code rather than declared.
	 */
	@Override
	public void onCreate() {
		m_WeatherInfo = new WeatherInfo(this);

		m_NewsInfo = new NewsInfo(this);

		m_BatteryInfo = new BatteryInfo(this);

		m_CalendarInfo = new CalendarInfo(this);

		m_LocationInfo = new LocationInfoWeatherOnline(this);

		m_TimezoneInfo = new TimezoneInfo(this);

		IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		filter.addAction(Intent.ACTION_TIME_TICK);
		filter.addAction(Intent.ACTION_TIME_CHANGED);
		filter.addAction(Intent.ACTION_TIMEZONE_CHANGED);

		m_ScreenReceiver = new UtilityReceiver();
		registerReceiver(m_ScreenReceiver, filter);

		m_Context = this;

		// Needs m_Context, which is assigned just above, because the listener reads the weather
		// auto-check preference through it.
		startLocationUpdateListener();
	}

	/**
	 * Dispatches on the intent action. Several independent ifs are used, so only the matching
	 * block runs for a given action, and every call, including one with a null intent, ends with a
	 * full redraw. Exceptions thrown by the refresh calls are printed and swallowed, so one
	 * failing source never prevents the redraw.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		boolean showProgress = false;

		// With START_STICKY the system may restart the service after killing it and deliver a null
		// intent; that case skips every action and still falls through to the redraw.
		if (intent == null)
			Log.d(TAG, "------NO INTENT--------");
		else if (intent.getAction() != null) {
			Log.d("DD", "-----------INTENT-- " + intent.toUri(Intent.URI_INTENT_SCHEME));

			if (intent.getAction().equals("com.seltelor.dinfo.SCREEN_ON")) {
				Log.d(TAG, "com.seltelor.dinfo.SCREEN_ON");
			}

			if (intent.getAction().equals("com.seltelor.dinfo.SHOW_LOCATION_TIME")) {
				Log.d(TAG, "com.seltelor.dinfo.SCREEN_ON");
			}

			// Periodic background check. It refreshes weather and news without progress UI, and
			// only when their configured intervals have elapsed.
			if (intent.getAction().equals("com.seltelor.dinfo.TIME_CHANGED")) {
				if (isTimeToUpdateWeather()) {
					m_WeatherInfo.update(false);
				}

				if (isTimeToUpdateNews()) {
					m_NewsInfo.updateNews(false);
				}

				Log.d(TAG, "com.seltelor.dinfo.TIME_CHANGED");
			}

			// Calendar is refreshed on every call. Weather and news follow their intervals, and
			// the show_progress extra defaults to false when absent.
			if (intent.getAction().equals("com.fusinworks.dinfo.UPDATE")) {
				try {
					Bundle bundle = intent.getExtras();
					if (bundle != null) {
						showProgress = bundle.getBoolean("show_progress");
					}

					m_CalendarInfo.update(showProgress);

					if (isTimeToUpdateWeather()) {
						m_WeatherInfo.update(showProgress);
					}

					if (isTimeToUpdateNews()) {
						m_NewsInfo.updateNews(showProgress);
					}

					// Even inside the interval, an empty cache is filled at once, but only when
					// auto-update is enabled (interval not 0).
					if (m_NewsInfo.isEmpty() && isNewsAutoUpdate()) {
						m_NewsInfo.updateNews(showProgress);
					}

					if (m_WeatherInfo.isEmpty() && isWeatherAutoUpdate()) {
						m_WeatherInfo.update(showProgress);
					}

				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}

			// Manual refresh. News is always fetched, while weather is fetched only when the
			// stored data is old enough, which limits repeated requests from rapid taps.
			if (intent.getAction().equals("com.seltelor.dinfo.REFRESH")) {
				Bundle bundle = intent.getExtras();
				if (bundle != null) {
					try {
						showProgress = bundle.getBoolean("show_progress");

						m_NewsInfo.updateNews(showProgress);

						if (isWeatherOlderThan15Minutes()) {
							m_WeatherInfo.update(showProgress);
						} else if(showProgress) {
							Intent sendIntent = new Intent();
							sendIntent.setAction("com.seltelor.dinfo.WEATHER_UPDATE_PROGRESS_END");
							sendIntent.putExtra("item", WeatherInfo.UPDATE_PROGRESS_INDEX);
							sendIntent.putExtra("success", 1);
							m_Context.sendBroadcast(sendIntent);
						}

					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			}

			// Forces a weather fetch regardless of age or interval, but only when the intent
			// carries extras.
			if (intent.getAction().equals("com.fusinworks.dinfo.WEATHER_REFRESH")) {
				Bundle bundle = intent.getExtras();
				if (bundle != null) {
					try {
						showProgress = bundle.getBoolean("show_progress");

						m_WeatherInfo.update(showProgress);
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			}

			if (intent.getAction().equals("com.google.app.dinfo.FUNCTIONALITY_CHANGE")) {
				updateDisplayFunctionality(intent);
			}
		}

		// Full redraw: also shows the weather notification and restarts the 7-second periodic loop
		// if the screen is on.
		updateWidgets(true);

		return START_STICKY;
	}

	/**
	 * Pre-2.0 entry point; routes to the same handling as onStartCommand.
	 */
	@Override
	public void onStart(Intent intent, int startId) {
		onStartCommand(intent, START_STICKY, 0);
	}

	/**
	 * A stored interval of 0 minutes means auto-update is off. isTimeToUpdateWeather and the
	 * empty-cache branch in onStartCommand both test this.
	 */
	private boolean isWeatherAutoUpdate() {
		return Preferences.loadPrefWeatherTimeOut(m_Context, 0) != 0;
	}

	private boolean isNewsAutoUpdate() {
		return Preferences.loadPrefNewsTimeOut(m_Context, 0) != 0;
	}

	/**
	 * True when auto-update is on and either no last-update time is stored or the interval has
	 * passed. Example: interval 30 gives 1,800,000 ms. If the last update was 20 minutes ago, the
	 * result is false; if 40 minutes ago, true.
	 */
	private boolean isTimeToUpdateWeather() {
		boolean autoUpdate = isWeatherAutoUpdate();
		boolean needsUpdate = false;
		if (autoUpdate) {
			long prefLast = Preferences.loadPrefWeatherLastUpdate(m_Context);
			int timeout = Preferences.loadPrefWeatherTimeOut(m_Context, 0) * 60 * 1000;

			Calendar cNextUpdate = Calendar.getInstance();
			Calendar cLastUpdate = Calendar.getInstance();
			Date lastUpdate = null;

			// A stored time of 0 or less means weather has never been fetched, so an update is due
			// at once.
			if (prefLast > 0) {
				lastUpdate = new Date(prefLast);
				cLastUpdate.setTime(lastUpdate);

				if ((cLastUpdate.getTimeInMillis() + timeout) < cNextUpdate.getTimeInMillis()) {
					needsUpdate = true;
				}
			} else {
				needsUpdate = true;
			}
		}

		return needsUpdate;
	}

	/**
	 * Same rule as isTimeToUpdateWeather, applied to the news interval and news last-update time.
	 * Moments exactly at the interval boundary count as not yet due, because the comparison is
	 * strict.
	 */
	private boolean isTimeToUpdateNews() {
		boolean ret = isNewsAutoUpdate();

		if (ret) {
			ret = false;

			long prefLast = Preferences.loadPrefNewsLastUpdate(m_Context);
			int timeout = Preferences.loadPrefNewsTimeOut(m_Context, 0) * 60 * 1000;

			Calendar cNextUpdate = Calendar.getInstance();
			Calendar cLastUpdate = Calendar.getInstance();
			Date lastUpdate = null;

			if (prefLast > 0) {
				lastUpdate = new Date(prefLast);
				cLastUpdate.setTime(lastUpdate);

				if ((cLastUpdate.getTimeInMillis() + timeout) < cNextUpdate.getTimeInMillis()) {
					ret = true;
				}
			} else {
				ret = true;
			}
		}

		return ret;
	}

	/**
	 * Freshness gate for the manual refresh. It returns true when no update time is stored or when
	 * the threshold has passed. The threshold is 15 minutes (900,000 ms), or 5 minutes (300,000
	 * ms) for the OpenWeatherMap provider. Example: data 10 minutes old gives false by default but
	 * true with OpenWeatherMap.
	 */
	private boolean isWeatherOlderThan15Minutes() {
		boolean ret = true;
		long prefLast = Preferences.loadPrefWeatherLastUpdate(m_Context);
		int timeout = 15 * 60 * 1000;

		WeatherInfo.WeatherDataProvider provider = Preferences.loadWeatherProvider(m_Context);
		if (provider == WeatherInfo.WeatherDataProvider.OpenWeatherMap)
			timeout = 5 * 60 * 1000;

		Calendar cNextUpdate = Calendar.getInstance();
		Calendar cLastUpdate = Calendar.getInstance();
		Date lastUpdate = null;

		if (prefLast > 0) {
			lastUpdate = new Date(prefLast);
			cLastUpdate.setTime(lastUpdate);

			if ((cLastUpdate.getTimeInMillis() + timeout) > cNextUpdate.getTimeInMillis()) {
				ret = false;
			}
		}

		return ret;
	}

	/**
	 * Saves the panel chosen for one widget, then redraws only that widget straight away instead
	 * of waiting for the next full pass. Nothing happens when the extras or a valid widget id are
	 * missing.
	 */
	private void updateDisplayFunctionality(Intent intent) {
		Bundle bundle = intent.getExtras();
		if (bundle != null) {
			int widgetId = bundle.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
			// A missing functionality extra selects the clock panel.
			Integer functionality = bundle.getInt("functionality", Functionalities.CLOCK);

			if (functionality != null && widgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
				Preferences.updateWidgetData(m_Context, functionality, new int[] {
						widgetId
				});

				final AppWidgetManager widgetManager = AppWidgetManager.getInstance(m_Context);

				if (widgetManager != null) {
					AppWidgetProviderInfo providerInfo = widgetManager.getAppWidgetInfo(widgetId);
					// A widget removed in the meantime has no provider info and nothing to redraw.
					if (providerInfo == null)
						return;

					int layoutId = providerInfo.initialLayout;

					RemoteViews views = loadRemoteViews(layoutId);

					updateDisplay(views.getLayoutId(), functionality, views, true);

					widgetManager.updateAppWidget(widgetId, views);
				}
			}
		}
	}

	LocationListener locationListener;
	/**
	 * Minimum time between location updates, 180,000 ms. Together with locationDistance, it is
	 * passed to requestLocationUpdates.
	 */
	private final long locationTimeout = DateUtils.MINUTE_IN_MILLIS * 3;
	private final int locationDistance = 2000;
	// locationDistance == minimal distance between new Location location and
	// previous one (last valid that received from GPS or network)

	private void startLocationUpdateListener() {
		// When a provider is enabled or disabled, the provider choice is redone, so the listener
		// moves to whichever provider is now best.
		locationListener = new LocationListener() {
			public void onLocationChanged(Location location) {
					// Positions are forwarded to the location helper only while the weather
					// auto-check preference is set. The log line runs either way.
					if (Preferences.loadPrefWeatherAutoCheck(m_Context, 0)) {
					m_LocationInfo.updateLocation(location);
				}
				Log.d("EEEE", String.format("Listener:: Lat:%f Long:%f", location.getLatitude(), location.getLongitude()));
			}

			public void onStatusChanged(String provider, int status, Bundle extras) {
			}

			public void onProviderEnabled(String provider) {
				requestLocationUpdate();
			}

			public void onProviderDisabled(String provider) {
				requestLocationUpdate();
			}
		};

		requestLocationUpdate();
	}

	/**
	 * Picks one enabled provider and attaches the single listener to it. Nothing happens before
	 * startLocationUpdateListener has created the listener, or when no provider is enabled.
	 */
	public void requestLocationUpdate() {
		if (locationListener != null) {
			LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

			List<String> providerList = locationManager.getProviders(true);
			// Unregistering first ensures that only one subscription stays active after a provider
			// switch.
			locationManager.removeUpdates(locationListener);

			// providerId falls back to index 0 when no provider reports an accuracy value below
			// the starting value of 100000.
			int providerId = 0;
			int accuracy = 100000;

			if (!providerList.isEmpty()) {
				// prefer the network provider, otherwise take the most accurate one
				for (int i = 0; i < providerList.size(); i++) {
					String providerName = providerList.get(i);
					// The network provider ends the search at once. With the list gps, network,
					// gps is taken first as the most accurate so far, then network replaces it and
					// the loop stops at index 1.
					if (providerName.equals(LocationManager.NETWORK_PROVIDER)) {
						providerId = i;
						break;
					} else {
						if ((locationManager.getProvider(providerName).getAccuracy() < accuracy) || (accuracy < 0)) {
							accuracy = locationManager.getProvider(providerName).getAccuracy();
							providerId = i;
						}
					}
				}

				Log.d("EEEE", "Location manager uses: " + providerList.get(providerId));
				locationManager.requestLocationUpdates(providerList.get(providerId), locationTimeout, locationDistance,
						locationListener);
			}
		}
	}

	/**
	 * Undoes what onCreate and updateWidgets set up. Removing the pending callback stops the
	 * periodic redraw loop, and the battery receiver is unregistered here as well.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();

		m_Handler.removeCallbacks(m_UpdateViews);
		unregisterReceiver(m_ScreenReceiver);
		((LocationManager) getSystemService(Context.LOCATION_SERVICE)).removeUpdates(locationListener);
		unregisterReceiver(m_BatteryInfo.batteryLevelReceiver);
	}

	/**
	 * Periodic tick: a partial redraw, which reschedules itself through updateWidgets while the
	 * screen stays on.
	 */
	private final Runnable m_UpdateViews = new Runnable() {
		public void run() {
			updateWidgets(false);
		}
	};

	/**
	 * Applies one panel choice to a RemoteViews. Each info object then writes its own views and is
	 * given the functionality so it can tell whether it is the active panel.
	 */
	private void updateDisplay(int layoutId, int functionality, RemoteViews views, boolean currentLayoutChanged) {
		Log.d(TAG, "----------updateDisplay()");

		// Icon holders are highlighted only on layouts other than dinfo_widget_320 and its lock
		// variant. The selected one gets the pressed background.
		if (layoutId != R.layout.dinfo_widget_320 && layoutId != R.layout.dinfo_widget_320_lock) {
			views.setInt(R.id.batteryHolder, "setBackgroundResource",
					(functionality == Functionalities.BATTERY ? R.drawable.icon_background_pressed : R.drawable.icon_background));
			views.setInt(R.id.calendarHolder, "setBackgroundResource",
					functionality == Functionalities.CALENDAR ? R.drawable.icon_background_pressed : R.drawable.icon_background);
			views.setInt(R.id.weatherHolder, "setBackgroundResource",
					functionality == Functionalities.WEATHER ? R.drawable.icon_background_pressed : R.drawable.icon_background);
			views.setInt(R.id.clockHolder, "setBackgroundResource",
					functionality == Functionalities.CLOCK ? R.drawable.icon_background_pressed : R.drawable.icon_background);
			views.setInt(R.id.newsHolder, "setBackgroundResource",
					functionality == Functionalities.NEWS ? R.drawable.icon_background_pressed : R.drawable.icon_background);
		}

		// For a functionality of 1 to 5, exactly one panel is visible; NONE (0) hides all five.
		try {
			views.setViewVisibility(R.id.widgetDisplayBattery, (functionality == Functionalities.BATTERY ? View.VISIBLE : View.GONE));
			views.setViewVisibility(R.id.widgetDisplayCalendar, (functionality == Functionalities.CALENDAR ? View.VISIBLE : View.GONE));
			views.setViewVisibility(R.id.widgetDisplayWeather, (functionality == Functionalities.WEATHER ? View.VISIBLE : View.GONE));
			views.setViewVisibility(R.id.widgetDisplayClock, (functionality == Functionalities.CLOCK ? View.VISIBLE : View.GONE));
			views.setViewVisibility(R.id.widgetDisplayNews, (functionality == Functionalities.NEWS ? View.VISIBLE : View.GONE));
		} catch (Exception e) {
			e.printStackTrace();
		}

		m_BatteryInfo.updateWidget(views, functionality);

		m_CalendarInfo.updateWidget(views, functionality);

		m_NewsInfo.cycleNewsItems(views, functionality);

		m_WeatherInfo.updateWidget(views, functionality);
	}

	/**
	 * The screen flag gates all work. When the screen is off, nothing is drawn and no next tick is
	 * posted, so the loop stays stopped until a later start command calls updateWidgets(true).
	 */
	private void updateWidgets(boolean fullUpdate) {
		if (m_ScreenReceiver.m_ScreenIsOn) {
			if (fullUpdate) {
				m_WeatherInfo.showNotification(m_Context);
			}

			final AppWidgetManager widgetManager = AppWidgetManager.getInstance(this);

			List<Integer> appWidgetIds = getWidgetIds(widgetManager);

			for (int i = 0; i < appWidgetIds.size(); i++) {

				try {
					int functionality = Preferences.loadWidgetData(m_Context, appWidgetIds.get(i));

					Log.d(TAG, String.format("widgetId=%d; functionality=%d", appWidgetIds.get(i), functionality));

					// On a partial pass, only news and calendar widgets are rebuilt; other panels
					// keep their last drawn state until the next full update.
					if (fullUpdate || (functionality == Functionalities.NEWS) || (functionality == Functionalities.CALENDAR)) {

						AppWidgetProviderInfo providerInfo = widgetManager.getAppWidgetInfo(appWidgetIds.get(i));
						int layoutId = providerInfo.initialLayout;

						RemoteViews views = loadRemoteViews(layoutId);

						// Combined widgets get the panel contents and a date-display click. The
						// two weather-only layouts are filled by WeatherInfo and get a weather
						// click area instead. Other layouts skip both.
						switch (layoutId) {
						case R.layout.dinfo_widget_320_empty_large:
						case R.layout.dinfo_widget_320_empty:
						case R.layout.dinfo_widget_320_empty_lock:
							updateDisplay(views.getLayoutId(), functionality, views,false);
							makeWidgetDisplayClickable(appWidgetIds.get(i), functionality, views, R.id.dateDisplay);
							break;
						case R.layout.dinfowidget_weather_1x1_empty:
						case R.layout.dinfowidget_weather_1x4_empty:
							m_WeatherInfo.updateWeatherWidgets(views);
							makeWidgetDisplayClickable(appWidgetIds.get(i), functionality, views, R.id.weatherClickDisplay);
							break;
						}

						// The widget's minimum height and width size the rendered background
						// bitmap on older platforms.
						setWidgetBackground(views, appWidgetIds.get(i), widgetManager.getAppWidgetInfo(appWidgetIds.get(i)).minHeight,
								widgetManager.getAppWidgetInfo(appWidgetIds.get(i)).minWidth);

						makeWidgetClickable(appWidgetIds.get(i), functionality, views.getLayoutId(), views);

						makeWidgetSettingsClickable(appWidgetIds.get(i), views);

						widgetManager.updateAppWidget(appWidgetIds.get(i), views);
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			// Removing before posting keeps at most one tick queued, even when start commands
			// arrive faster than every 7 seconds.
			m_Handler.removeCallbacks(m_UpdateViews);
			m_Handler.postDelayed(m_UpdateViews, REFRESH_TIMEOUT);
		}
	}

	/**
	 * Applies the per-widget colour and alpha. Above API 10, these are set directly on the
	 * background ImageView. On API 10 and below, a bitmap is drawn instead, with the plain
	 * resource decoded as a fallback; if both give null, the background is left untouched.
	 */
	private void setWidgetBackground(RemoteViews views, int id, int h, int w) {
		int color = Preferences.loadWidgetBackgroundColor(m_Context, id);
		int alpha = Preferences.loadWidgetBackgroundAlpha(m_Context, id);

		try {
			if (DinfoConfigure.sdk > Build.VERSION_CODES.GINGERBREAD_MR1) {
				views.setInt(R.id.widget_background, "setAlpha", alpha);
				views.setInt(R.id.widget_background, "setColorFilter", color);
			} else {
				Bitmap b = createBitmap(h, w, alpha, color);

				if (b == null) {
					b = BitmapFactory.decodeResource(m_Context.getResources(), R.drawable.widget_background);
				}

				if (b != null)
					views.setImageViewBitmap(R.id.widget_background, b);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Draws the background drawable, tinted and faded, into a w by h bitmap. Any exception,
	 * including a failed cast of the resource to GradientDrawable, yields null so that the caller
	 * can fall back.
	 */
	private Bitmap createBitmap(int h, int w, int alpha, int color) {
		Bitmap bitmap = null;
		try {

			// setWidgetBackground calls this only on API 10 and below, so on that path the 16-bit
			// ARGB_4444 config is the one used.
			Bitmap.Config conf = DinfoConfigure.sdk > Build.VERSION_CODES.GINGERBREAD_MR1 ? Bitmap.Config.ARGB_8888 : Bitmap.Config.ARGB_4444;
			GradientDrawable d = (GradientDrawable) getResources().getDrawable(R.drawable.widget_background);
			d.setColor(color);
			d.setAlpha(alpha);
			d.setBounds(0, 0, w, h);

			// A zero width or height makes Bitmap.createBitmap throw. The catch then returns null.
			bitmap = Bitmap.createBitmap(w, h, conf);
			Canvas c = new Canvas(bitmap);
			d.draw(c);

		} catch (Exception e) {
			bitmap = null;
		}
		return bitmap;
	}

	/**
	 * Collects the ids of the five widget providers in a fixed order: large, small, lock, weather
	 * 1x1 and weather mid. A provider with no placed widgets adds nothing.
	 */
	private ArrayList<Integer> getWidgetIds(final AppWidgetManager widgetManager) {
		ArrayList<Integer> retval = new ArrayList<Integer>();

		int[] largeIds = widgetManager.getAppWidgetIds(new ComponentName(m_Context, DInfoWidgetProviderLarge.class));
		int[] smallIds = widgetManager.getAppWidgetIds(new ComponentName(m_Context, DInfoWidgetProvider.class));
		int[] lockIds = widgetManager.getAppWidgetIds(new ComponentName(m_Context, DInfoWidgetProviderLock.class));
		int[] weatherSmallIds = widgetManager.getAppWidgetIds(new ComponentName(m_Context,
				DInfoWidgetProviderWeather.class));
		int[] weatherLargeIds = widgetManager.getAppWidgetIds(new ComponentName(m_Context,
				DInfoWidgetProviderWeatherMid.class));

		for (int i = 0; i < largeIds.length; i++) {
			retval.add(largeIds[i]);
		}

		for (int i = 0; i < smallIds.length; i++) {
			retval.add(smallIds[i]);
		}

		for (int i = 0; i < lockIds.length; i++) {
			retval.add(lockIds[i]);
		}

		for (int i = 0; i < weatherSmallIds.length; i++) {
			retval.add(weatherSmallIds[i]);
		}

		for (int i = 0; i < weatherLargeIds.length; i++) {
			retval.add(weatherLargeIds[i]);
		}

		return retval;
	}

	/**
	 * Maps each widget's initial placeholder layout to the real layout that gets drawn. Any
	 * unrecognised id, including dinfo_widget_320_empty_large, becomes dinfo_widget_320_large.
	 */
	private RemoteViews loadRemoteViews(int layoutId) {
		RemoteViews rv;

		DisplayMetrics metrics = m_Context.getResources().getDisplayMetrics();

		// both branches currently map the placeholder layouts to the same real layouts
		if (metrics.xdpi > metrics.ydpi) {
			if (layoutId == R.layout.dinfo_widget_320_empty) {
				rv = new RemoteViews(m_Context.getPackageName(), R.layout.dinfo_widget_320);
			} else if (layoutId == R.layout.dinfo_widget_320_empty_lock) {
				rv = new RemoteViews(m_Context.getPackageName(), R.layout.dinfo_widget_320_lock);
			} else if (layoutId == R.layout.dinfowidget_weather_1x1_empty) {
				rv = new RemoteViews(m_Context.getPackageName(), R.layout.dinfo_widget_weather_1x1);
			} else if (layoutId == R.layout.dinfowidget_weather_1x4_empty) {
				rv = new RemoteViews(m_Context.getPackageName(), R.layout.dinfo_widget_weather_1x4);
			} else {
				rv = new RemoteViews(m_Context.getPackageName(), R.layout.dinfo_widget_320_large);
			}
		} else {
			if (layoutId == R.layout.dinfo_widget_320_empty) {
				rv = new RemoteViews(m_Context.getPackageName(), R.layout.dinfo_widget_320);
			} else if (layoutId == R.layout.dinfo_widget_320_empty_lock) {
				rv = new RemoteViews(m_Context.getPackageName(), R.layout.dinfo_widget_320_lock);
			} else if (layoutId == R.layout.dinfowidget_weather_1x1_empty) {
				rv = new RemoteViews(m_Context.getPackageName(), R.layout.dinfo_widget_weather_1x1);
			} else if (layoutId == R.layout.dinfowidget_weather_1x4_empty) {
				rv = new RemoteViews(m_Context.getPackageName(), R.layout.dinfo_widget_weather_1x4);
			} else {
				rv = new RemoteViews(m_Context.getPackageName(), R.layout.dinfo_widget_320_large);
			}
		}

		return rv;
	}

	/**
	 * Attaches one click intent per panel icon. Icons are wired on every layout except
	 * dinfo_widget_320, and any exception is printed and ignored.
	 */
	private void makeWidgetClickable(Integer widgetId, Integer functionality, int layoutId, RemoteViews views) {

		Log.d(TAG, "---------makeWidgetClickable()");

		try {

			PendingIntent weatherPendingIntent = makeClickIntent(Functionalities.WEATHER, widgetId);
			PendingIntent batteryPendingIntent = makeClickIntent(Functionalities.BATTERY, widgetId);
			PendingIntent calendarPendingIntent = makeClickIntent(Functionalities.CALENDAR, widgetId);
			PendingIntent newsPendingIntent = makeClickIntent(Functionalities.NEWS, widgetId);

			if (layoutId != R.layout.dinfo_widget_320) {
				makeClickIntent(Functionalities.CLOCK, widgetId);

				PendingIntent clockPendingIntent = makeClickIntent(m_CurrentDisplay, widgetId);

				views.setOnClickPendingIntent(R.id.clockIcon, clockPendingIntent);
				views.setOnClickPendingIntent(R.id.weatherIcon, weatherPendingIntent);
				views.setOnClickPendingIntent(R.id.batteryIcon, batteryPendingIntent);
				views.setOnClickPendingIntent(R.id.calendarIcon, calendarPendingIntent);
				views.setOnClickPendingIntent(R.id.newsIcon, newsPendingIntent);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds a broadcast to DInfoWidgetProvider for one icon. The request code is the widget id,
	 * and all intents here share one action, so the data URI carrying the functionality and widget
	 * id is what keeps each icon's PendingIntent separate. FLAG_UPDATE_CURRENT then refreshes the
	 * extras of an existing match.
	 */
	private PendingIntent makeClickIntent(int functionality, Integer widgetId) {
		Intent intent = new Intent(m_Context, DInfoWidgetProvider.class);
		intent.setAction("com.seltelor.dinfo.ACTION_WIDGET_UPDATE_FROM_WIDGET");
		intent.putExtra("widgetClick", true);
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);

		Uri data = Uri.withAppendedPath(Uri.parse("fusionwokddinfo://functionality/id?f=" + functionality), String.valueOf(widgetId));
		intent.setData(data);

		PendingIntent pendingIntent = PendingIntent.getBroadcast(m_Context, widgetId, intent, PendingIntent.FLAG_UPDATE_CURRENT);

		return pendingIntent;
	}

	/**
	 * Wires the display area to a broadcast carrying the displayClick extra and a functionality
	 * value derived from the current panel.
	 */
	private void makeWidgetDisplayClickable(Integer widgetid, Integer functionality, RemoteViews views, int id) {
		Log.d(TAG, "-----------makeWidgetDisplayClickable()");

		try {
			Intent intent = new Intent(m_Context, DInfoWidgetProvider.class);
			intent.setAction("com.seltelor.dinfo.ACTION_WIDGET_UPDATE_FROM_WIDGET");
			intent.putExtra("displayClick", true);
			intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetid);
			// Values 1 to 3 are shifted down by one, so WEATHER becomes 0, NEWS becomes 1 and
			// CALENDAR becomes 2. BATTERY, CLOCK and NONE all become 0.
			int newFunctionality = functionality >= Functionalities.WEATHER
					&& functionality <= Functionalities.CALENDAR ? functionality - 1 : Functionalities.NONE;
			intent.putExtra("functionality", newFunctionality);

			// f=6 lies outside the icon values 1 to 5, so this PendingIntent does not collide with
			// an icon's intent for the same widget.
			Uri data = Uri.withAppendedPath(Uri.parse("fusionwokddinfo://functionality/id?f=" + 6), String.valueOf(widgetid));
			intent.setData(data);

			PendingIntent pendingIntent = PendingIntent.getBroadcast(m_Context, widgetid, intent,
					PendingIntent.FLAG_UPDATE_CURRENT);

			views.setOnClickPendingIntent(id, pendingIntent);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Wires the settings button. The widget_settings authority in the URI keeps this PendingIntent
	 * apart from the panel and display intents, which share its action and request code.
	 */
	private void makeWidgetSettingsClickable(Integer widgetid, RemoteViews views) {
		try {
			Intent clickIntent = new Intent(m_Context, DInfoWidgetProvider.class);
			clickIntent.setAction("com.seltelor.dinfo.ACTION_WIDGET_UPDATE_FROM_WIDGET");
			clickIntent.putExtra("settingsClick", true);
			clickIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetid);

			Uri data = Uri.withAppendedPath(Uri.parse("fusionwokddinfo://widget_settings/id?f=6"),
					String.valueOf(widgetid));
			clickIntent.setData(data);

			PendingIntent pendingIntent = PendingIntent.getBroadcast(m_Context, widgetid, clickIntent,
					PendingIntent.FLAG_UPDATE_CURRENT);

			views.setOnClickPendingIntent(R.id.widget_settings_button, pendingIntent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
