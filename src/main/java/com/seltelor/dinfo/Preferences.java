/*
 * Stores and reads the app's settings through static helpers over one private SharedPreferences
 * file named by PREFS_NAME, so every method shares that single key space and no state lives in the
 * class itself. Each save opens an editor, writes one or a few keys and calls commit(), which
 * writes synchronously before returning. Each load reads one key with a fixed, resource-derived or
 * computed default. Keys come from three places: constants declared here, string resources looked
 * up at call time, and %d patterns formatted with a widget id. The feed list, location fields and
 * widget data also have bulk delete helpers.
 */
package com.seltelor.dinfo;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;

/**
 * Holds only static members, so callers use it without an instance and pass a Context on every
 * call.
 */
public class Preferences {
	/**
	 * Every method opens this same file in MODE_PRIVATE, so renaming it would leave all previously
	 * saved values unreadable by this class.
	 */
	private static final String PREFS_NAME = "com.seltelor.dinfo";
	public static final String PREFS_THEME = "theme";
	/**
	 * Holds the next index that loadAndIncrementPrefLastIdx will hand out; it is written only
	 * through the private savePrefLastIdx.
	 */
	public static final String LAST_IDX = "last_idx";
	public static final String ZOOM_LEVEL = "zoom_level";
	public static final String NEWS_UPDATE_TIMEOUT = "news_update_timeout";
	public static final String WEATHER_UPDATE_TIMEOUT = "weather_update_timeout";
	public static final String NEWS_LAST_UPDATE = "news_last_update";
	public static final String WEATHER_LAST_UPDATE = "weather_last_update";
	public static final String GOOGLE_FEEDS_LOCALE = "google_feeds_locale";
	public static final String FONT_TYPE = "font_type";
	public static final String SHOW_LOCATION_TIME = "show_location_time";
	/**
	 * These three stored-location keys are read and written as strings with an empty-string
	 * default, and deleteLocationPrefs does not touch them.
	 */
	public static final String STORED_LOCATION = "stored_location";
	public static final String STORED_LOCATION_NAME = "stored_location_name";
	public static final String STORED_LOCATION_COORDS = "stored_location_coords";

	/**
	 * The value under this key is an enum ordinal, so reordering the provider enum would change
	 * what saved values mean.
	 */
	public static final String WEATHER_PROVIDER = "weather_provider";
	public static final String WEATHER_CITY_ID = "weather_city_id";
	/**
	 * Read and written as an int by loadPrefNotification and savePrefNotification, and removed
	 * outright by upgradePrefNotification.
	 */
	public static final String SHOW_NOTIFICATION = "show_weather_in_notification";
	public static final String AUTOMATIC_LOCATION = "automatic_location";

	/**
	 * First index handed out by loadAndIncrementPrefLastIdx when LAST_IDX has never been saved.
	 */
	public static final int DEFAULT_IDX = 100;

	/**
	 * Fallback for loadPrefFontType when FONT_TYPE has never been saved.
	 */
	public static final int PREFERRED_FONT_TYPE = 0;
	/**
	 * Fallback for loadPrefZoomLevel when ZOOM_LEVEL has never been saved.
	 */
	public static final int PREFERRED_ZOOM_LEVEL = 2;

	/**
	 * These patterns are passed to String.format with a widget id, so widget 12 gets the key
	 * "widget_data_funct_12". Each widget therefore has its own function, size, colour and alpha
	 * entries.
	 */
	public static final String WIDGET_DATA_FUNCT = "widget_data_funct_%d";
	public static final String WIDGET_DATA_SIZE = "widget_data_size_%d";
	public static final String WIDGET_BKG_COLOR = "widget_bkg_color_%d";
	public static final String WIDGET_BKG_ALPHA = "widget_bkg_alpha_%d";

	/**
	 * The int is read back by loadTheme, whose fallback is a style resource id.
	 */
	public static void saveTheme(Context context, int value){
		SharedPreferences.Editor prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
		prefs.putInt(PREFS_THEME, value);
		prefs.commit();
	}

