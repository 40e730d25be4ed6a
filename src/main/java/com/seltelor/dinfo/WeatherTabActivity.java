/*
 * Shows stored weather as a ViewPager of pages (page 0 for current conditions, later pages for
 * forecast days) with a strip of five bottom tabs giving each day's date, icon and temperature
 * range. loadAndRender reads the current, forecast and request records from DatabaseWeatherOnline
 * into m_ForecastData, then fills the city name, the bottom tabs and the pager adapter from that
 * shared map. Tapping a tab moves the pager, and onPageSelected highlights the matching tab and
 * scrolls it into view, so page n always pairs with tab n-1. A broadcast at the end of a weather
 * update, or a change to certain preferences, reloads everything. The receiver and preference
 * listener registered in onCreate are removed in onDestroy.
 */
package com.seltelor.dinfo;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.HashMap;

public class WeatherTabActivity extends Activity implements SharedPreferences.OnSharedPreferenceChangeListener {
	private static final String TAG="WeatherTabActivity";
	private static final String PREFS_NAME = "com.seltelor.dinfo";
	private SharedPreferences m_Prefs;
	public static final String WEATHER_CHOICE = "ActiveWeather";
	private Context m_Context;
	/**
	 * Keyed by page index: key 0 holds current conditions when present, and forecast days are read
	 * from keys 1 upward by setBottomTabs and onPageSelected.
	 */
	private HashMap<Integer, HashMap<String, String>> m_ForecastData = new HashMap<Integer, HashMap<String, String>>();
	/**
	 * Holds the "request" record, replaced on every loadAndRender.
	 */
	private HashMap<String, String> m_HeadData = new HashMap<String, String>();	
	/**
	 * View ids of the bottom tab layouts, obtained once in onCreate and walked by
	 * setBottomTabSelected to set each tab's selected state.
	 */
	TypedArray mBottomTabs;
	private View containerView; 
	private ViewPager pager;
	private PagerViewsAdapter pagerAdapter;	
	/**
	 * Stays INVALID_APPWIDGET_ID when the activity is started without extras.
	 */
	int m_AppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

		// A failed inflation is only printed; later findViewById calls then return null, which
		// several of the lookups below check for.
		try {
			setContentView(R.layout.weather_tab_activity);
		} catch(Exception e) {
			e.printStackTrace();
		}

		m_Context = this;
        m_Prefs = m_Context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Paired with the unregister call in onDestroy so the listener does not outlive the
        // activity.
        m_Prefs.registerOnSharedPreferenceChangeListener(this);
        mBottomTabs =  m_Context.getResources().obtainTypedArray(R.array.bottom_layout);
		
	    BitmapFactory.Options bfo = BitmapUtils.getBitmapOptionsForDevice(m_Context);	    
	    // The OpenWeatherMap logo is the default and is swapped for the weatherbug drawable for
	    // any other provider.
	    Bitmap logoB =  BitmapFactory.decodeResource(m_Context.getResources(), R.drawable.weathermap, bfo);
	    ImageView logo = (ImageView) findViewById(R.id.weatherProviderLogo);  
		
        if (logo != null) {
			if (Preferences.loadWeatherProvider(m_Context) != WeatherInfo.WeatherDataProvider.OpenWeatherMap) {
				logoB =  BitmapFactory.decodeResource(m_Context.getResources(), R.drawable.weatherbug, bfo);
			}
			logo.setImageBitmap(logoB);
		}
		
        containerView = findViewById(R.id.weatherDataLayout);
        pager = (ViewPager) findViewById( R.id.viewPager );
        if (pager != null) {
            // The listener field is set during construction, so it is already non-null when
            // onCreate runs.
            pager.setOnPageChangeListener(listener); // The event sink for page change events
        }        
        
		int currentWeather = 0;
        
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();

