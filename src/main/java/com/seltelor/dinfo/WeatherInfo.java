/*
 * Fetches weather for the saved latitude and longitude from one of two providers on a worker
 * thread, then draws the stored results into widgets and an ongoing notification. update starts
 * run on a new thread only when no earlier run is still pending. run picks OpenWeatherMap or World
 * Weather Online by preference, hands the URLs to a feed parser and posts a result code to the
 * handler. The drawing methods read records back from DatabaseWeatherOnline using the
 * WeatherXmlTags keys and share makeCompositeImage to choose a day, night or moon-backed icon.
 */
package com.seltelor.dinfo;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.text.format.DateUtils;
import android.util.Log;
import android.widget.RemoteViews;

import java.net.URLEncoder;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

public class WeatherInfo implements Runnable {

	/**
	 * The constant's action string differs from the one sendProgressEnd broadcasts, so it cannot
	 * be used to match that intent.
	 */
	public static final String PROGRESS_END = "com.seltelor.weather.WEATHER_UPDATE_PROGRESS_END";
	/**
	 * Sent as the "item" extra on both progress broadcasts.
	 */
	public static final int UPDATE_PROGRESS_INDEX = 1;
	public static final int UPDATEPROGRESSMESSAGE = R.string.update_progress_weather;

	/**
	 * Takes three values: a query, a second location part and a header value.
	 */
	public static final String WORLD_WEATHER_ONLINE_URL = "http://www.worldweatheronline.com/v2/weather.aspx?q=%s,%s&custom_header=%s";

	/**
	 * The %s receives a ready-made query string such as "lat=..&lon=..", not a bare location;
	 * replies are XML in metric units.
	 */
	final String m_OpenWeatherCurrentData = "http://api.openweathermap.org/data/2.5/weather?%s&mode=xml&units=metric&APPID=YOUR_OPENWEATHERMAP_APPID";
	/**
	 * Same query format as the current-data URL; cnt=5 asks for five daily forecast entries.
	 */
	final String m_OpenWeatherForecastData = "http://api.openweathermap.org/data/2.5/forecast/daily?%s&mode=xml&units=metric&cnt=5&APPID=YOUR_OPENWEATHERMAP_APPID";
	private static final String TAG = "SeltelorDinfoWidget";
	private static final String PREFS_NAME = "com.seltelor.dinfo";

	/**
	 * The %s receives the URL-encoded "lat,lon" pair built in run; num_of_days=5 matches the
	 * five-day forecast of the other provider.
	 */
	final String m_WeatherOnline = "http://api.worldweatheronline.com/free/v1/weather.ashx?q=%s&num_of_days=5&key=YOUR_WORLDWEATHERONLINE_KEY";

	private SharedPreferences m_Prefs;

	public final static int NOTIFICATION_ID = 0;
	public static final String OPEN_WEATHER_MAP_URL = "http://www.openweathermap.org/city/%s";

	/**
	 * Copied from update's argument and read by the handler to decide whether a progress-end
	 * broadcast is sent.
	 */
	private boolean m_WithProgress = false;

	private Context m_Context = null;

	/**
	 * Set on the calling thread in update and cleared only in the handler, so it stays true for
	 * the whole fetch including parsing; updateWidget skips drawing while it is set.
	 */
	private boolean m_ThreadIsRunning = false;

	/**
	 * Default paint used only to draw the weather icon onto the moon bitmap.
	 */
	private Paint mPaint = new Paint();

	/**
	 * Moon-phase drawables indexed by the value MoonCalculation.moonPhase returns.
	 */
	private TypedArray mMoonIconsSmall;
	/**
	 * Icon names that get a moon drawn behind them; showMoon matches against these exactly.
	 */
	String[] mWeatherMoonIcons;

	public enum WeatherDataProvider {
		WorldWeatherOnline, OpenWeatherMap;