	public static int loadTheme(Context context){
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		// Stays 0 if the lookup below throws, so an unsaved theme then loads as 0.
		int defaultValue = 0;
		try{

			// The first name in the Thema_Names array is turned into a style resource id in this
			// app's package. getIdentifier returns 0 when no such style exists, and an empty array
			// throws and is caught below.
			String[] items = context.getResources().getStringArray(R.array.Thema_Names);
			defaultValue = context.getResources().getIdentifier(items[0], "style", context.getPackageName());

		}catch (Exception e) {
			e.printStackTrace();
		}

		// The resource-based default is computed on every call, even when a theme has already been
		// saved.
		return prefs.getInt(PREFS_THEME, defaultValue); 

	}

	/**
	 * Empties the caller's list and refills it in place, one FeedsListItem per stored feed, in
	 * index order from 0.
	 */
	public static void loadFeedFromPrefs(Context context,
			ArrayList<FeedsListItem> urls, int appWidgetId) {
		String title;
		String url;
		// Clearing first means the list ends up empty when no feed is stored, not holding stale
		// entries.
		urls.clear();
		int x=0;

		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

		// feeds are stored under consecutive indexed keys; stop at the first missing title
		do{
			// The key is the feed_title resource string with the index appended, so index 2 reads
			// the title resource value followed by "2". feed_url keys follow the same scheme.
			String titleKey = context.getResources().getString(R.string.feed_title);
			titleKey+=Integer.toString(x);
			title=prefs.getString(titleKey, null);
			// A title can exist without a url, in which case the item is built with a null url.
			url=prefs.getString(context.getResources().getString(R.string.feed_url)+Integer.toString(x), null);
			// If titles are stored at 0 and 1 but not 2, two items are added and the scan stops at
			// x=2. A gap therefore hides every later index.
			if(title!=null){

				urls.add(new FeedsListItem(title, url));
			}
			x++;
		}while(title!=null);
	}

	/**
	 * Removes the title and url for indexes 0 to length-1, but only where a title is stored.
	 * Entries at index length and above are left in place.
	 */
	static void deletePrefFeeds(Context context, int length){
		String feed_title;
		String feed_url;
		SharedPreferences.Editor prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();		
		// Presence is checked through a separate reader, so the checks see committed values and
		// not the removals queued on the editor.
		SharedPreferences readPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

		for(int x=0; x<length; x++){
			feed_title = context.getResources().getString(R.string.feed_title);
			feed_url = context.getResources().getString(R.string.feed_url);
			feed_title += Integer.toString(x);
			feed_url += Integer.toString(x);
			String t=readPrefs.getString(feed_title, null);
			// The url key is removed only alongside an existing title; a url stored without its
			// title at the same index stays.
			if(t!=null){
				prefs.remove(feed_title);
				prefs.remove(feed_url);
			}
		}
		// A single commit applies all queued removals together.
		prefs.commit();
	}

	/**
	 * The key is name with the widget id appended, for example name "x" and id 7 give "x7". This
	 * is the same name-plus-number form that loadFeedFromPrefs reads.
	 */
	public static void savePref(Context context, int appWidgetId, String text, String name) {
		SharedPreferences.Editor prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
		prefs.putString(name+appWidgetId, text);
		prefs.commit();
	}

	/**
	 * Reads one global NEWS_UPDATE_TIMEOUT key whose name does not include the widget id. It
	 * returns 120 when nothing has been saved.
	 */
	public static int loadPrefNewsTimeOut(Context context, int appWidgetId) {

		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		// getInt's int is boxed into an Integer here and unboxed again on return.
		Integer t=prefs.getInt(NEWS_UPDATE_TIMEOUT, 120);
		return t;
	}    

	public static void savePrefNewsTimeOut(Context context, int appWidgetId, int value) {
		SharedPreferences.Editor prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
		prefs.putInt(NEWS_UPDATE_TIMEOUT, value);
		prefs.commit();
	}