		// With extras, the data is rendered at once and a missing WEATHER_CHOICE reads as 0.
		// Without extras, the container is swapped for the current-conditions layout and nothing
		// is loaded until the update-end broadcast arrives.
		if (extras != null) {
			m_AppWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
			currentWeather = extras.getInt(WEATHER_CHOICE);
			loadAndRender(currentWeather);
		} else {
			setContainerViewLayout(R.layout.weather_tab_activity_current);
		}
		
		
		// Both actions are delivered, but onReceive acts only on the update-end action.
		IntentFilter updateProgressFilter = new IntentFilter("com.seltelor.dinfo.WEATHER_UPDATE_PROGRESS_END");
		updateProgressFilter.addAction("com.seltelor.dinfo.WEATHER_PAGER_CHANGE");
		m_Context.registerReceiver(updateProgressReceiver, updateProgressFilter);
    }

	 protected void onDestroy() {
		if (updateProgressReceiver !=null) {
			m_Context.unregisterReceiver(updateProgressReceiver);
		}
		m_Prefs.unregisterOnSharedPreferenceChangeListener(this);
		 super.onDestroy();
	}    
	
	private BroadcastReceiver updateProgressReceiver = new BroadcastReceiver() { 
		public void onReceive(Context context, Intent intent) {
				// After an update finishes, the logo is matched to the current provider and the
				// fresh database contents are rendered.
				if (intent.getAction().equals("com.seltelor.dinfo.WEATHER_UPDATE_PROGRESS_END")) {
					ImageView logo = (ImageView) findViewById(R.id.weatherProviderLogo);  
					
					if (Preferences.loadWeatherProvider(m_Context) == WeatherInfo.WeatherDataProvider.OpenWeatherMap) {
						logo.setImageDrawable(WeatherTabActivity.this.getResources().getDrawable(R.drawable.weathermap));					
					} else {
						logo.setImageDrawable(WeatherTabActivity.this.getResources().getDrawable(R.drawable.weatherbug));					
					}
					loadAndRender(0);
				}				       	
		}
	};		
	
	/**
	 * An empty latitude or longitude shows the location message instead of data. Otherwise the
	 * city and tabs are refreshed, and the pager gets data only if at least one record was loaded.
	 * Otherwise the no-data message is shown.
	 */
	private void loadAndRender(int currentWeather) {
		m_ForecastData.clear();
		// load current condition
		HashMap<String, String> currentData = DatabaseWeatherOnline.readRecord("current_condition", m_Context);
		// load forecast
		m_ForecastData = DatabaseWeatherOnline.readRecords("weather", m_Context);
		// Current conditions go in at key 0 so that pager page 0 shows them, and only when the
		// record is non-empty.
		if (currentData.size()>0) m_ForecastData.put(0, currentData);
		// load request
		m_HeadData = DatabaseWeatherOnline.readRecord("request", m_Context);
		
		String lat = Preferences.loadPrefLatitude(m_Context);
		String lon = Preferences.loadPrefLongitude(m_Context);
		
		if (!lat.equals("") && !lon.equals("")) {
			
			TextView nodata = (TextView) findViewById( R.id.weatherDetailedNoDataAvailable );
			if (nodata!=null) {
				nodata.setVisibility(View.GONE);
			}			
			
			setCityName();
			setBottomTabs();
			if (m_ForecastData.size() >0) {
				// The adapter is created on the first successful load only; later loads hand it a
				// copy of the map.
				if (pagerAdapter == null) {
					pagerAdapter = new PagerViewsAdapter(m_Context,  m_ForecastData);
					if (pager!=null) {
						pager.setAdapter(pagerAdapter);		
					}
				} else {
					// clone is a shallow copy: the adapter gets its own outer map, but the per-day
					// record maps are shared with m_ForecastData.
					pagerAdapter.reloadData((HashMap<Integer, HashMap<String, String>>)m_ForecastData.clone());
				}
				
			} else {
				if (nodata!=null) {
					nodata.setText(R.string.weather_forms_no_data);
					nodata.setVisibility(View.VISIBLE);
				}
			}
		} else {
			TextView nodata = (TextView) findViewById( R.id.weatherDetailedNoDataAvailable );
			if (nodata!=null) {
				nodata.setText(R.string.location_cannot_be_determined);
				nodata.setVisibility(View.VISIBLE);
			}
		}
	
	}	
	
	/**
	 * Broadcasts the chosen page index under WEATHER_CHOICE.
	 */
	private void sendActiveWeather(int index) {
        Intent intent = new Intent();
        intent.setAction("com.seltelor.dinfo.WEATHER_CURRENT_CHOICE");
		intent.putExtra(WEATHER_CHOICE, index);
        m_Context.sendBroadcast(intent);			
	}
	

	/**
	 * Replaces containerView with a freshly inflated layout at the same child index, so sibling
	 * order in the parent is kept. Inflating with attachToRoot false applies the parent's layout
	 * params while addView does the attaching. Any exception returns false.
	 */
	private boolean setContainerViewLayout(int layout)  {
		boolean success = false;
		
		try {
			ViewGroup parent = (ViewGroup) containerView.getParent();
			int index = parent.indexOfChild(containerView);
			parent.removeView(containerView);
			containerView = getLayoutInflater().inflate(layout, parent, false);
			parent.addView(containerView, index);
			success = true;
		} catch (Exception e) {
		}
		
		return success;
	}	
	
	/**
	 * Shows "City, Region". The region is the state name when it is non-empty and differs from the
	 * city, otherwise the country. For example, city "Lyon" with state "Lyon" and country "France"
	 * gives "Lyon, France". Nothing changes when the city name is empty.
	 */
	private void setCityName() {
		String cityName = Preferences.loadPrefCityName(m_Context, 0);
		if (!cityName.equals("")) {
			
			TextView t = (TextView) findViewById( R.id.weatherCityName );
			
			String sCity = String.format("%s, %s", 
									cityName,
									!Preferences.loadPrefStateName(m_Context).equals("") && !Preferences.loadPrefStateName(m_Context).equals(cityName) ? Preferences.loadPrefStateName(m_Context) : Preferences.loadPrefCountryName(m_Context)
			);
			
			if (t!=null) {
				t.setText(sCity);
				t.setSelected(true);  
			}
		}
	}	

	/**
	 * The three typed arrays are parallel: entry x-1 of each holds the view ids for the tab that
	 * shows forecast key x. Tabs are filled only when the map has more than one entry, are blanked
	 * with the no-data icon when it is empty, and are left untouched when it has exactly one.
	 */
	private void setBottomTabs() {
		
		TypedArray days = m_Context.getResources().obtainTypedArray(R.array.bottom_day);
		TypedArray icons = m_Context.getResources().obtainTypedArray(R.array.bottom_icons);
		TypedArray temps = m_Context.getResources().obtainTypedArray(R.array.bottom_temp);
		
	    BitmapFactory.Options bfo = BitmapUtils.getBitmapOptionsForDevice(m_Context);
		
		if (m_ForecastData.size() >0) {
			if (m_ForecastData.size() >1) {
				
				// Five tabs, forecast keys 1 to 5; a missing key throws inside the try, so only
				// that tab is skipped.
				for (int x = 1; x< 6; x++) {
					Log.d(TAG, String.format("Days: %d", x));
					
					 try {
						 TextView day = (TextView) findViewById(days.getResourceId(x-1, 0));
						 if (day!=null) {
							 day.setText(WeatherInfo.formatDate(m_ForecastData.get(x).get("date"), DateUtils.LENGTH_MEDIUM, m_Context));
						 }
						 
						// A stored icon value "abc" resolves to the drawable named "abc_small";
						// getIdentifier returns 0 when there is none, and the tab then keeps its
						// previous image.
						String sicon = String.format("%s_small", m_ForecastData.get(x).get("weatherIconUrl"));
						int iconD = m_Context.getResources().getIdentifier(sicon, "drawable", m_Context.getPackageName());
						
						ImageView icon = (ImageView) findViewById(icons.getResourceId(x-1, 0)); 
						if (icon!=null && iconD!=0) {
						    Bitmap bottomImg =  BitmapFactory.decodeResource(m_Context.getResources(), iconD, bfo);
							icon.setImageBitmap(bottomImg);
						}
						 
						 TextView temp = (TextView) findViewById(temps.getResourceId(x-1, 0));
						 if (temp!=null) {
							 
							// The metric preference picks the Celsius or Fahrenheit keys for both
							// the maximum and the minimum.
							String tempMax = Preferences.loadPrefWeatherMetric(m_Context,0) ? "tempMaxC" : "tempMaxF";  
							String tempMinKey = Preferences.loadPrefWeatherMetric(m_Context,0) ? "tempMinC": "tempMinF";
							
							String tMax = m_ForecastData.get(x).get(tempMax);
							String tMin = m_ForecastData.get(x).get(tempMinKey);
							
							// The format string receives the maximum first, then the minimum.
							temp.setText(String.format(getResources().getString(R.string.weather_forms_temp_bottom), tMax, tMin));
						 }
					 } catch (Exception e) {
						 e.printStackTrace();
					 }
				}

			}
		} else {
			
			for (int x = 1; x< 6; x++) {
				 TextView day = (TextView) findViewById(days.getResourceId(x-1, 0));
				 if (day!=null) {
					 day.setText("");
					 
					Drawable iconD = m_Context.getResources().getDrawable(R.drawable.weather_no_data_small);
					ImageView icon = (ImageView) findViewById(icons.getResourceId(x-1, 0)); 
					icon.setImageDrawable(iconD);

					 TextView temp = (TextView) findViewById(temps.getResourceId(x-1, 0));
					 temp.setText("");
					 
				}
			}			
		}
		// The arrays are obtained on every call, so each is recycled before returning.
		days.recycle();
		icons.recycle();
		temps.recycle();
		 
	}	

	/**
	 * The header area shows page 0 and clears the selection, and bottom tab n shows page n+1.
	 */
	public void OnWeatherDataDetailedLayoutClick(View v) {
		bottomButtonsTap(0);
		setBottomTabSelected(-1);			
	}
		
	public void OnWeatherDetailedBotomLayout0(View v) {
		bottomButtonsTap(1);
		setBottomTabSelected(0);			
	}	

	public void OnWeatherDetailedBotomLayout1(View v) {
		bottomButtonsTap(2);
		setBottomTabSelected(1);			
	}	

	public void OnWeatherDetailedBotomLayout2(View v) {
		bottomButtonsTap(3);
		setBottomTabSelected(2);			
	}

	public void OnWeatherDetailedBotomLayout3(View v) {
		bottomButtonsTap(4);
		setBottomTabSelected(3);			
	}

	public void OnWeatherDetailedBotomLayout4(View v) {
		bottomButtonsTap(5);
		setBottomTabSelected(4);			
	}
	
	/**
	 * setCurrentItem also fires onPageSelected when the page actually changes, which selects the
	 * same tab again.
	 */
	public void bottomButtonsTap(int index) {
		if (pager!=null) {
			pager.setCurrentItem(index);		
		}		
		if (index > 0) {
			setBottomTabSelected(index-1);					
		}		
	}
	
	/**
	 * @param index selected tab
	 */
	private void setBottomTabSelected(int index) {
		
		// -1 means no tab is selected, so the tab list is scrolled back to its top.
		if (index == -1) {
			View scroller = findViewById(R.id.weatherDetailedBottomList);
			if (scroller!=null) {
				scroller.scrollTo(0, 0);
			}
		}
		
		for (int x = 0; x < mBottomTabs.length(); x++) {
			// Tab layout 0 is the fallback id when an entry has no resource id.
			int viewId = mBottomTabs.getResourceId(x, R.id.weatherDetailedBottomLayout0);
			View v = findViewById(viewId);
			if (x == index) {
				v.setSelected(true);	
				
				scrollIfNecessary(v);
				
			} else {
				v.setSelected(false);	
			}
		}
	}

	private void scrollIfNecessary(View v) {
		
		View scroller = findViewById(R.id.weatherDetailedBottomList);
		ViewParent parent = v.getParent();
				
		if (scroller!=null) {
			int bottom = scroller.getHeight();
			
			Rect visibleRect = new Rect();
			Point offset = new Point(); 

			// The tab's edges are in its parent's coordinates and are compared with the visible
			// window from scrollY to scrollY plus the list height.
			int cb = v.getBottom();		
			int ct = v.getTop();
			
			parent.getChildVisibleRect(v, visibleRect, offset);   
			
			// The tab is scrolled just into view. With a tab bottom of 300, a list height of 250
			// and no scroll yet, it scrolls down by 50. A tab above the scroll position gives a
			// negative delta and scrolls up.
			int top = scroller.getScrollY();
			if (cb > top + bottom) {
				scroller.scrollBy(0, cb-bottom-top); 
			} else {
				
				
				// Only a tab that starts above the current scroll position causes an upward
				// scroll.
				if (ct < top) {
					scroller.scrollBy(0, ct-top); 
				}						
			 }
		}
			
	}

	/**
	 * Builds a page link for the current provider: OpenWeatherMap uses the stored city id, and any
	 * other provider uses the locale-formatted latitude and longitude plus the city name. The link
	 * opens in a viewer via ACTION_VIEW, and nothing happens when the needed values are empty.
	 */
	public void OnWeatherCityClick(View v) {
		String url = "";
		
		if (Preferences.loadWeatherProvider(m_Context) == WeatherInfo.WeatherDataProvider.OpenWeatherMap) {
			String id = Preferences.loadWeatherCityId(m_Context);
			if (!id.equals("")) {
				url = String.format(WeatherInfo.OPEN_WEATHER_MAP_URL, id);
			}
		} else {
			String lat = Preferences.loadPrefLatitude(m_Context);
			String lon = Preferences.loadPrefLongitude(m_Context);
			String city = Preferences.loadPrefCityName(m_Context,0);
			if (!lon.equals("") && !lat.equals("")) {
				url = String.format(WeatherInfo.WORLD_WEATHER_ONLINE_URL, Localization.formatDoubleString(lat), Localization.formatDoubleString(lon), city);
			}
		}
		if (!url.equals("")) {
			Uri uri = Uri.parse(url);
			Intent it = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(it);
		}
	}	
	
    private ViewPager.OnPageChangeListener listener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageScrollStateChanged(int state) {
      
        }

        
        @Override
        public void onPageScrolled(int pos, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int pos) { 
 			TextView day = (TextView) findViewById(R.id.weatherConditionsFor);       	
           	if (pos == 0) {
 				setBottomTabSelected(-1);	
           		day.setText(m_Context.getResources().getString(R.string.current_conditions));
           	} else {
           		if (! m_ForecastData.isEmpty()) {
           			day.setText(WeatherInfo.formatDate(m_ForecastData.get(pos).get("date"), DateUtils.LENGTH_LONG, m_Context));
           		}
 				setBottomTabSelected(pos-1);					
           	}
        }           	
    };
    
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		
		// A new city triggers a forced update when an update timeout is set. With no timeout, all
		// three tables are emptied and re-rendered, which leaves the no-data state showing.
		if (key.equals(m_Context.getResources().getString(R.string.settings_weather_cityname_pref))) {
			int timer = Preferences.loadPrefWeatherTimeOut(m_Context, 0);
			if (timer > 0) {
	        	WeatherInfo weatherInfo = new WeatherInfo(m_Context);
	        	weatherInfo.update(true);
			} else {	
				DatabaseWeatherOnline.emptyTable(m_Context, "current_condition");		
				DatabaseWeatherOnline.emptyTable(m_Context, "weather");	
				DatabaseWeatherOnline.emptyTable(m_Context, "request");			
				loadAndRender(0);
			}
		}
		
		// Only a positive timeout starts an update; setting it to zero does nothing here.
		if (key.equals(Preferences.WEATHER_UPDATE_TIMEOUT) ) {
			if (Preferences.loadPrefWeatherTimeOut(m_Context, 0) > 0) {
	        	WeatherInfo weatherInfo = new WeatherInfo(m_Context);
	        	weatherInfo.update(true);
			}
		}	
		
		// A unit change only re-renders, because the stored records hold both Celsius and
		// Fahrenheit values.
		if (key.equals(m_Context.getResources().getString(R.string.settings_weather_metric_pref))) {
			loadAndRender(0);
		}		
		
	}    
}
