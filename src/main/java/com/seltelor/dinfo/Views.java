/*
 * Reads the widget id and the tab index from the starting intent, builds three tabs that each run
 * an activity given that widget id, and opens the chosen tab.
 */
package com.seltelor.dinfo;

import android.app.TabActivity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TabHost;

/**
 * The main screen: Weather, News and Calendar tabs. The "functionality" extra picks the open tab
 * (0 weather, 1 news, 2 calendar).
 */
@SuppressWarnings("deprecation")
public class Views extends TabActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle extras = getIntent().getExtras();
		// Without extras the tabs get an invalid widget id and the Weather tab opens.
		int widgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
		int functionality = 0;
		if (extras != null) {
			widgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
			functionality = extras.getInt("functionality", 0);
		}
		setContentView(R.layout.views);
		TabHost tabHost = (TabHost) findViewById(android.R.id.tabhost);
		// The local activity manager must be set before any tab whose content is an activity is
		// added.
		tabHost.setup(getLocalActivityManager());
		CustomTabs.addTab(tabHost, this, this, "Weather", R.drawable.icon_tab_weather,
				tabIntent(WeatherTabActivity.class, widgetId).putExtra(WeatherTabActivity.WEATHER_CHOICE, 0), "weather", 0);
		CustomTabs.addTab(tabHost, this, this, "News", R.drawable.icon_tab_news,
				tabIntent(NewsTabActivity.class, widgetId), "news", 0);
		CustomTabs.addTab(tabHost, this, this, "Calendar", R.drawable.icon_tab_calendar,
				tabIntent(CalendarTabActivity.class, widgetId), "calendar", 0);
		// The index follows the order in which the tabs were added, so 1 opens News.
		tabHost.setCurrentTab(functionality);
	}

	private Intent tabIntent(Class<?> activity, int widgetId) {
		return new Intent(this, activity).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
	}
}