	/**
	 * Same scheme as the news timeout: a single global key with a default of 120.
	 */
	public static int loadPrefWeatherTimeOut(Context context, int appWidgetId) {

		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		Integer t=prefs.getInt(WEATHER_UPDATE_TIMEOUT, 120);
		return t;
	}

	public static void savePrefWeatherTimeOut(Context context, int appWidgetId, int value) {
		SharedPreferences.Editor prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
		prefs.putInt(WEATHER_UPDATE_TIMEOUT, value);
		prefs.commit();
	}

	//-------------------------------------------------------- Shared preferences --------------------------------------------------------
	public static Boolean loadPrefAutoCheck(Context context, int appWidgetId) {

		// The key name is a string resource looked up on each call, so the same resource must be
		// used by the matching save method.
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		// Defaults to true, so automatic checking counts as on until something saves false.
		boolean t=prefs.getBoolean(context.getResources().getString(R.string.settings_general_autocheck_pref),true);
		return t;
	}    

	public static void savePrefAutoCheck(Context context, int appWidgetId, Boolean value) {
		SharedPreferences.Editor prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
		prefs.putBoolean(context.getResources().getString(R.string.settings_general_autocheck_pref),value);
		prefs.commit();
	}

	public static Boolean loadPrefWeatherAutoCheck(Context context, int appWidgetId) {

		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		// Defaults to true when the weather auto-check setting has never been saved.
		boolean t=prefs.getBoolean(context.getResources().getString(R.string.settings_weather_autocheck_pref),true);
		return t;
	}   

	public static void savePrefWeatherAutoCheck(Context context, int appWidgetId, boolean value) {
		SharedPreferences.Editor prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
		prefs.putBoolean(context.getResources().getString(R.string.settings_weather_autocheck_pref),value);
		prefs.commit();
	}	

	public static Boolean loadPrefWeatherMetric(Context context, int appWidgetId) {

		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		// Defaults to true, so metric units apply until false is saved.
		boolean t=prefs.getBoolean(context.getResources().getString(R.string.settings_weather_metric_pref),true);
		return t;
	}   

	public static void savePrefWeatherMetric(Context context, int appWidgetId, boolean value) {
		SharedPreferences.Editor prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
		prefs.putBoolean(context.getResources().getString(R.string.settings_weather_metric_pref),value);
		prefs.commit();
	}	

	public static String loadPrefCityName(Context context, int appWidgetId) {

		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		// Returns an empty string when no city has been saved or after deleteLocationPrefs removed
		// it.
		String t=prefs.getString(context.getResources().getString(R.string.settings_weather_cityname_pref),"");
		return t;
	}   

	/**
	 * Writes the same resource-named key that loadPrefCityName reads.
	 */
	public static void savePrefCityName(Context context, String text) {
		SharedPreferences.Editor prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
		prefs.putString(context.getResources().getString(R.string.settings_weather_cityname_pref),text);
		prefs.commit();
	}	

	public static String loadPrefStateName(Context context) {

		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		// Empty-string default, like the other location fields that deleteLocationPrefs clears.
		String t=prefs.getString(context.getResources().getString(R.string.settings_weather_statename_pref),"");
		return t;
	}   

	public static void savePrefStateName(Context context, String text) {
		SharedPreferences.Editor prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
		prefs.putString(context.getResources().getString(R.string.settings_weather_statename_pref),text);
		prefs.commit();
	}

	public static String loadPrefCountryName(Context context) {

		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		String t=prefs.getString(context.getResources().getString(R.string.settings_weather_countryname_pref),"");
		return t;
	}   

	public static void savePrefCountryName(Context context, String text) {
		SharedPreferences.Editor prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
		prefs.putString(context.getResources().getString(R.string.settings_weather_countryname_pref),text);
		prefs.commit();
	}

	public static String loadPrefZipCode(Context context, int appWidgetId) {

		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		// The zip code is kept as a string and defaults to empty.
		String t=prefs.getString(context.getResources().getString(R.string.settings_weather_zipcode_pref),"");
		return t;
	}   

