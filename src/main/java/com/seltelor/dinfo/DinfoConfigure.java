/*
 * Settings screen for the widget, built as an activity group with four tabs (general, weather,
 * news, calendar) whose controls read from and write to Preferences and the feeds database.
 * onCreate reads the widget id and starting tab from the launching intent and builds the tabs. It
 * then fills the controls through loadPreferences, loadCalendarList and loadFeedsList. Click
 * handlers save each change at once and, where needed, start UpdateInfoService or send a broadcast
 * so widgets refresh. Automatic weather location runs through determineLocation, a
 * LocationListener and a 30-second CountDownTimer that share the dialog, timer and listener
 * fields, so whichever of fix, timeout or cancel comes first stops the others. Sub-screens for
 * city search, feed lists and location settings report back through onActivityResult, keyed by the
 * three request codes.
 */
package com.seltelor.dinfo;

import android.annotation.SuppressLint;
import android.app.ActivityGroup;
import android.app.AlertDialog;
import android.app.LocalActivityManager;
import android.app.ProgressDialog;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

/**
 * Implements the shared-preference listener so that a change to the city-name key refreshes the
 * location label while this screen is open; registration happens in onCreate.
 */
public class DinfoConfigure extends ActivityGroup implements SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Name of the SharedPreferences file opened in onCreate and watched for changes.
     */
    private static final String PREFS_NAME = "com.seltelor.dinfo";
    private static final String TAG = "DInfoWidget_DinfoConfigure";
    /**
     * Progress dialog shown while waiting for a location fix; the listener, the watchdog and the
     * cancel handler each check it before dismissing, since any of them may end the search first.
     */
    ProgressDialog locationSearchDialog = null;
    /**
     * These codes tell apart the three sub-screens in onActivityResult: city search, the two feed
     * screens, and the system location settings.
     */
    protected static final int SUB_ACTIVITY_REQUEST_CODE = 1337;
    protected static final int SUB_ACTIVITY_SEARCH_FEEDS_REQUEST_CODE = 1338;
    protected static final int SUB_ACTIVITY_ENABLE_LOCATION_REQUEST_CODE = 1339;
    /**
     * Stays INVALID_APPWIDGET_ID unless the launching intent carries the extra; it is passed to
     * the per-widget preference calls and returned when Back closes the screen.
     */
    int m_AppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
    private Context m_Context;
    private SharedPreferences m_Prefs;
    private FTabHost m_TabHost;
    /**
     * Intent extra naming the tab index to open: 0 general, 1 weather, 2 news, 3 calendar, the
     * order in which onCreate adds the tabs.
     */
    public static final String SELECT_TAB = "select_tab";
    private ListView m_CalendarView;
    private CalendarAdapter m_CalendarAdapter;
    public ArrayList<URLS> m_Urls = new ArrayList<URLS>();
    private FeedsAdapter m_adapter;
    /**
     * Cached copy of feeds_table rows; each feed row view carries its position in this list as a
     * tag, so the list and the rows must be rebuilt together.
     */
    private ArrayList<FeedsListItem> m_FeedsList = new ArrayList<FeedsListItem>();
    private ArrayList<CalendarItem> m_CalendarList = new ArrayList<CalendarItem>();
    /**
     * Index of the shown tab, kept current by OnTabClick and written out in onSaveInstanceState.
     */
    private int m_ActiveTab = 0;
    /**
     * Watchdog length in milliseconds, 30 seconds; it is passed as both the duration and the tick
     * interval, so only onFinish does any work.
     */
    private long LOCATIONSEARCHTIMEOUT = 30000L;
    /**
     * Watchdog for the location search; cancelled on a fix, on dialog cancel and in onDestroy.
     */
    public CountDownTimer locationCountDown = null;
    /**
     * Set only when no last known location exists and a listener is needed; removeLocationListener
     * uses it to stop updates.
     */
    private LocationListener m_LocationListener = null;
    BroadcastReceiver locationReceiver;

    /**
     * Platform API level parsed from the string version field, compared with version codes in
     * onCreate.
     */
    @SuppressLint("NewApi") public static int sdk = Integer.parseInt(Build.VERSION.SDK);


    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {         
        // The theme is applied before super.onCreate and setContentView so the views inflated
        // below pick it up.
        Utility.onActivityCreateSetTheme(this, false);
        super.onCreate(savedInstanceState);
        //  check SDK
        if ( sdk < Build.VERSION_CODES.HONEYCOMB)
        {
            // requestFeature must run before setContentView, or the platform throws; below
            // Honeycomb the title bar is always dropped.
            getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        }
        else if (sdk >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
        {
            // From Ice Cream Sandwich on, the title is removed only when the device has a hardware
            // menu key; Honeycomb itself keeps its title.
            ViewConfiguration vc = ViewConfiguration.get(getApplicationContext());
            if (vc.hasPermanentMenuKey())
            {
                getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            }
        }

        setContentView(R.layout.main);
        m_Context = this;
        // The listener is registered here so that later saves under the city-name key update the
        // label through onSharedPreferenceChanged.
        m_Prefs = m_Context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        m_Prefs.registerOnSharedPreferenceChangeListener(this);

        // Diagnostics only: the database helper is asked about both tables, then the distinct idx
        // strings of each table are logged as one line; nothing below uses the results.
        DatabaseWeatherOnline.listAllFields(m_Context, "news_list");
        DatabaseWeatherOnline.listAllFields(m_Context, "feeds_table");
        ArrayList<String> columnsNews = DatabaseWeatherOnline.readDistinctRecordsArray("news_list",
                                                  "idx",
                                                  m_Context);
        // For example, returned values "3" and "5" log as "news_list: 3; 5; ", separator included
        // after the last value.
        StringBuilder cols = new StringBuilder();
        cols.append("news_list: ");
        for (String s : columnsNews)
        {
            cols.append(s);
            cols.append("; ");
        }

        Log.i("COLUMN NAMES", cols.toString());

        ArrayList<String> columnsFeeds = DatabaseWeatherOnline.readDistinctRecordsArray("feeds_table",
                                                      "idx",
                                                      m_Context);

        cols = new StringBuilder();
        cols.append("feeds_table: ");
        for (String s : columnsFeeds)
        {
            cols.append(s);
            cols.append("; ");
        }
        Log.i("COLUMN NAMES", cols.toString());

        // Find the widget id from the intent. 
        Intent intent = getIntent();
        // Without extras nothing else is set up: the tabs, preference controls and lists below are
        // built only when the intent carries a bundle, and m_AppWidgetId stays invalid.
        Bundle extras = intent.getExtras();
        if (extras != null) 
        {
            m_AppWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, 
                                          AppWidgetManager.INVALID_APPWIDGET_ID );
            // A SELECT_TAB extra only sets the starting choice; saved state or a missing stored
            // latitude below can replace it.
            if (extras.containsKey(SELECT_TAB))
            {
                m_ActiveTab = extras.getInt(SELECT_TAB);
            }

            // The tab host receives the group's LocalActivityManager, and its header and body are
            // created before any tab is added to them.
            LocalActivityManager manager = getLocalActivityManager();
            m_TabHost = (FTabHost) findViewById(R.id.tabHost);
            m_TabHost.setActivityManager(manager);
            m_TabHost.addHeader();
            m_TabHost.addBody();

            // addTab returns the new tab's index, which ties together its title, icon and body
            // layout; tabs are added in the index order that SELECT_TAB and m_ActiveTab rely on.
            int index = m_TabHost.tabHeader.addTab();
            m_TabHost.tabHeader.setTabTitle(index, "General");
            m_TabHost.tabHeader.setTabDrawable(index, m_Context.getResources().getDrawable(R.drawable.icon_tab_general));
            m_TabHost.setTabBody(index, R.id.generalSettings);

            index = m_TabHost.tabHeader.addTab();
            m_TabHost.tabHeader.setTabTitle(index, "Weather");
            m_TabHost.tabHeader.setTabDrawable(index, m_Context.getResources().getDrawable(R.drawable.icon_tab_weather));
            m_TabHost.setTabBody(index, R.id.weatherSettings);

            index = m_TabHost.tabHeader.addTab();
            m_TabHost.tabHeader.setTabTitle(index, "News");
            m_TabHost.tabHeader.setTabDrawable(index, m_Context.getResources().getDrawable(R.drawable.icon_tab_news));
            m_TabHost.setTabBody(index, R.id.newsSettings);

            index = m_TabHost.tabHeader.addTab();
            m_TabHost.tabHeader.setTabTitle(index, "Calendar");
            m_TabHost.tabHeader.setTabDrawable(index, m_Context.getResources().getDrawable(R.drawable.icon_tab_calendar));
            m_TabHost.setTabBody(index, R.id.calendarSettings);

            // On recreation the saved tab wins; on a fresh start an empty stored latitude forces
            // the weather tab, index 1, so a location can be chosen first.
            if (savedInstanceState != null)
            {
                m_ActiveTab = savedInstanceState.getInt("ActiveTab");
            }
            else 
            {
                if (Preferences.loadPrefLatitude(m_Context).equals(""))
                {
                    // no location stored yet, so open the weather tab
                    m_ActiveTab = 1;
                }
            }
            // Tab selection comes before loading, and loadPreferences may already start a location
            // lookup or a provider prompt through setLocationEnabled.
            m_TabHost.setActiveTab(m_ActiveTab);

            // Load and set previous preferences
            this.loadPreferences();
            loadCalendarList();
            loadFeedsList(false);
        }
    }

    /**
     * Stops the location watchdog and the location updates so that neither touches views after
     * the activity is gone.
     */
    @Override
    protected void onDestroy()
    {
        if (locationCountDown != null)
        {
            locationCountDown.cancel();
        }
        removeLocationListener();

        super.onDestroy();
    }

    /**
     * Stops updates for the pending listener, if any; the field keeps its value, so later calls
     * repeat the removal.
     */
    private void removeLocationListener()
    {
        if (m_LocationListener != null)
        {
            ((LocationManager) m_Context.getSystemService(LOCATION_SERVICE)).removeUpdates(m_LocationListener);
        }
    }

    /**
     * Deletes the stored location group only when the stored latitude is empty; any exception is
     * printed and ignored.
     */
    private void cleanOldLocation()
    {
        try 
        {
            if (Preferences.loadPrefLatitude(m_Context).equals(""))
            {
                Preferences.deleteLocationPrefs(m_Context);
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * setActiveTab maps the tapped header layout to its tab index, which is stored so
     * onSaveInstanceState can keep it.
     */
    public void OnTabClick(View v)
    {
        m_ActiveTab = m_TabHost.setActiveTab((RelativeLayout)v);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in onCreate under the same key so the same tab reopens.
        outState.putInt("ActiveTab", m_ActiveTab);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // City search result: the six location fields are copied only on RESULT_OK with extras, so
        // backing out of the search keeps the previous location.
        if (requestCode == SUB_ACTIVITY_REQUEST_CODE)
        {
            if (resultCode == RESULT_OK)
            {
                Bundle extras = intent.getExtras();
                if (extras != null)
                {
                    // save coords
                    Preferences.savePrefLongitude(m_Context, extras.getString("longitude"));
                    Preferences.savePrefLatitude(m_Context, extras.getString("latitude"));
                    Preferences.savePrefZipCode(m_Context, extras.getString("zip_code"));
                    Preferences.savePrefStateName(m_Context, extras.getString("state_name"));
                    Preferences.savePrefCountryName(m_Context, extras.getString("country_name"));
                    Preferences.savePrefCityName(m_Context, extras.getString("city_name"));
                }
            }
        }
        else if (requestCode == SUB_ACTIVITY_SEARCH_FEEDS_REQUEST_CODE)
        {
            // The feed rows are rebuilt from the database only when the sub-screen returns changed
            // set to true.
            if (resultCode == RESULT_OK)
            {
                Bundle extras = intent.getExtras();
                if (extras != null)
                {
                    // reload list of feeds
                    if (extras.getBoolean("changed"))
                    {
                        loadFeedsList(true);
                    }
                }
            }
        }
        else if (requestCode == SUB_ACTIVITY_ENABLE_LOCATION_REQUEST_CODE)
        {
            // The settings screen's result code is not read; providers are checked directly. If
            // one is now enabled the automatic lookup starts; otherwise auto mode is saved as off,
            // its checkbox cleared, and the manual city search opened.
            if (isLocationProviderAvailable())
            {
                // location provider is turn on
                setLocationEnabled(true, true);
            }
            else 
            {
                // location providers are not eneabled
                // Uncheck weather automatic checkbox
                CheckBox weatherLocationEnabled = (CheckBox)findViewById(R.id.settingsWeatherAutoCheck);
                Preferences.savePrefWeatherAutoCheck(m_Context, 0, false);
                weatherLocationEnabled.setChecked(false);
                setLocationEnabled(false, true);
                setWeatherManual(true, null);		 			
            }
        }
    }

    /**
     * Pushes stored settings into the general, weather and news controls and computes the last and
     * next update labels; called once from onCreate.
     */
    private void loadPreferences()
    {
        // load theme
        String[] items = getResources().getStringArray(R.array.Thema_Names);
        String[] labels = getResources().getStringArray(R.array.Thema_Labels);
        // Index -1 means the stored theme matches no name, and the label keeps its layout text.
        int index = getChosenThemaIndex(items);
        TextView chosenThema = (TextView)findViewById(R.id.refreshTheme);
        if (index > -1)
        {
            chosenThema.setText(labels[index]);
        }

        // Load and set Home timezone
        TextView chosenTimezone = (TextView)findViewById(R.id.refreshHomeTimezone);
        chosenTimezone.setText(TimezoneInfo.getTimezoneId(m_Context));

        // load News use cached data
        CheckBox newsUseCacheData = (CheckBox)findViewById(R.id.settingsNewsCachedDataCheck);
        newsUseCacheData.setChecked(Preferences.loadPrefUseCachedData(m_Context, m_AppWidgetId));

        // Load and set Weather refresh rate
        int prefWeatherTimeOut = Preferences.loadPrefWeatherTimeOut(m_Context, m_AppWidgetId);
        int prefNewsTimeOut = Preferences.loadPrefNewsTimeOut(m_Context, m_AppWidgetId);
        long prefWeatherLast = Preferences.loadPrefWeatherLastUpdate(m_Context);
        long prefNewsLast = Preferences.loadPrefNewsLastUpdate(m_Context);

        TextView timeNewsOutLabel = (TextView)findViewById(R.id.refreshNewsTimeOut);
        String prefNewsTimeOutUpdate = formatTimeOutString(prefNewsTimeOut);
        timeNewsOutLabel.setText(prefNewsTimeOutUpdate);

        TextView timeWeatherOutLabel = (TextView)findViewById(R.id.refreshWeatherTimeOut);
        String prefWeatherTimeOutUpdate = formatTimeOutString(prefWeatherTimeOut);
        timeWeatherOutLabel.setText(prefWeatherTimeOutUpdate);

        // Set next/last update
        TextView nextWeatherUpdate = (TextView)findViewById(R.id.nextRefreshLabelWeather);
        String nextWeatherFormat = m_Context.getResources().getString(R.string.settings_next_update_format);
        // Next update is last update plus timeout: 60 minutes adds 60*60*1000 = 3,600,000 ms, and
        // the largest choice, 1200, adds 72,000,000, within int range. A timeout of 0 shows its
        // own label instead. With no recorded update (0) the sum lies in the past, so the
        // few-minutes text appears.
        nextWeatherUpdate.setText(String.format(nextWeatherFormat, 
                                                m_Context.getResources().getString(R.string.settings_weather), 
                                                prefWeatherTimeOut != 0 ? calculateNextUpdate(prefWeatherTimeOut * 60 * 1000 + prefWeatherLast) : prefWeatherTimeOutUpdate));
        TextView lastWeatherUpdate = (TextView)findViewById(R.id.lastRefreshLabelWeather);
        lastWeatherUpdate.setText(String.format(m_Context.getResources().getString(R.string.settings_last_update_format),
                m_Context.getResources().getString(R.string.settings_weather),
                                  formatLastUpdate(prefWeatherLast)));


        TextView nextNewsUpdate = (TextView)findViewById(R.id.nextRefreshLabelNews);
        String nextNewsFormat = m_Context.getResources().getString(R.string.settings_next_update_format);
        // Same rule as the weather label, using the news timeout and the news last-update time.
        nextNewsUpdate.setText(String.format(nextNewsFormat, 
                                             m_Context.getResources().getString(R.string.settings_news), 
                                             prefNewsTimeOut != 0 ? calculateNextUpdate(prefNewsTimeOut * 60 * 1000 + prefNewsLast) : prefNewsTimeOutUpdate));
        TextView lastNewsUpdate = (TextView)findViewById(R.id.lastRefreshLabelNews);
        lastNewsUpdate.setText(String.format(m_Context.getResources().getString(R.string.settings_last_update_format),
                m_Context.getResources().getString(R.string.settings_news),
                                  formatLastUpdate(prefNewsLast)));

        // weather auto location
        CheckBox weatherLocationEnabled = (CheckBox)findViewById(R.id.settingsWeatherAutoCheck);
        // Passing fromPrefs as true means restoring the checkbox starts a lookup or prompt only
        // when no city is stored yet.
        boolean stateWeather = Preferences.loadPrefWeatherAutoCheck(m_Context, m_AppWidgetId);
        weatherLocationEnabled.setChecked(stateWeather);
        setLocationEnabled(stateWeather, true);

        // weather metric value
        CheckBox weatherMetric = (CheckBox)findViewById(R.id.settingsWeatherMetric);
        boolean stateMetric = Preferences.loadPrefWeatherMetric(m_Context, m_AppWidgetId);
        weatherMetric.setChecked(stateMetric);

        setNotificationsState();

        TextView weatherProvider = (TextView)findViewById(R.id.settingsWeatherProviderValue);
        // Label shows the display name of the stored weather provider.
        weatherProvider.setText(WeatherInfo.WeatherDataProvider.toString(Preferences.loadWeatherProvider(m_Context)));
    }

    /**
     * The two checkboxes act as one choice: each is checked only when the stored notification mode
     * equals its constant, so saving one mode unchecks the other.
     */
    private void setNotificationsState() {
        int stateNotification = Preferences.loadPrefNotification(m_Context);
        CheckBox showNotification = (CheckBox)findViewById(R.id.settingsShowNotification);
        showNotification.setChecked(stateNotification == WeatherNotification.CurrentWeather);
        CheckBox showNotificationTemp = (CheckBox)findViewById(R.id.settingsShowNotificationTemp);
        showNotificationTemp.setChecked(stateNotification == WeatherNotification.CurrentTemp);
    }

    /**
     * Moves feeds kept in preferences into feeds_table as user feeds (type MY, idx -1), skipping
     * titles that contain Google News, then deletes those preference entries. The delete follows
     * the loop inside the same try, so an exception during insertion leaves the preferences in
     * place.
     */
    private void loadOldFeeds()
    {
        try
        {
            ArrayList<FeedsListItem> oldFeeds = new ArrayList<FeedsListItem>();
            Preferences.loadFeedFromPrefs(m_Context, oldFeeds, m_AppWidgetId);
            for (int x = 0 ; x < oldFeeds.size(); x++)
            {
                FeedsListItem item = oldFeeds.get(x);
                // Google news are not loaded
                if (!item.title.contains("Google News"))
                {
                    HashMap<String, String> data = new HashMap<String, String>();
                    data.put("title", item.title);
                    data.put("link", item.link);
                    data.put("idx", String.format("%d", -1));
                    data.put("type", String.format("%s", "MY"));				

                    DatabaseWeatherOnline.insertNewRecord(data, "feeds_table", m_Context);
                }
            }
            // delete old prefs
            Preferences.deletePrefFeeds(m_Context, oldFeeds.size());
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Re-reads the table only when the cache is empty or changed is true, then always rebuilds the
     * row views; with an empty table the cache stays empty, so each call reads again.
     */
    private void loadFeedsList(boolean changed)
    {
        if (m_FeedsList.isEmpty() || changed)
        {
            fillListFeedItems(m_FeedsList);
        }

        LinearLayout list = (LinearLayout)findViewById(R.id.settingsFeedList);
        if (list != null)
        {
            list.removeAllViews();
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            for (int i = 0; i < m_FeedsList.size(); i++)
            {
                // add feed row
                View vi = inflater.inflate(R.layout.feeds_row, null);
                TextView tv = (TextView) vi.findViewById(R.id.toptext);
                tv.setText(m_FeedsList.get(i).title);

                // add delete button
                ImageView iv = (ImageView) vi.findViewById(R.id.delete);
                // The row position goes on the delete icon as its tag; OnSettingsFeedListClick
                // uses it to index m_FeedsList, which is why rows are rebuilt whenever that list
                // changes.
                iv.setTag(i);
                // add view to list
                list.addView(vi);
            }
        }
    }

    /**
     * Replaces the list contents with one item per feeds_table row, copying title, link and idx;
     * the list is cleared only after the read has returned.
     */
    private void fillListFeedItems(ArrayList<FeedsListItem> list)
    {
        ArrayList<HashMap<String, String>> records = DatabaseWeatherOnline.readRecordsArray("feeds_table", m_Context);
        list.clear();
        for (int x = 0; x < records.size(); x++)
        {
            FeedsListItem feedItem = new FeedsListItem(records.get(x).get("title"),
                                         records.get(x).get("link"));
            feedItem.idx = records.get(x).get("idx");						
            list.add(feedItem);
        }
    }

    /**
     * Maps a timeout in minutes to its label; values outside the eight choices give an empty
     * string. The cases must match the timeouts arrays in both timeout dialogs.
     */
    private String formatTimeOutString(int val)
    {
        String ret = "";
        switch (val)
        {
        case 0: ret = getString(R.string.time_out_0);
            break;
        case 30: ret = getString(R.string.time_out_30);
            break;
        case 60: ret = getString(R.string.time_out_60);
            break;
        case 120: ret = getString(R.string.time_out_120);
            break;
        case 240: ret = getString(R.string.time_out_240);
            break;
        case 480: ret = getString(R.string.time_out_480);
            break;
        case 720: ret = getString(R.string.time_out_720);
            break;
        case 1200: ret = getString(R.string.time_out_1200);
            break;
        default:
            break;
        }

        return ret;
    }

    /**
     * Turns a past timestamp into a "today", "yesterday" or "N days ago" label; zero or negative
     * input returns an empty string. Subtracting the time of day measures seconds from today's
     * midnight back to the update. For example, at 10:30, an update at 08:00 gives 2.5 h - 10.5 h,
     * below 0, so days is 0 ("today"). An update at 23:55 yesterday gives 10 h 35 min - 10 h 30
     * min = 5 min, so days is 1 ("yesterday"). An update at 20:00 two days back gives 28 h, so
     * days is 2.
     */
    public String formatLastUpdate(long lLastUpdate)
    {
        String ret = "";
        if (lLastUpdate > 0)
        {
            Calendar now = Calendar.getInstance();
            Calendar calLast = Calendar.getInstance();
            calLast.setTime(new Date(lLastUpdate));

            String lastUpdate;
            long diff = (now.getTimeInMillis() - calLast.getTimeInMillis()) / 1000L;

            diff -= now.get(Calendar.HOUR_OF_DAY) * 3600 + now.get(Calendar.MINUTE) * 60 + now.get(Calendar.SECOND);

            int days = 0;
            if (diff > 0)
            {
                days = (int) (diff / 86400) + 1;
            }
            // Hour, minute and am/pm part come from CalendarInfo for the update's own time and
            // fill each of the three formats; only the older-than-yesterday format also takes the
            // day count.
            CalendarInfo.TimeFormat lastTime = CalendarInfo.formatAmPm(calLast, m_Context);

            if (days == 0)
                lastUpdate = String.format(getResources().getString(R.string.calendar_today), lastTime.hour, lastTime.min, lastTime.part);
            else if (days == 1)
                lastUpdate = String.format(getResources().getString(R.string.calendar_yesterday), lastTime.hour, lastTime.min, lastTime.part);
            else
                lastUpdate = String.format(getResources().getString(R.string.calendar_last), 
                                           days, lastTime.hour, lastTime.min, lastTime.part);
            ret = lastUpdate;
        }
        return ret;
    }

    /**
     * Formats the time left until the given epoch millisecond; zero or negative input gives an
     * empty string and a time already past gives the few-minutes text. For 3 h 5 min ahead, diff
     * is 11,100 s, hours 3, remainder 300 s, minutes 5, so the text is 3, the plural hour word,
     * then 5 and the plural minute word.
     */
    private String calculateNextUpdate(long next)
    {
        String ret = "";

        if (next > 0)
        {
            Calendar now = Calendar.getInstance();
            Calendar calNext = Calendar.getInstance();
            calNext.setTime(new Date(next));

            // if the next update time has already passed, show "few minutes"
            if (calNext.getTimeInMillis() < now.getTimeInMillis())
            {
                ret = getResources().getString(R.string.settings_next_update_format_few_minutes);
            }
            else
            {
                // Seconds are truncated: 3 h 5 min 59 s ahead still shows 5 minutes.
                long diff = (calNext.getTimeInMillis() - now.getTimeInMillis()) / 1000L;
                int hours = (int) (diff / 3600L);
                int remainingSeconds = (int) (diff % 3600L);
                int minutes = remainingSeconds / 60;
                StringBuilder nextUpdate = new StringBuilder();
                if (hours > 0)
                {
                    nextUpdate.append(hours);
                    nextUpdate.append(" ");
                    if (hours > 1)
                        nextUpdate.append(getResources().getString(R.string.settings_next_update_hours));
                    else
                        nextUpdate.append(getResources().getString(R.string.settings_next_update_hour));
                }
                // With zero hours the text begins with this space; under 60 s ahead both parts are
                // skipped and the result is empty.
                if (minutes>0)
                {
                    nextUpdate.append(" ");
                    nextUpdate.append(minutes);
                    nextUpdate.append(" ");
                    if (minutes > 1)
                        nextUpdate.append(getResources().getString(R.string.settings_next_update_minutes));
                    else
                        nextUpdate.append(getResources().getString(R.string.settings_next_update_minute));
                }
                ret = nextUpdate.toString();
            }
        }
        return ret;
    }

    public void OnWeatherManualClick(View v)
    {
        setWeatherManual(true, null);
    }

    /**
     * Opens the city search under SUB_ACTIVITY_REQUEST_CODE. After a lookup that found several
     * cities the candidates travel as the cities extra; from a click the screen starts without
     * them.
     */
    private void setWeatherManual(boolean fromClick, ArrayList<SearchLocationEntry> cities)
    {
        Intent intent = new Intent(m_Context, SearchLocation.class);
        if (!fromClick)
        {
            intent.putParcelableArrayListExtra("cities", cities);
        }
        startActivityForResult(intent, SUB_ACTIVITY_REQUEST_CODE);
    }

    /**
     * If no non-passive provider is enabled, the box is unchecked, the user is asked to open
     * location settings, and auto mode is saved as off; otherwise the new state is saved and, when
     * on, a lookup starts.
     */
    public void OnWeatherAutoClick(View v)
    {
        CheckBox chk = (CheckBox)v;
        boolean state = chk.isChecked();
        if (!isLocationProviderAvailable())
        {
            chk.setChecked(false);
            enableLocationProvider();
            state = false;
        }

        setLocationEnabled(state, false);
        Preferences.savePrefWeatherAutoCheck(m_Context, m_AppWidgetId, state);
    }

    /**
     * Uses the last known location at once when there is one. Otherwise a listener is registered;
     * it dismisses the dialog, cancels the watchdog and unregisters itself before saving the first
     * fix it gets.
     */
    private void determineLocation()
    {
        Location lastKnown = LocationInfoWeatherOnline.getCoordsLastKnown(m_Context);
        if (lastKnown != null)
        {
            saveLocationData(lastKnown);
        }
        else 
        {
            m_LocationListener = new LocationListener()
            {
                public void onLocationChanged(Location location) 
                {
                    if (locationSearchDialog != null && locationSearchDialog.isShowing())
                    {
                        locationSearchDialog.dismiss();						
                    }
                    if (locationCountDown != null)
                    {
                        locationCountDown.cancel();
                    }
                    LocationManager locationManager = (LocationManager) m_Context.getSystemService(LOCATION_SERVICE);
                    locationManager.removeUpdates(this);
                    saveLocationData(location);
                }
                public void onStatusChanged(String provider, int status, Bundle extras){}
                public void onProviderEnabled(String provider){}
                public void onProviderDisabled(String provider){}
            };

            // Only a true result shows the dialog and starts the watchdog; on false nothing here
            // reports the outcome.
            if (LocationInfoWeatherOnline.getCoords(m_Context, m_LocationListener))
            {
                // show location search popup
                showLocationSearchDialog();
            }
        }
    }

    /**
     * Null means the search timed out and shows the cannot-be-determined text; an empty geocoder
     * result shows not-yet-available, and no resolved city shows cannot-be-determined. Several
     * cities open the search screen with them as choices, and exactly one is saved as the
     * location.
     */
    private void saveLocationData(Location location)
    {
        TextView weatherManualValue = (TextView)findViewById(R.id.settingsWeatherManualValue);
        if (location != null)
        {
            List<Address> list = LocationInfoWeatherOnline.getGeoLocationData(m_Context, location);
            if (!list.isEmpty())
            {
                ArrayList<SearchLocationEntry> cities = LocationInfoWeatherOnline.resolve(list, m_Context);
                if (cities != null && !cities.isEmpty())
                {
                    if (cities.size() > 1)
                    {
                        // more than one city was found...
                        setWeatherManual(false, cities);
                    }
                    else
                    {
                        // A null state is stored as empty text. The label is not set here; it is
                        // left to setCityName, run from onSharedPreferenceChanged when the changed
                        // key matches the city-name key.
                        String city = cities.get(0).cityname; 
                        String longitude = cities.get(0).longitude;
                        String latitude = cities.get(0).latitude;
                        String country = cities.get(0).countryname;
                        String state = (cities.get(0).statename == null ? "" : cities.get(0).statename);
                        String zip = cities.get(0).zipcode;
                        // save coords
                        Preferences.savePrefLongitude(m_Context, longitude);
                        Preferences.savePrefLatitude(m_Context, latitude);
                        Preferences.savePrefZipCode(m_Context, zip);
                        Preferences.savePrefStateName(m_Context, state);
                        Preferences.savePrefCountryName(m_Context, country);
                        Preferences.savePrefCityName(m_Context, city);						
                    }
                }
                else
                {
                    weatherManualValue.setText(m_Context.getResources().getString(R.string.location_cannot_be_determined));
                }
            }
            else
            {
                weatherManualValue.setText(m_Context.getResources().getString(R.string.location_not_yet_available));
            }
        }
        else
        {
            weatherManualValue.setText(m_Context.getResources().getString(R.string.location_cannot_be_determined));
        }
    }

    /**
     * The cancel listener, the watchdog and the location listener each stop the other two, so the
     * search ends with whichever happens first.
     */
    public void showLocationSearchDialog()
    {
        locationSearchDialog = new ProgressDlg(m_Context, getResources().getString(R.string.location_search_dialog));
        locationSearchDialog.setOnCancelListener(new DialogInterface.OnCancelListener() 
        {
            public void onCancel(DialogInterface dialog)
            {
                if (locationCountDown != null)
                {
                    locationCountDown.cancel();
                }
                removeLocationListener();
            }
        });

        // set watch dog
        locationCountDown = new CountDownTimer(LOCATIONSEARCHTIMEOUT, LOCATIONSEARCHTIMEOUT)
        {
            @Override
            public void onTick(long millisUntilFinished)
            {
                // nothing todo
            }

            @Override
            public void onFinish()
            {
                // On timeout the pending listener is removed and a null location reports failure
                // in the label.
                if (locationSearchDialog != null && locationSearchDialog.isShowing())
                {
                    locationSearchDialog.dismiss();						
                }
                removeLocationListener();
                saveLocationData(null);
            }
        };
        // The timer starts before the dialog shows; cancelling the dialog stops both the timer and
        // the location updates.
        locationCountDown.start();
        locationSearchDialog.show();
    }

    /**
     * Enabling greys out the manual-city row and, from a click, always starts a lookup; when
     * restoring (fromPrefs) a lookup or provider prompt happens only if no city name is stored.
     * Disabling only re-enables the manual row. The city label is refreshed either way.
     */
    public void setLocationEnabled(boolean enabled, boolean fromPrefs)
    {
        LinearLayout weatherManualHolder = (LinearLayout)findViewById(R.id.weatherManualMoreHolder);
        weatherManualHolder.setEnabled(!enabled);
        TextView weatherManualLabel = (TextView)findViewById(R.id.settingsWeatherManualLabel);
        TextView weatherManualValue = (TextView)findViewById(R.id.settingsWeatherManualValue);
        setCityName();

        if (weatherManualLabel != null && weatherManualValue != null)
        {
            if (enabled)
            {
                if (!fromPrefs)
                {
                    determineLocation();
                }
                else
                {
                    if (Preferences.loadPrefCityName(m_Context,0).equals(""))
                    {
                        if (isLocationProviderAvailable())
                        {
                            // provider is enabled, and lon/lat still dont have valid value
                            determineLocation();							
                        }
                        else
                        {
                            enableLocationProvider();
                        }
                    }
                }
            }
        }
    }

    /**
     * Shows the stored city as "city, state", falling back to the country when the state is empty;
     * a city X with empty state and country Y shows "X, Y". An empty city leaves the label
     * unchanged.
     */
    private void setCityName()
    {
        String cityname = Preferences.loadPrefCityName(m_Context, 0);
        if (!cityname.equals("")) 
        {
            TextView weatherManualValue = (TextView) findViewById(R.id.settingsWeatherManualValue);
            String sCity = String.format("%s, %s",
                                         cityname,
                                         Preferences.loadPrefStateName(m_Context).equals("") ?
                                         Preferences.loadPrefCountryName(m_Context) :
                                         Preferences.loadPrefStateName(m_Context));
            weatherManualValue.setText(sCity);
        }
    }

    /**
     * Non-cancelable prompt. Yes opens system location settings under
     * SUB_ACTIVITY_ENABLE_LOCATION_REQUEST_CODE so onActivityResult can check providers again; No
     * opens the manual city search instead.
     */
    private void enableLocationProvider()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getResources().getString(R.string.show_location_provider_settings))
                .setCancelable(false)
                .setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() 
        {
            public void onClick(DialogInterface dialog, int id) 
            {
                startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), SUB_ACTIVITY_ENABLE_LOCATION_REQUEST_CODE);
            }
        })
                .setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() 
        {
            public void onClick(DialogInterface dialog, int id) 
            {
                dialog.cancel();
                setWeatherManual(true, null);		 			
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * True when any provider whose name does not contain passive is enabled; the passive provider
     * only relays fixes that other providers obtain, so it cannot serve a lookup by itself. An
     * empty provider list gives false.
     */
    private boolean isLocationProviderAvailable()
    {
        boolean ret = false;
        LocationManager locationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
        List<String> locProv = locationManager.getAllProviders();
        for (int x = 0; x < locProv.size(); x++)
        {
            if (locationManager.isProviderEnabled(locProv.get(x)))
            {
                if (locProv.get(x).contains("passive"))
                    continue;
                else
                {
                    ret = true;
                    break;
                }
            }
        }
        return ret;
    }

    /**
     * Saves the unit choice and asks the update service to redraw widgets off the main thread.
     */
    public void OnSettingsWeatherMetricClick(View v)
    {
        CheckBox chk = (CheckBox)v;
        Boolean state = chk.isChecked();
        Preferences.savePrefWeatherMetric(m_Context, m_AppWidgetId, state);
        updateWidgets();
    }

    /**
     * Checked stores CurrentWeather and refreshes widgets; unchecked stores None and removes the
     * notification. setNotificationsState then resyncs both boxes, so checking this one unchecks
     * the temperature box.
     */
    public void OnSettingsShowNotificationClick(View v)
    {
        CheckBox chk = (CheckBox)v;
        Boolean state = chk.isChecked();
        Preferences.savePrefNotification(m_Context, state ? WeatherNotification.CurrentWeather : WeatherNotification.None);
        if (state)
        {
            updateWidgets();
        }
        else
        {
            WeatherInfo.removeNotification(m_Context);
        }
        setNotificationsState();
    }

    /**
     * Same flow as the weather-notification handler, using CurrentTemp.
     */
    public void OnSettingsShowNotificationTempClick(View v)
    {
        CheckBox chk = (CheckBox)v;
        Boolean state = chk.isChecked();
        Preferences.savePrefNotification(m_Context, state ? WeatherNotification.CurrentTemp : WeatherNotification.None);
        if (state)
        {
            updateWidgets();
        }
        else
        {
            WeatherInfo.removeNotification(m_Context);
        }
        setNotificationsState();
    }

    /**
     * Back is the way out: it returns RESULT_OK with the widget id, which the app-widget host
     * expects from a configuration activity before it keeps the widget. Other keys get the default
     * handling.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) 
    {
        boolean ret;
        if (keyCode == KeyEvent.KEYCODE_BACK) 
        {
            Intent resultValue = new Intent();
            resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, m_AppWidgetId);
            setResult(RESULT_OK, resultValue);  
            // This finish handles the Back key.
            finish();
            ret = true;
        }
        else 
        {
            ret = super.onKeyDown(keyCode, event);
        }
        return ret;
    }

    /**
     * The tapped view's tag is the row position set in loadFeedsList. Yes deletes the feed row by
     * title and, only if that succeeds, the news rows with its idx; it then drops the cached item,
     * broadcasts a successful progress end, and rebuilds the list.
     */
    public void OnSettingsFeedListClick(View v)
    {
        final int index = (Integer)v.getTag();

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(String.format(getResources().getString(R.string.feed_delete_allert),
                                         m_FeedsList.get(index).title))
                .setCancelable(false)
                .setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() 
        {
            public void onClick(DialogInterface dialog, int id) 
            {
                if (DatabaseWeatherOnline.deleteRecord("feeds_table", m_Context, m_FeedsList.get(index).title, "title"))
                {
                    DatabaseWeatherOnline.deleteSelectedFeedRecords("news_list", m_Context, "idx", m_FeedsList.get(index).idx);
                    // Removal by position; loadFeedsList(true) then re-reads the table, so the
                    // cache ends up matching the database.
                    m_FeedsList.remove(index);
                    Intent intent = new Intent();
                    intent.setAction("com.seltelor.dinfo.NEWS_UPDATE_PROGRESS_END");
                    intent.putExtra("item", NewsInfo.UPDATE_PROGRESS_INDEX);
                    intent.putExtra("success", 1);
                    m_Context.sendBroadcast(intent);
                    loadFeedsList(true);
                }
            }
        })
                .setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() 
        {
            public void onClick(DialogInterface dialog, int id) 
            {
                dialog.cancel();
            }
        });

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Preselects the stored weather timeout; a stored value outside the array leaves index -1, so
     * no item is checked. Choosing saves the minutes and recomputes the next-update label from the
     * stored last update, as loadPreferences does.
     */
    public void OnWeatherTimeOutClick(View v)
    {
        final TextView timeOutLabel = (TextView)v.findViewById(R.id.refreshWeatherTimeOut);
        final TextView nextUpdate = (TextView)findViewById(R.id.nextRefreshLabelWeather);

        final CharSequence[] items = {getString(R.string.time_out_0), 
                                getString(R.string.time_out_30), 
                                getString(R.string.time_out_60), 
                                getString(R.string.time_out_120), 
                                getString(R.string.time_out_240),
                                getString(R.string.time_out_480),
                                getString(R.string.time_out_720),
                                getString(R.string.time_out_1200)};
        // Parallel to items: the label and the minutes at each position belong together, so both
        // arrays must change together.
        final int[] timeouts = {0, 30, 60, 120, 240, 480, 720, 1200};
        int selected = Preferences.loadPrefWeatherTimeOut(m_Context, m_AppWidgetId);
        int index = -1;
        for (int x = 0; x < timeouts.length; x++)
        {
            if (timeouts[x] == selected)
            {
                index = x;
            }
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.refresh_lablel_weather));
        builder.setSingleChoiceItems(items, index, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                String prefWeatherTimeOutUpdate = formatTimeOutString(timeouts[item]);
                timeOutLabel.setText(prefWeatherTimeOutUpdate);
                Preferences.savePrefWeatherTimeOut(m_Context, m_AppWidgetId, timeouts[item]);
                long lastUpdate = Preferences.loadPrefWeatherLastUpdate(m_Context);
                nextUpdate.setText(String.format(m_Context.getResources().getString(R.string.settings_next_update_format),
                                                 m_Context.getResources().getString(R.string.settings_weather),
                                                 timeouts[item] != 0 ? calculateNextUpdate(timeouts[item] * 60 * 1000 + lastUpdate) : formatTimeOutString(timeouts[item])));
                dialog.dismiss();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Same dialog for the news timeout, using the news preference and the news last-update time.
     */
    public void OnNewsTimeOutClick(View v)
    {
        final TextView timeOutLabel = (TextView)v.findViewById(R.id.refreshNewsTimeOut);
        final TextView nextUpdate = (TextView)findViewById(R.id.nextRefreshLabelNews);
        final CharSequence[] items = {getString(R.string.time_out_0),
                                getString(R.string.time_out_30), 
                                getString(R.string.time_out_60), 
                                getString(R.string.time_out_120), 
                                getString(R.string.time_out_240),
                                getString(R.string.time_out_480),
                                getString(R.string.time_out_720),
                                getString(R.string.time_out_1200)};
        final int[] timeouts = {0, 30, 60, 120, 240, 480, 720, 1200};
        Integer selected = Preferences.loadPrefNewsTimeOut(m_Context, m_AppWidgetId);
        int index = -1;
        for (int x = 0; x < timeouts.length; x++)
        {
            if (timeouts[x] == selected)
            {
                index = x;
                break;
            }
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.refresh_lablel_news));
        builder.setSingleChoiceItems(items, index, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                String prefNewsTimeOutUpdate = formatTimeOutString(timeouts[item]);
                timeOutLabel.setText(prefNewsTimeOutUpdate);
                Preferences.savePrefNewsTimeOut(m_Context, m_AppWidgetId, timeouts[item]);
                long lastUpdate = Preferences.loadPrefNewsLastUpdate(m_Context);
                nextUpdate.setText(String.format(m_Context.getResources().getString(R.string.settings_next_update_format),
                                                 m_Context.getResources().getString(R.string.settings_news),
                                                 timeouts[item] != 0 ? calculateNextUpdate(timeouts[item] * 60 * 1000 + lastUpdate) : formatTimeOutString(timeouts[item])));
                dialog.dismiss();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Lists theme labels but passes the theme name at the same position to Utility.changeTheme
     * along with this screen's launching intent, so Thema_Names and Thema_Labels must line up.
     */
    public void OnThemeClick(View v)
    {
        final String[] items = getResources().getStringArray(R.array.Thema_Names);
        String[] labels = getResources().getStringArray(R.array.Thema_Labels);
        int index = getChosenThemaIndex(items);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.choose_theme));
        builder.setSingleChoiceItems(labels, index, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                Utility.changeTheme(m_Context, items[item], getIntent());
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * finds the index of the theme stored in preferences
     * @param items string array of theme names
     * @return theme index int, -1 if not found
     */
    private int getChosenThemaIndex (String[] items) {
        int index = -1;
        int chosen = Preferences.loadTheme(m_Context);
        for (int x = 0; x < items.length; x++)
        {
            // Each name resolves to a style resource id, 0 when no such style exists, and is
            // compared with the stored theme id; if several match, the last one wins.
            int resTheme = m_Context.getResources().getIdentifier(items[x], "style", m_Context.getPackageName());
            if (resTheme == chosen)
            {
                index = x;
            }
        }
        return index;
    }


    /**
     * Offers zones sorted by offset, each row showing its name and gmt fields. The preselected row
     * is the device default zone; choosing one saves its id as the home zone, updates the label
     * and broadcasts TIMEZONE_CHANGED.
     */
    public void OnHomeTimezoneClick(View v)
    {
        final TextView chosenTimezone = (TextView)v.findViewById(R.id.refreshHomeTimezone);

        int index = -1;
        TimezoneInfo.TimezonesComparator comparator = new TimezoneInfo.TimezonesComparator("offset");

        String[] from = {"name", "gmt"};
        int[] to = {android.R.id.text1, android.R.id.text2};
        final List<HashMap> timezoneSortedList = TimezoneInfo.getZones(m_Context);
        Collections.sort(timezoneSortedList, comparator);

        String defaultTzId = TimeZone.getDefault().getID();
        for (int x = 0; x < timezoneSortedList.size(); x++)
        {
            if (defaultTzId.equals(timezoneSortedList.get(x).get("id")))
            {
                index = x;
            }
        }

        // SimpleAdapter maps each row map's name and gmt values to the two text views of the item
        // layout.
        SimpleAdapter adapter = new SimpleAdapter(this, (List) timezoneSortedList, R.layout.time_zone_list_item, from, to);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.refresh_home_timezone));
        builder.setSingleChoiceItems(adapter, index, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                chosenTimezone.setText((String)timezoneSortedList.get(item).get("id"));
                // Set new timezone
                TimezoneInfo.updateTimezone(m_Context,(String)timezoneSortedList.get(item).get("id"));
                // send refresh
                Intent i = new Intent("com.seltelor.dinfo.TIMEZONE_CHANGED");
                sendBroadcast(i);
                dialog.dismiss();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }


    /**
     * Records the current time as the last news update; formatLastUpdate and the next-update sum
     * read it back.
     */
    public static void setLastUpdateNewsPref(Context context)
    {
        Preferences.savePrefNewsLastUpdate(context, Calendar.getInstance().getTimeInMillis());
    }

    /**
     * Weather counterpart of the news timestamp, read by loadPreferences and the weather timeout
     * dialog.
     */
    public static void setLastUpdateWeatherPref(Context context)
    {
        Preferences.savePrefWeatherLastUpdate(context, Calendar.getInstance().getTimeInMillis());
    }

    /**
     * Saved immediately without a widget id; no refresh is triggered.
     */
    public void OnNewsCachedDataClick(View v)
    {
        CheckBox chk = (CheckBox)v;
        Boolean state = chk.isChecked();
        Preferences.savePrefUseCachedData(m_Context, state);
    }

    /**
     * Both feed screens share one request code; onActivityResult reloads the list when either one
     * reports changed.
     */
    public void OnGoogleNewsClick(View v)
    {
        Intent intent = new Intent(m_Context, GoogleNewsFeeds.class);
        startActivityForResult(intent, SUB_ACTIVITY_SEARCH_FEEDS_REQUEST_CODE);
    }

    public void OnMyNewsClick(View v)
    {
        Intent intent = new Intent(m_Context, MyNewsFeeds.class);
        startActivityForResult(intent, SUB_ACTIVITY_SEARCH_FEEDS_REQUEST_CODE);		
    }

    /**
     * Enumerates calendars and binds them to the list inside the tab host; CalendarAdapter draws
     * the rows.
     */
    private void loadCalendarList()
    {
        m_CalendarList = CalendarInfo.enumerateCalendars(m_Context, false);
        m_CalendarView = (ListView)m_TabHost.findViewById(R.id.calendarList);
        m_CalendarAdapter = new CalendarAdapter(this, R.layout.calendar_row, m_CalendarList);
        m_CalendarView.setAdapter(m_CalendarAdapter);		
    }

    /**
     * The checkbox tag is its position in the adapter, used to find the calendar id whose use flag
     * is saved; CalendarInfo is then told that the selection changed.
     */
    public void OnSettingsCalendarListClick(View v)
    {
        int index = (Integer)v.getTag();	
        String id = m_CalendarAdapter.getItem(index).id;
        CheckBox chk = (CheckBox)v;
        boolean state = chk.isChecked();
        Preferences.savePrefUseCalendar(m_Context, state, id);
        CalendarInfo.calendarChanged(m_Context);
    }

    /**
     * The two choices map to positions 0 and 1, and any stored provider other than the first
     * preselects 1. Choosing saves the provider, re-reads its name for the label and starts a
     * weather refresh that shows progress.
     */
    public void OnWeatherProviderClick(View v)
    {
        final TextView weatherProviderValue = (TextView)v.findViewById(R.id.settingsWeatherProviderValue);

        CharSequence[] items = new CharSequence[]{WeatherInfo.WeatherDataProvider.toString(WeatherInfo.WeatherDataProvider.WorldWeatherOnline),
                WeatherInfo.WeatherDataProvider.toString(WeatherInfo.WeatherDataProvider.OpenWeatherMap)};

        int selectedIndex = Preferences.loadWeatherProvider(m_Context) == WeatherInfo.WeatherDataProvider.WorldWeatherOnline ? 0 : 1;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.settings_weather_choosen_provider));
        builder.setSingleChoiceItems(items, selectedIndex, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {

                Preferences.saveWeatherProvider(m_Context, item == 0 ? WeatherInfo.WeatherDataProvider.WorldWeatherOnline : WeatherInfo.WeatherDataProvider.OpenWeatherMap);
                weatherProviderValue.setText(WeatherInfo.WeatherDataProvider.toString(Preferences.loadWeatherProvider(m_Context)));
                // send refresh
                Intent serviceIntent = new Intent(m_Context, UpdateInfoService.class);
                serviceIntent.setAction("com.fusinworks.dinfo.WEATHER_REFRESH");
                serviceIntent.putExtra("show_progress", true);
                m_Context.startService(serviceIntent);

                dialog.dismiss();
            }
        });

        AlertDialog alert = builder.create();
        alert.show();

    }

    /**
     * Opens the help page in whatever app handles ACTION_VIEW for that address.
     */
    public void OnSettingsHelp(View v)
    {
        String url = "http://www.vendor.example/software.php";
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(url));
        startActivity(i);

    }

    /**
     * Every change is logged at debug level, but only the city-name key, taken from string
     * resources, refreshes the label.
     */
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
    {
        Log.d(TAG, "====================" + key);
        String city = m_Context.getResources().getString(R.string.settings_weather_cityname_pref);
        if (key.equals(city))
        {
            setCityName();
        }
    }

    /**
     * startService runs on a background thread through AsyncTask; the service gets the
     * update-widgets action with no progress display.
     */
    private void updateWidgets() {
        AsyncTask<Void, Void, Void> updateWidgetsAsync = new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                Intent serviceIntent = new Intent(m_Context, UpdateInfoService.class);
                serviceIntent.setAction("com.fusinworks.dinfo.UPDATE_WIDGETS");
                serviceIntent.putExtra("show_progress", false);
                m_Context.startService(serviceIntent);

                return null;
            }
        };

        updateWidgetsAsync.execute();
    }

    /**
     * Notification modes stored by savePrefNotification: None turns notifications off, and the
     * other two decide which checkbox shows as checked.
     */
    public static class WeatherNotification {
        public static final int None = 0;
        public static final int CurrentWeather = 1;
        public static final int CurrentTemp = 2;
    }
}