		/**
		 * A static overload taking the provider as an argument, so it does not replace the enum's
		 * own toString(), which still returns the constant name.
		 */
		public static String toString(WeatherDataProvider provider) {
			String ret = "";
			switch (provider) {
			case WorldWeatherOnline:
				ret = "World Weather Online";
				break;
			case OpenWeatherMap:
				ret = "Open Weather Map";
				break;
			}
			return ret;
		}
	}

	/**
	 * Returns a new map keyed by current-condition tags, every value an empty string; putting the
	 * same key twice just overwrites the empty value.
	 */
	public static HashMap<String, String> fillCurrentWeatherFields() {
		HashMap<String, String> ret = new HashMap<String, String>();

		ret.put(WeatherXmlTags.CURRENT_CLOUDCOVER, "");
		ret.put(WeatherXmlTags.CURRENT_OBSERVATION_TIME, "");
		ret.put(WeatherXmlTags.CURRENT_PRESSURE, "");
		ret.put(WeatherXmlTags.CURRENT_VISIBILITY, "");
		ret.put(WeatherXmlTags.CURRENT_TEMP_C, "");
		ret.put(WeatherXmlTags.CURRENT_TEMP_F, "");
		ret.put(WeatherXmlTags.CURRENT_WINDSPEEDKMPH, "");
		ret.put(WeatherXmlTags.CURRENT_PRECIPMM, "");
		ret.put(WeatherXmlTags.CURRENT_WINDDIR16POINT, "");
		ret.put(WeatherXmlTags.CURRENT_WINDDIRDEGREE, "");
		ret.put(WeatherXmlTags.CURRENT_WEATHERICONURL, "");
		ret.put(WeatherXmlTags.CURRENT_HUMIDITY, "");
		ret.put(WeatherXmlTags.CURRENT_WINDSPEEDKMPH, "");
		ret.put(WeatherXmlTags.CURRENT_WEATHERCODE, "");
		ret.put(WeatherXmlTags.CURRENT_WEATHERDESC, "");

		return ret;
	}

	/**
	 * Same idea for one forecast-day record: every forecast tag is present with an empty string
	 * value.
	 */
	public static HashMap<String, String> fillWeatherFields() {
		HashMap<String, String> ret = new HashMap<String, String>();

		ret.put(WeatherXmlTags.WEATHER_WINDSPEEDMILES, "");
		ret.put(WeatherXmlTags.WEATHER_WINDDIRECTION, "");
		ret.put(WeatherXmlTags.WEATHER_DATE, "");
		ret.put(WeatherXmlTags.WEATHER_PRECIPMM, "");
		ret.put(WeatherXmlTags.WEATHER_WINDDIRDEGREE, "");
		ret.put(WeatherXmlTags.WEATHER_WINDDIR16POINT, "");
		ret.put(WeatherXmlTags.WEATHER_WEATHERICONURL, "");
		ret.put(WeatherXmlTags.WEATHER_TEMPMINC, "");
		ret.put(WeatherXmlTags.WEATHER_WINDSPEEDKMPH, "");
		ret.put(WeatherXmlTags.WEATHER_TEMPMAXC, "");
		ret.put(WeatherXmlTags.WEATHER_WEATHERCODE, "");
		ret.put(WeatherXmlTags.WEATHER_TEMPMAXF, "");
		ret.put(WeatherXmlTags.WEATHER_WEATHERDESC, "");
		ret.put(WeatherXmlTags.WEATHER_TEMPMINF, "");

		return ret;
	}

	/**
	 * Adds the stored row counts of both record types and reports empty unless the total is
	 * exactly 6; for example one current row plus five forecast rows gives 6 and returns false,
	 * while 1 + 4 gives 5 and returns true.
	 */
	public boolean isEmpty() {
		boolean ret;
		long records = DatabaseWeatherOnline.countRecords(WeatherXmlTags.CURRENT, m_Context);
		records += DatabaseWeatherOnline.countRecords(WeatherXmlTags.WEATHER, m_Context);

		ret = records != 6;
		return ret;
	}