	public static void savePrefZipCode(Context context, String text) {
		SharedPreferences.Editor prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
		prefs.putString(context.getResources().getString(R.string.settings_weather_zipcode_pref),text);
		prefs.commit();
	}	
	public static String loadPrefLatitude(Context context) {

		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		// Latitude is kept as a string, not a number, and an empty string means unset. Callers
		// parsing it must handle "".
		String t=prefs.getString(context.getResources().getString(R.string.settings_weather_latitude_pref),"");
		return t;
	}   

	public static void savePrefLatitude(Context context, String text) {
		SharedPreferences.Editor prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
		prefs.putString(context.getResources().getString(R.string.settings_weather_latitude_pref),text);
		prefs.commit();
	}

	public static String loadPrefLongitude(Context context) {

		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		// Longitude follows the same string-with-empty-default rule as latitude.
		String t=prefs.getString(context.getResources().getString(R.string.settings_weather_longitude_pref),"");
		return t;
	}   

	public static void savePrefLongitude(Context context, String text) {
		SharedPreferences.Editor prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
		prefs.putString(context.getResources().getString(R.string.settings_weather_longitude_pref),text);
		prefs.commit();
	}

	/**
	 * Stores the caller's long as it is; no conversion or clock reading happens here.
	 */
	public static void savePrefWeatherLastUpdate(Context context, long last){
		SharedPreferences.Editor prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
		prefs.putLong(WEATHER_LAST_UPDATE, last);
		prefs.commit();
	}

	public static long loadPrefWeatherLastUpdate(Context context){
		// Returns 0 when no weather update time has been saved.
		long l=context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getLong(WEATHER_LAST_UPDATE, 0);
		return l;

	}

	public static void savePrefNewsLastUpdate(Context context, long last){
		SharedPreferences.Editor prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
		prefs.putLong(NEWS_LAST_UPDATE, last);
		prefs.commit();
	}

	public static long loadPrefNewsLastUpdate(Context context){
		// Returns 0 when no news update time has been saved.
		long l=context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getLong(NEWS_LAST_UPDATE, 0);
		return l;

	}

	//**************************************** Data Enabled/Disabled Shared Preferences ******************************

	public static void savePrefUseCachedData(Context context, boolean state){
		SharedPreferences.Editor prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
		prefs.putBoolean(context.getResources().getString(R.string.settings_news_use_cached_data),state);
		prefs.commit();
	}

	public static boolean loadPrefUseCachedData(Context context, int appWidgetId){
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		// Defaults to true, so cached data is used until false is saved.
		boolean t=prefs.getBoolean(context.getResources().getString(R.string.settings_news_use_cached_data),true);
		return t;

	}
	//******************************************* News Selected Feed Shared Preferences*******************************
	public static String loadPrefChosenFeed(Context context){
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		// An empty string stands for no chosen feed, both before the first save and after
		// deletePrefChosenPref.
		String url=prefs.getString(context.getResources().getString(R.string.settings_news_choosen_feed),"");
		return url;

	}

	public static void savePrefChosenFeed(Context context, String val){
		SharedPreferences.Editor prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
		prefs.putString(context.getResources().getString(R.string.settings_news_choosen_feed),val);
		prefs.commit();
	}

	static void deletePrefChosenPref(Context context){
		SharedPreferences.Editor prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
		// After removal, loadPrefChosenFeed falls back to "".
		prefs.remove(context.getResources().getString(R.string.settings_news_choosen_feed));
		prefs.commit();
	}

	public static void savePrefUseCalendar(Context context, boolean state, String id){
		SharedPreferences.Editor prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
		// Each calendar gets its own key made from "calendar_" plus the id, for example id "5"
		// gives "calendar_5".
		prefs.putBoolean("calendar_"+id, state);
		prefs.commit();
	}

	public static boolean loadPrefUseCalendar(Context context, String id){
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		// Defaults to true, so a calendar with no saved flag counts as enabled.
		boolean t=prefs.getBoolean("calendar_"+id,true);
		return t;
	}


	//******************************* News use default feeds *********************************************************************************************************
	public static void savePrefDefaultFeeds(Context context, boolean state){
		SharedPreferences.Editor prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
		prefs.putBoolean("default_feeds",state);
		prefs.commit();
	}

	public static boolean loadPrefDefaultFeeds(Context context){
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		// Defaults to false under the literal key "default_feeds".
		boolean t=prefs.getBoolean("default_feeds",false);
		return t;
	}	

	public static boolean loadPrefWeatherBug(Context context){
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		// The key comes from the prefs_weather_bug string resource and defaults to false.
		boolean t=prefs.getBoolean(context.getResources().getString(R.string.prefs_weather_bug),false);
		return t;
	}	

	public static void savePrefWeatherBug(Context context, boolean state){
		SharedPreferences.Editor prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
		prefs.putBoolean(context.getResources().getString(R.string.prefs_weather_bug),state);
		prefs.commit();
	}			

	/**
	 * Clears the six resource-named weather location strings: latitude, longitude, city, zip,
	 * country and state. STORED_LOCATION, its name and coords keys, and WEATHER_CITY_ID stay
	 * untouched.
	 */
	static void deleteLocationPrefs(Context context){
		SharedPreferences.Editor prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
		SharedPreferences readPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		String latId = context.getResources().getString(R.string.settings_weather_latitude_pref);
		String longId = context.getResources().getString(R.string.settings_weather_longitude_pref);
		String zipId = context.getResources().getString(R.string.settings_weather_zipcode_pref);
		String cityId = context.getResources().getString(R.string.settings_weather_cityname_pref);
		String stateId = context.getResources().getString(R.string.settings_weather_statename_pref);
		String countryId = context.getResources().getString(R.string.settings_weather_countryname_pref);

		// Each key is removed only when a string is present; removing an absent key would be
		// harmless, so this check only limits the queued edits.
		if(readPrefs.getString(latId, null)!=null){
			prefs.remove(latId);
		}
		if(readPrefs.getString(longId, null)!=null){
			prefs.remove(longId);
		}
		if(readPrefs.getString(cityId, null)!=null){
			prefs.remove(cityId);
		}
		if(readPrefs.getString(zipId, null)!=null){
			prefs.remove(zipId);
		}
		if(readPrefs.getString(countryId, null)!=null){
			prefs.remove(countryId);
		}
		if(readPrefs.getString(stateId, null)!=null){
			prefs.remove(stateId);
		}
		// One commit applies every removal, and the matching load methods then return "".
		prefs.commit();
	}	


	public static void saveLocation(Context context, String value){
		SharedPreferences.Editor prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
		prefs.putString(STORED_LOCATION, value);
		prefs.commit();
	}


	public static String loadLocation(Context context){
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		// Empty string when no location has been stored.
		return prefs.getString(STORED_LOCATION, "");
	}

	public static void saveLocationName(Context context, String value){
		SharedPreferences.Editor prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
		prefs.putString(STORED_LOCATION_NAME, value);
		prefs.commit();
	}

	public static String loadLocationName(Context context){
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		return prefs.getString(STORED_LOCATION_NAME, "");
	}

	public static void saveLocationCoords(Context context, String value){
		SharedPreferences.Editor prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
		prefs.putString(STORED_LOCATION_COORDS, value);
		prefs.commit();
	}

	public static String loadLocationCoords(Context context){
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		return prefs.getString(STORED_LOCATION_COORDS, "");
	}

	/**
	 * A widget with no stored function value reads as CLOCK.
	 */
	public static int loadWidgetData(Context context, int widgetId){
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		// With widget id 12 this reads "widget_data_funct_12".
		return prefs.getInt(String.format(WIDGET_DATA_FUNCT, widgetId), UpdateInfoService.Functionalities.CLOCK);
	}