	/**
	 * The moon-icon lookups are loaded once here because makeCompositeImage and showMoon read them
	 * on every draw.
	 */
	public WeatherInfo(Context context) {
		m_Context = context;

		mMoonIconsSmall = context.getResources().obtainTypedArray(R.array.moon_phases_image_small);
		mWeatherMoonIcons = context.getResources().getStringArray(R.array.owm_moon_codes);
	}

	/**
	 * The flag is set before the thread starts, so a second call arriving before the handler runs
	 * is ignored except that it still overwrites m_WithProgress.
	 */
	public void update(boolean withProgress) {
		Log.d(TAG, "Weather Update");
		m_WithProgress = withProgress;
		try {
			if (!m_ThreadIsRunning) {
				m_ThreadIsRunning = true;
				Thread thread = new Thread(this);
				thread.setName("WeatherUpdate");
				// The start broadcast goes out regardless of withProgress, while the end broadcast
				// depends on it.
				sendProgressStart();
				thread.start();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Turns a numeric code into a zero-padded name: "7" gives "i07", "123" gives "i123", and
	 * anything that is not an integer falls back to 25, giving "i25".
	 */
	public static String formatIconName(String s) {
		int i = 25;
		try {
			i = Integer.parseInt(s);
		} catch (NumberFormatException e) {

		}

		return String.format("i%02d", i);
	}

	public static String cleanUrlPart(String data) {
		String ret = "";
		if (data.contains("/")) {
			int i = data.lastIndexOf("/");
			data = data.substring(i + 1);
			if (data.contains(".")) {
				i = data.lastIndexOf(".");
				ret = data.substring(0, i);
			}
		}
		return ret;
	}

	/**
	 * Dashes are replaced by slashes so the deprecated Date(String) constructor can parse the
	 * text; the weekday is then named by DateUtils in the requested length style, such as
	 * DateUtils.LENGTH_SHORT.
	 */
	public static String formatDate(String sdate, int length, Context context) {

		Calendar c = Calendar.getInstance();
		c.setTime(new Date(sdate.replace("-", "/")));

		return DateUtils.getDayOfWeekString(c.get(Calendar.DAY_OF_WEEK), length);

	}

	/**
	 * Built with the no-argument Handler constructor, so it binds to the Looper of the thread that
	 * creates this object, and handleMessage runs there rather than on the worker thread.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Cleared before anything else so a later update call can start a new thread even if
			// the code below throws.
			m_ThreadIsRunning = false;
			if (m_WithProgress)
				sendProgressEnd(msg.what);
			// Restarts UpdateInfoService with progress off so it can redraw from the newly stored
			// data.
			Intent serviceIntent = new Intent(m_Context, UpdateInfoService.class);
			serviceIntent.setAction("com.google.app.dinfo.WEATHER_UPDATE");
			serviceIntent.putExtra("show_progress", false);
			m_Context.startService(serviceIntent);
			// Only a result of 1 counts as success; -1 (no location) and 0 (parse failure) leave
			// the last-update time unchanged.
			if (msg.what == 1)
				DinfoConfigure.setLastUpdateWeatherPref(m_Context);
		};
	};

	@Override
	public void run() {
		// Result code posted to the handler: -1 when latitude or longitude is empty, 0 when
		// parsing throws, 1 on success.
		int ret = 0;
		String lat;
		String lon;

		lat = Localization.formatDoubleString(Preferences.loadPrefLatitude(m_Context));
		lon = Localization.formatDoubleString(Preferences.loadPrefLongitude(m_Context));

		if (lat.equals("") || lon.equals(""))
			ret = -1;
		else {
			String loc = lat + "," + lon;
			// Built first for World Weather Online and replaced below when the preference selects
			// OpenWeatherMap.
			String url = String.format(m_WeatherOnline, URLEncoder.encode(loc));

			if (Preferences.loadWeatherProvider(m_Context) == WeatherDataProvider.OpenWeatherMap) {

				loc = "lat=" + lat + "&lon=" + lon;
				url = String.format(m_OpenWeatherCurrentData, loc);

				try {
					// The current-conditions feed is parsed before the forecast feed; if either
					// throws, ret stays 0 even when the first one succeeded.
					OpenWeatherMapFeedParser parser = new OpenWeatherMapFeedParser(url, m_Context, "current");
					parser.parse();

					url = String.format(m_OpenWeatherForecastData, loc);
					parser = new OpenWeatherMapFeedParser(url, m_Context, "weatherdata");
					parser.parse();

					ret = 1;

				} catch (Exception e) {
					e.printStackTrace();
				}

			} else {
				try {
					WeatherOnlineFeedParser parser = new WeatherOnlineFeedParser(url, m_Context);
					parser.parse();

					ret = 1;
				} catch (Exception e) {
				}
			}
		}

		// Runs on every path, including the exception paths, so the running flag is always
		// eventually cleared.
		handler.sendEmptyMessage(ret);
	}

	private void sendProgressEnd(int success) {
		Intent intent = new Intent();
		intent.setAction("com.seltelor.dinfo.WEATHER_UPDATE_PROGRESS_END");
		intent.putExtra("item", UPDATE_PROGRESS_INDEX);
		intent.putExtra("success", success);
		m_Context.sendBroadcast(intent);
	}

	private void sendProgressStart() {
		Intent intent = new Intent();
		intent.setAction("com.seltelor.dinfo.WEATHER_UPDATE_PROGRESS_START");
		intent.putExtra("item", UPDATE_PROGRESS_INDEX);
		m_Context.sendBroadcast(intent);
	}

	/**
	 * Resolves a drawable name to its id at run time; any exception during lookup or decoding
	 * falls back to the generic no-data image.
	 */
	public Bitmap getSmallImageFromRes(String sResId) {
		Bitmap bitmap;
		int resId;

		try {
			resId = m_Context.getResources().getIdentifier(sResId, "drawable", m_Context.getPackageName());
			bitmap = BitmapFactory.decodeResource(m_Context.getResources(), resId);
		} catch (Exception e) {
			e.printStackTrace();
			bitmap = BitmapFactory.decodeResource(m_Context.getResources(), R.drawable.weather_no_data_small);
		}

		return bitmap;
	}

	/**
	 * Same fallback as getSmallImageFromRes, but for a caller that already holds the resource id.
	 */
	public Bitmap getImageFromRes(int resId) {
		Bitmap bitmap;

		try {
			bitmap = BitmapFactory.decodeResource(m_Context.getResources(), resId);
		} catch (Exception e) {
			bitmap = BitmapFactory.decodeResource(m_Context.getResources(), R.drawable.weather_no_data_small);
		}

		return bitmap;
	}

	/**
	 * Fills the dedicated weather widget layouts from the stored current record and returns
	 * without changes when there is none; only the 1x1 and 1x4 layouts are handled, others are
	 * left untouched.
	 */
	public void updateWeatherWidgets(RemoteViews views) {

		HashMap<String, String> wde;

		wde = DatabaseWeatherOnline.readRecord(WeatherInfo.WeatherXmlTags.CURRENT, m_Context);

		if (wde == null || wde.isEmpty())
			return;

		Bitmap iconBitmap = makeCompositeImage(wde.get(WeatherXmlTags.CURRENT_WEATHERICONURL), true);

		// Fahrenheit is the default; the metric preference switches both temperature and wind to
		// metric keys.
		String temp = WeatherXmlTags.CURRENT_TEMP_F;
		if (Preferences.loadPrefWeatherMetric(m_Context, 0)) {
			temp = WeatherXmlTags.CURRENT_TEMP_C;
		}

		if (views.getLayoutId() == R.layout.dinfo_widget_weather_1x1) {
			views.setImageViewBitmap(R.id.weatherImage, iconBitmap);
			views.setTextViewText(R.id.weatherText,
					String.format(m_Context.getResources().getString(R.string.weather_forms_temp), wde.get(temp)));
		} else if (views.getLayoutId() == R.layout.dinfo_widget_weather_1x4) {
			views.setImageViewBitmap(R.id.weatherDisplayIcon, iconBitmap);
			views.setTextViewText(R.id.weatherDisplayTemp,
					String.format(m_Context.getResources().getString(R.string.weather_forms_temp), wde.get(temp)));
			views.setTextViewText(R.id.weatherDisplayDesc, wde.get(WeatherXmlTags.CURRENT_WEATHERDESC));

			String windMetrics = WeatherXmlTags.CURRENT_WINDSPEEDMILES;
			String windUnit = "Mph";
			if (Preferences.loadPrefWeatherMetric(m_Context, 0)) {
				windMetrics = WeatherXmlTags.CURRENT_WINDSPEEDKMPH;
				windUnit = "Kph";
			}

			// The wind text takes three values in order: speed, unit label and the 16-point
			// direction.
			views.setTextViewText(
					R.id.weatherDisplayFeelslike,
					String.format(m_Context.getResources().getString(R.string.weather_forms_widget_wind),
							wde.get(windMetrics), windUnit, wde.get(WeatherXmlTags.CURRENT_WINDDIR16POINT)));

			views.setTextViewText(
					R.id.weatherDisplayHumid,
					String.format(m_Context.getResources().getString(R.string.weather_forms_widget_humid),
							wde.get(WeatherXmlTags.CURRENT_HUMIDITY)));
		}
	}

	/**
	 * Fills the weather parts of a shared widget layout; displayView decides whether the larger
	 * weather panel is also filled.
	 */
	public void updateWidget(RemoteViews views, int displayView) {

		// While a fetch is in progress the views keep their earlier content; the next service run
		// after the handler fires redraws them.
		if (m_ThreadIsRunning)
			return;

		HashMap<String, String> wde;

		wde = DatabaseWeatherOnline.readRecord(WeatherInfo.WeatherXmlTags.CURRENT, m_Context);

		if (wde == null || wde.isEmpty())
			return;

		String sicon = String.format("%s_small", wde.get(WeatherXmlTags.CURRENT_WEATHERICONURL));
		int resIdsmall = m_Context.getResources().getIdentifier(sicon, "drawable", m_Context.getPackageName());
		// The plain small icon is set first and then replaced by the composite bitmap on the next
		// call, so the bitmap is what finally shows.
		views.setImageViewResource(R.id.weatherImage, resIdsmall);
		Bitmap iconBitmap = makeCompositeImage(wde.get(WeatherXmlTags.CURRENT_WEATHERICONURL), true);
		views.setImageViewBitmap(R.id.weatherImage, iconBitmap);
		String temp = WeatherXmlTags.CURRENT_TEMP_F;
		if (Preferences.loadPrefWeatherMetric(m_Context, 0)) {
			temp = WeatherXmlTags.CURRENT_TEMP_C;
		}
		views.setTextViewText(R.id.weatherText,
				String.format(m_Context.getResources().getString(R.string.weather_forms_temp), wde.get(temp)));

		// Only the lock-screen layout shows today's forecast, formatted as max/min, e.g. max 12
		// and min 5 give "12/5".
		if (views.getLayoutId() == R.layout.dinfo_widget_320_lock) {

			HashMap<String, String> todayForecast;

			todayForecast = DatabaseWeatherOnline.readRecord(WeatherInfo.WeatherXmlTags.WEATHER, m_Context);

			if (todayForecast != null && !todayForecast.isEmpty()) {

				String tempMax = WeatherXmlTags.WEATHER_TEMPMAXF;
				if (Preferences.loadPrefWeatherMetric(m_Context, 0)) {
					tempMax = WeatherXmlTags.WEATHER_TEMPMAXC;
				}

				String tempMin = WeatherXmlTags.WEATHER_TEMPMINF;
				if (Preferences.loadPrefWeatherMetric(m_Context, 0)) {
					tempMin = WeatherXmlTags.WEATHER_TEMPMINC;
				}

				String forecastTemp = String.format("%s/%s", todayForecast.get(tempMax), todayForecast.get(tempMin));

				views.setTextViewText(R.id.weatherLockScreenForecast, forecastTemp);
			}

		}

		// Exceptions while filling this panel are printed and swallowed, so the temperature
		// already set above stays visible.
		if (displayView == UpdateInfoService.Functionalities.WEATHER) {
			try {
				// The 320 layout skips the icon, temperature and description here but still gets
				// the wind and humidity lines below.
				if (views.getLayoutId() != R.layout.dinfo_widget_320) {
					sicon = wde.get(WeatherXmlTags.CURRENT_WEATHERICONURL);
					iconBitmap = makeCompositeImage(wde.get(WeatherXmlTags.CURRENT_WEATHERICONURL), true);
					views.setImageViewBitmap(R.id.weatherDisplayIcon, iconBitmap);
	
					views.setTextViewText(R.id.weatherDisplayTemp, String.format(m_Context.getResources().getString(
							R.string.weather_forms_temp), wde.get(temp)));
					views.setTextViewText(R.id.weatherDisplayDesc, wde.get(WeatherXmlTags.CURRENT_WEATHERDESC));
				}

				String windMetrics = WeatherXmlTags.CURRENT_WINDSPEEDMILES;
				String windUnit = "Mph";
				if (Preferences.loadPrefWeatherMetric(m_Context, 0)) {
					windMetrics = WeatherXmlTags.CURRENT_WINDSPEEDKMPH;
					// The unit label here is "Km/h", while updateWeatherWidgets writes "Kph" for
					// the same setting.
					windUnit = "Km/h";
				}

				views.setTextViewText(
						R.id.weatherDisplayFeelslike,
						String.format(m_Context.getResources().getString(R.string.weather_forms_widget_wind),
								wde.get(windMetrics), windUnit, wde.get(WeatherXmlTags.CURRENT_WINDDIR16POINT)));

				views.setTextViewText(
						R.id.weatherDisplayHumid,
						String.format(m_Context.getResources().getString(R.string.weather_forms_widget_humid),
								wde.get(WeatherXmlTags.CURRENT_HUMIDITY)));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Builds the icon name step by step: at night, "x" becomes "x_night" only if that drawable
	 * exists, because getIdentifier returns 0 for a missing name; then small adds "_small", so "x"
	 * at night becomes "x_night_small".
	 */
	private Bitmap makeCompositeImage(String sicon, boolean small) {
		int iconNightId;
		int iconId;

		if (!DateConversions.isDayTime(m_Context)) {
			String siconNight = String.format("%s_night", sicon);
			iconNightId = m_Context.getResources().getIdentifier(siconNight, "drawable", m_Context.getPackageName());
			if (iconNightId != 0)
				sicon = String.format("%s_night", sicon);
		}

		String sSmall = small ? "%s_small" : "%s";
		iconId = m_Context.getResources().getIdentifier(String.format(sSmall, sicon), "drawable",
				m_Context.getPackageName());

		// Device-specific decode options are used for both the weather icon and the moon so the
		// two bitmaps match in scale.
		BitmapFactory.Options bfo = BitmapUtils.getBitmapOptionsForDevice(m_Context);

		Bitmap ret = BitmapFactory.decodeResource(m_Context.getResources(), iconId, bfo);

		// The moon check uses the name after the night substitution but before "_small" is added,
		// so owm_moon_codes must list names in that form.
		if (showMoon(sicon)) {
			try {
				Bitmap moon;
				Calendar calendar = Calendar.getInstance();
				int year = calendar.get(Calendar.YEAR);
				int month = calendar.get(Calendar.MONTH) + 1;
				int day = calendar.get(Calendar.DAY_OF_MONTH);
				// Month is made 1-based because Calendar.MONTH counts from 0 and moonPhase is
				// given month numbers from 1.
				int index = MoonCalculation.moonPhase(year, month, day);

				// If the index is out of range or not a resource, the first moon drawable is used
				// instead.
				int moonPhase = mMoonIconsSmall.getResourceId(index, R.drawable.moon_0);
				moon = BitmapFactory.decodeResource(m_Context.getResources(), moonPhase, bfo);

				// duplicate moon because moon bitmap resource is readonly
				// we need mutable bitmap so we can draw on it
				moon = moon.copy(Bitmap.Config.ARGB_8888, true);

				Canvas canvas = new Canvas(moon);
				// The weather icon is drawn at the top-left over the moon, so the moon forms the
				// background; on any exception the plain icon is returned.
				canvas.drawBitmap(ret, 0, 0, mPaint);
				ret = moon;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return ret;
	}

	/**
	 * Linear exact-match search; an icon name absent from the list, or a null one, gives false.
	 */
	boolean showMoon(String sicon) {
		boolean ret = false;
		for (int x = 0; x < mWeatherMoonIcons.length; x++) {
			if (mWeatherMoonIcons[x].equals(sicon)) {
				ret = true;
				break;
			}
		}
		return ret;
	}

	/**
	 * Posts or refreshes one ongoing notification with the current temperature and description,
	 * unless the preference turns notifications off or no current record is stored.
	 */
	@SuppressWarnings("deprecation")
	public void showNotification(Context context) {

		int notificationPref = Preferences.loadPrefNotification(context);
		if (notificationPref == DinfoConfigure.WeatherNotification.None)
			return;

		HashMap<String, String> wde;

		wde = DatabaseWeatherOnline.readRecord(WeatherInfo.WeatherXmlTags.CURRENT, context);

		if (wde == null || wde.isEmpty())
			return;

		String sicon = String.format("%s_small", wde.get(WeatherXmlTags.CURRENT_WEATHERICONURL));
		int resIdsmall = context.getResources().getIdentifier(sicon, "drawable", context.getPackageName());
		String temp = WeatherXmlTags.CURRENT_TEMP_F;
		if (Preferences.loadPrefWeatherMetric(context, 0)) {
			temp = WeatherXmlTags.CURRENT_TEMP_C;
		}

		String location = "";
		String cityName = Preferences.loadPrefCityName(context, 0);
		// The location line is "city, state", or "city, country" when no state is saved, and stays
		// empty when no city name is saved.
		if (!cityName.equals(""))
			location = String.format("%s, %s", cityName,
					Preferences.loadPrefStateName(context).equals("") ? Preferences.loadPrefCountryName(context) : Preferences.loadPrefStateName(context));

		String desc = wde.get(WeatherXmlTags.CURRENT_WEATHERDESC);
		String t = String.format(context.getResources().getString(R.string.weather_forms_temp), wde.get(temp));

		NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
		
		// The stored temperature text must be a plain integer; anything else makes Integer.valueOf
		// throw, and this method does not catch it.
		int number = Integer.valueOf(wde.get(temp));
		// offset of the temperature into the level-list icon
		int level = number + 81;
		int selectData = resIdsmall;
		// Any preference value other than the two listed keeps the current-condition icon; only
		// CurrentTemp switches to the level-list icon, where the level picks the image.
		if (notificationPref == DinfoConfigure.WeatherNotification.CurrentWeather) {
			selectData = resIdsmall;
		} else if (notificationPref == DinfoConfigure.WeatherNotification.CurrentTemp) {
			selectData = R.drawable.notification_icons_list;
		}
		
		builder.setSmallIcon(selectData, level);
		builder.setTicker(t + " " + wde.get(WeatherXmlTags.CURRENT_WEATHERDESC));
		builder.setContentTitle(wde.get(WeatherXmlTags.CURRENT_WEATHERDESC));
		builder.setContentText(wde.get(WeatherXmlTags.CURRENT_WEATHERDESC));

		Notification notification = builder.build();

		// This custom view replaces the builder's own layout, so the title and text set on the
		// builder are not what the expanded notification shows.
		RemoteViews contentView = new RemoteViews(context.getPackageName(), R.layout.notification);

		Bitmap iconBitmap = makeCompositeImage(wde.get(WeatherXmlTags.CURRENT_WEATHERICONURL), true);
		contentView.setImageViewBitmap(R.id.notificationImage, iconBitmap);
		contentView.setTextViewText(R.id.notificationTitle, t + " | " + desc);
		contentView.setTextViewText(R.id.notificationText, location);

		Intent notificationIntent = new Intent(context, Views.class);
		// Tapping the notification opens the Views activity.
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);

		notification.contentIntent = contentIntent;
		notification.contentView = contentView;
		// Marks the notification as not removable by the user's clear-all action;
		// removeNotification is how it is taken away.
		notification.flags |= Notification.FLAG_NO_CLEAR;

		NotificationManager notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		if (notificationManager != null) {
			// Reusing the same id makes each call replace the earlier notification instead of
			// adding another one.
			notificationManager.notify(NOTIFICATION_ID, notification);
		}
	}

	/**
	 * Cancels the notification posted by showNotification, which uses the same id.
	 */
	public static void removeNotification(Context context) {
		NotificationManager notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		if (notificationManager != null) {
			notificationManager.cancel(NOTIFICATION_ID);
		}
	}

	/**
	 * Tag names that also serve as the keys of the stored records; CURRENT and WEATHER name the
	 * two record types passed to DatabaseWeatherOnline, and keys with equal text under both groups
	 * live in separate maps, so they do not clash.
	 */
	public static class WeatherXmlTags {

		public static final String DATA = "data";

		public static final String REQUEST = "request";
		public static final String REQUEST_TYPE = "type";
		public static final String REQUEST_QUERY = "query";

		public static final String CURRENT = "current_condition";
		public static final String CURRENT_CLOUDCOVER = "cloudcover";
		public static final String CURRENT_OBSERVATION_TIME = "observation_time";
		public static final String CURRENT_PRESSURE = "pressure";
		public static final String CURRENT_VISIBILITY = "visibility";
		public static final String CURRENT_TEMP_C = "temp_C";
		public static final String CURRENT_TEMP_F = "temp_F";
		public static final String CURRENT_WINDSPEEDMILES = "windspeedMiles";
		public static final String CURRENT_WINDSPEEDKMPH = "windspeedKmph";
		public static final String CURRENT_PRECIPMM = "precipMM";
		public static final String CURRENT_WINDDIR16POINT = "winddir16Point";
		public static final String CURRENT_WINDDIRDEGREE = "winddirDegree";
		public static final String CURRENT_WEATHERICONURL = "weatherIconUrl";
		public static final String CURRENT_HUMIDITY = "humidity";
		public static final String CURRENT_WEATHERCODE = "weatherCode";
		public static final String CURRENT_WEATHERDESC = "weatherDesc";

		public static final String WEATHER = "weather";
		public static final String WEATHER_DATE = "date";
		public static final String WEATHER_TEMPMAXC = "tempMaxC";
		public static final String WEATHER_TEMPMAXF = "tempMaxF";
		public static final String WEATHER_TEMPMINC = "tempMinC";
		public static final String WEATHER_TEMPMINF = "tempMinF";
		public static final String WEATHER_WINDSPEEDMILES = "windspeedMiles";
		public static final String WEATHER_WINDSPEEDKMPH = "windspeedKmph";
		public static final String WEATHER_WINDDIRECTION = "winddirection";
		public static final String WEATHER_WINDDIRDEGREE = "winddirDegree";
		public static final String WEATHER_WINDDIR16POINT = "winddir16Point";
		public static final String WEATHER_PRECIPMM = "precipMM";
		public static final String WEATHER_WEATHERICONURL = "weatherIconUrl";
		public static final String WEATHER_WEATHERCODE = "weatherCode";
		public static final String WEATHER_WEATHERDESC = "weatherDesc";
	}
}