	/**
	 * Overwrites the function value for every id in the array, whether or not one was stored. An
	 * empty array commits no changes.
	 */
	public static void updateWidgetData(Context context, int value, int[] widgetIds){
		SharedPreferences.Editor prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
		for(int i=0; i<widgetIds.length; i++) {
			prefs.putInt(String.format(WIDGET_DATA_FUNCT, widgetIds[i]), value);
		}
		prefs.commit();
	}

	/**
	 * Writes value only for ids that have no stored function yet, leaving existing choices alone.
	 * With ids {4, 9} where 4 already holds a value, only 9 is written.
	 */
	public static void addWidgetData(Context context, int value, int[] widgetIds){
		SharedPreferences.Editor prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
		SharedPreferences readPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		for(int i=0; i<widgetIds.length; i++) {
			// -1 serves as the absence marker, so a stored -1 is treated as absent and
			// overwritten.
			if (readPrefs.getInt(String.format(WIDGET_DATA_FUNCT, widgetIds[i]), -1)==-1){
				prefs.putInt(String.format(WIDGET_DATA_FUNCT, widgetIds[i]), value);
			}
		}
		prefs.commit();
	}
	
	/**
	 * Removes only the function key for each id; the colour and alpha keys for those widgets stay
	 * in the file.
	 */
	static void deleteWidgetData(Context context, int[] widgetIds){
		SharedPreferences.Editor prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
		SharedPreferences readPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		for(int i=0; i<widgetIds.length; i++) {
			// Uses the same -1 marker as addWidgetData, so a stored -1 is not removed.
			if (readPrefs.getInt(String.format(WIDGET_DATA_FUNCT, widgetIds[i]), -1)!=-1){
				prefs.remove(String.format(WIDGET_DATA_FUNCT, widgetIds[i]));
			}
		}
		prefs.commit();
	}

	public static void saveTimezoneTimeToShow(Context context, boolean value){
		SharedPreferences.Editor prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
		prefs.putBoolean(SHOW_LOCATION_TIME, value);
		prefs.commit();
	}

	public static boolean loadTimezoneTimeToShow(Context context){
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		// Defaults to false, so the location time is hidden until true is saved.
		return prefs.getBoolean(SHOW_LOCATION_TIME, false);
	}

	public static void saveGoogleFeedsLocale(Context context, String value){
		SharedPreferences.Editor prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
		prefs.putString(GOOGLE_FEEDS_LOCALE, value);
		prefs.commit();
	}

	public static String loadGoogleFeedsLocale(Context context){
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		// An empty string means no feeds locale has been chosen.
		return prefs.getString(GOOGLE_FEEDS_LOCALE, "");
	}

	public static void saveWeatherProvider(Context context, WeatherInfo.WeatherDataProvider provider){
		SharedPreferences.Editor prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
		// Only the ordinal is saved; loadWeatherProvider maps it back.
		prefs.putInt(WEATHER_PROVIDER, provider.ordinal());
		prefs.commit();
	}

	public static WeatherInfo.WeatherDataProvider loadWeatherProvider(Context context){
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		// OpenWeatherMap is both the read default and the result for any stored int other than
		// WorldWeatherOnline's ordinal. That includes values that match no known provider.
		WeatherInfo.WeatherDataProvider ret = WeatherInfo.WeatherDataProvider.OpenWeatherMap;
		int retCode = prefs.getInt(WEATHER_PROVIDER, WeatherInfo.WeatherDataProvider.OpenWeatherMap.ordinal()); 
		if(retCode == WeatherInfo.WeatherDataProvider.WorldWeatherOnline.ordinal())
			ret = WeatherInfo.WeatherDataProvider.WorldWeatherOnline;
		return ret;
	}

	public static void saveWeatherCityId(Context context, String id){
		SharedPreferences.Editor prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
		prefs.putString(WEATHER_CITY_ID, id);
		prefs.commit();
	}

	public static String loadWeatherCityId(Context context){
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		// Empty string when no city id has been saved.
		return prefs.getString(WEATHER_CITY_ID, "");
	}

	public static int loadPrefNotification(Context context){

		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		// Defaults to 0, which is also what this returns after upgradePrefNotification removed the
		// key.
		int t=prefs.getInt(SHOW_NOTIFICATION, 0);
		return t;
	}

	public static void savePrefNotification(Context context, int value) {
		SharedPreferences.Editor prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
		prefs.putInt(SHOW_NOTIFICATION, value);
		prefs.commit();
	}

	/**
	 * Falls back to PREFERRED_ZOOM_LEVEL (2) when nothing has been saved.
	 */
	public static int loadPrefZoomLevel(Context context){

		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		int t=prefs.getInt(ZOOM_LEVEL, PREFERRED_ZOOM_LEVEL);
		return t;
	}

	public static void savePrefZoomLevel(Context context, int value) {
		SharedPreferences.Editor prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
		prefs.putInt(ZOOM_LEVEL, value);
		prefs.commit();
	}

	/**
	 * Falls back to PREFERRED_FONT_TYPE (0) when nothing has been saved.
	 */
	public static int loadPrefFontType(Context context){

		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		int t=prefs.getInt(FONT_TYPE, PREFERRED_FONT_TYPE);
		return t;
	}

	public static void savePrefFontType(Context context, int value) {
		SharedPreferences.Editor prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
		prefs.putInt(FONT_TYPE, value);
		prefs.commit();
	}

	public static void saveWidgetBackgroundColor(Context context, int color, int widgetId){
		SharedPreferences.Editor prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
		prefs.putInt(String.format(WIDGET_BKG_COLOR, widgetId), color);
		prefs.commit();
	}

	public static int loadWidgetBackgroundColor(Context context, int widgetId){
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		// When this widget has no colour saved, the default comes from the
		// widget_default_bkg_color colour resource.
		return prefs.getInt(String.format(WIDGET_BKG_COLOR, widgetId), context.getResources().getColor(R.color.widget_default_bkg_color));
	}

	public static void saveWidgetBackgroundAlpha(Context context, int alpha, int widgetId){
		SharedPreferences.Editor prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
		prefs.putInt(String.format(WIDGET_BKG_ALPHA, widgetId), alpha);
		prefs.commit();
	}

	public static int loadWidgetBackgroundAlpha(Context context, int widgetId){
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		// The default alpha comes from the widget_default_bkg_alpha integer resource, not from a
		// constant here.
		return prefs.getInt(String.format(WIDGET_BKG_ALPHA, widgetId), context.getResources().getInteger(R.integer.widget_default_bkg_alpha));
	}

	/**
	 * Returns the current counter as a string and stores the next value. The first call ever
	 * returns "100" and saves 101, and the next call returns "101".
	 */
	public static String loadAndIncrementPrefLastIdx(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        int n = prefs.getInt(LAST_IDX, DEFAULT_IDX);        
        String t=Integer.toString(n);
        // At Integer.MAX_VALUE this increment wraps to Integer.MIN_VALUE, which is then saved.
        ++n;
        // The incremented value is committed before returning, so each call hands out a different
        // index from the one before.
        savePrefLastIdx(context, n);
        return t;
	}    
	
	/**
	 * Private so that LAST_IDX only advances through loadAndIncrementPrefLastIdx.
	 */
	private static void savePrefLastIdx(Context context, int value) {
		SharedPreferences.Editor prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
		prefs.putInt(LAST_IDX, value);
		prefs.commit();
	}
	
	
	/**
	 * Deletes the SHOW_NOTIFICATION entry if one exists, whatever type it holds.
	 * loadPrefNotification then returns its default of 0.
	 */
	public static void upgradePrefNotification(Context context){
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		try{
			// The contains check makes repeated calls do nothing once the key is gone.
			if (prefs.contains(SHOW_NOTIFICATION)){
				SharedPreferences.Editor prefsEdit = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
				prefsEdit.remove(SHOW_NOTIFICATION);
				prefsEdit.commit();
			}
			
		} catch (Exception ex){ex.printStackTrace();}
	}
}
