/*
 * Feeds a ViewPager with weather pages built from a map of per-page string maps. Page 0 shows
 * current conditions from entry 0, and every later page shows the forecast entry stored under the
 * same key. Each page is inflated fresh in instantiateItem, and since getItemPosition returns
 * POSITION_NONE, every page is rebuilt after reloadData swaps the map. setMoonData runs from the
 * constructor, loads the moon resources and finds today's phase drawable. The current page draws
 * its weather icon over that moon when the icon name is in the moon-code array, while forecast
 * pages work out sunrise, sunset and moon phase from the stored location and the entry's date.
 */
package com.seltelor.dinfo;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

import uk.me.jstott.coordconv.LatitudeLongitude;
import uk.me.jstott.sun.Sun;
import uk.me.jstott.sun.Time;

public class PagerViewsAdapter extends PagerAdapter {

	
	/**
	 * Full-size moon phase drawables indexed by phase; read only inside setMoonData and recycled
	 * there.
	 */
	private TypedArray mMoonIcons;
	private TypedArray mMoonIconsSmall;
	private String[] mMoonTexts;
	/**
	 * Weather icon names that get today's moon drawn behind them in makeCompositeImage.
	 */
	private String[] mWeatherMoonIcons;
    private int mYear, mMonth;
	private Context context;
	/**
	 * Keyed by page position: key 0 holds current conditions and keys from 1 up hold forecast
	 * days; each inner map maps field names such as temp_C or weatherIconUrl to display strings.
	 */
	HashMap<Integer, HashMap<String, String>> m_ForecastData = new HashMap<Integer, HashMap<String, String>>();
	private static final String TAG = "PagerViewsAdapter";
	private MoonCalculation mMoonCalculation = new MoonCalculation();
    /**
     * Drawable id of today's moon phase, set by setMoonData and used as the base image in
     * makeCompositeImage.
     */
    int mMoonPhaseNow = 0;
    Paint mPaint = new Paint();

	public PagerViewsAdapter(Context context, HashMap<Integer, HashMap<String, String>> data) {
		this.context = context;
		m_ForecastData = data;
        setMoonData();
	}

    /**
     * Calendar.MONTH is zero-based, so one is added before MoonCalculation.moonPhase, whose result
     * indexes moon_phases_image with moon_phase_0 as the fallback. That typed array is recycled
     * straight after, so mMoonIcons must not be read again unless this method runs again;
     * mMoonIconsSmall stays open because forecast pages read it.
     */
    public void setMoonData() {
        mWeatherMoonIcons = context.getResources().getStringArray(R.array.owm_moon_codes);

        mMoonIcons = context.getResources().obtainTypedArray(R.array.moon_phases_image);
        mMoonIconsSmall = context.getResources().obtainTypedArray(R.array.moon_phases_icons);
        mMoonTexts = context.getResources().getStringArray(R.array.moon_phases_string);

        Calendar calendar = Calendar.getInstance();

        mYear = calendar.get(Calendar.YEAR);
        mMonth = calendar.get(Calendar.MONTH) + 1;
        int today = calendar.get(Calendar.DATE);

        int index = MoonCalculation.moonPhase(mYear, mMonth, today);
        mMoonPhaseNow = mMoonIcons.getResourceId(index,R.drawable.moon_phase_0);
        mMoonIcons.recycle();
    }

    /**
     * Adopts data as the page source and notifies the pager, which then asks getItemPosition about
     * each live page.
     */
    public void reloadData(HashMap<Integer, HashMap<String, String>> data ) {
		m_ForecastData.clear();
		m_ForecastData = data;
		notifyDataSetChanged();
	}
	
    /**
     * Reporting every page as gone makes the ViewPager destroy and re-instantiate all pages on
     * notifyDataSetChanged, so fresh data always reaches views that already exist.
     */
    @Override
    public int getItemPosition( final Object object ) {
        return POSITION_NONE;
    }
    
	@Override
	public void destroyItem(View collection, int pos, Object view) {
		ViewPager coll = (ViewPager) collection;
		coll.removeView((View) view);
	}

	@Override
	public void finishUpdate(View collection) {
	}

	@Override
	public int getCount() {
		// One page per map entry, so keys must run from 0 to size minus 1 for every position to
		// find its data.
		return m_ForecastData.size();
	}

	@Override
	public Object instantiateItem(View collection, int pos) {
		
		ViewPager coll = (ViewPager) collection;
		
		View v;
		// Position 0 always builds current conditions; any other position builds the forecast day
		// stored at that key.
		if(pos == 0)
			v = setCurrentWeatherData();
		else
			v = setDetailedWeatherData(pos);
		
		coll.addView(v, 0);
		
		return v;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// Pages serve as their own key objects, matching what instantiateItem returns.
		return view == ((View) object);
	}

	@Override
	public void restoreState(Parcelable state, ClassLoader loader) {
	}

	@Override
	public Parcelable saveState() {
		// Nothing is saved; pages are rebuilt from m_ForecastData.
		return null;
	}

	@Override
	public void startUpdate(View container) {
	}
	
	/**
	 * Fills the current-conditions layout from entry 0. If that entry is missing or empty, the
	 * inflated layout comes back unfilled. Any exception while filling is only logged, so a partly
	 * filled view is still shown.
	 */
	private View setCurrentWeatherData(){
		
		LayoutInflater li =  (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = li.inflate(R.layout.weather_tab_activity_current, null);			
		if (m_ForecastData.size() > 0 && m_ForecastData.get(0) != null) {
			int size = m_ForecastData.get(0).size();
			try {
				if (size > 0) {
					String sicon = m_ForecastData.get(0).get("weatherIconUrl");
                    Bitmap bIcon = makeCompositeImage(sicon);
                    ((ImageView) v.findViewById(R.id.weatherCurrentIcon)).setImageBitmap(bIcon);

					String ftemp = "temp_F";
					// The metric preference, read with default 0, switches the lookup key from
					// temp_F to temp_C; the same check picks the km/h wind key below.
					if (Preferences.loadPrefWeatherMetric(context, 0))
						ftemp = "temp_C";
					
					TextView temp = ((TextView) v.findViewById(R.id.weatherCurrentTemp));
					temp.setText(String.format(v.getResources().getString(R.string.weather_forms_temp), m_ForecastData.get(0).get(ftemp)));
					
					TextView desc = ((TextView) v.findViewById(R.id.weatherCurrentDescription));
					desc.setText(m_ForecastData.get(0).get("weatherDesc")); 
					
					String windMetrics = "windspeedMiles";
					String windUnit = "Mph";
					if (Preferences.loadPrefWeatherMetric(context, 0)){
						windMetrics = "windspeedKmph";
						windUnit = "Kph";
					}
					
					TextView wind = ((TextView) v.findViewById(R.id.weatherCurrentWind));
					wind.setText(String.format(context.getResources().getString(R.string.weather_forms_wind), m_ForecastData.get(0).get(windMetrics), windUnit, m_ForecastData.get(0).get("winddir16Point")));   
					
					TextView humid = ((TextView) v.findViewById(R.id.weatherCurrentHumidity));
					humid.setText(String.format(context.getResources().getString(R.string.weather_forms_humid), m_ForecastData.get(0).get("humidity")));
					
					TextView pressure = ((TextView) v.findViewById(R.id.weatherCurrentPressure));
					pressure.setText(String.format(context.getResources().getString(R.string.weather_forms_pressure), m_ForecastData.get(0).get("pressure"), "mb")); 
					
					TextView cloudcover = ((TextView) v.findViewById(R.id.weatherCurrentCloudCover));
					cloudcover.setText(String.format(context.getResources().getString(R.string.weather_forms_cloudcover), m_ForecastData.get(0).get("cloudcover")));
				
					
					/** Precipitation and visibility are hidden for OpenWeatherMap data */
					TextView precipitation = ((TextView) v.findViewById(R.id.weatherCurrentPrecipitation));
					TextView visibility = ((TextView) v.findViewById(R.id.weatherCurrentVisibility));
					if(Preferences.loadWeatherProvider(context) != WeatherInfo.WeatherDataProvider.OpenWeatherMap){
						precipitation.setText(String.format(context.getResources().getString(R.string.weather_forms_precipitation), m_ForecastData.get(0).get("precipMM"), "mm"));
						String visUnit = "Km";
						String visValue = m_ForecastData.get(0).get("visibility");
						// Visibility is stored in kilometres. Non-metric users get miles by
						// dividing by 1.6, so 10 becomes 6.25 and shows as 6.25 Mi; an unparsable
						// value stays as the raw string.
						if(!Preferences.loadPrefWeatherMetric(context, 0)){
							visUnit = "Mi";
							try {
								double visD = Localization.parseDouble(visValue) / 1.6;
								visValue = String.format("%.2f", visD);
							} catch (NumberFormatException e) {
								e.printStackTrace();
							}
						}
						visibility.setText(String.format(context.getResources().getString(R.string.weather_forms_visibility), visValue, visUnit));
					}
					else{
						precipitation.setVisibility(View.GONE);
						visibility.setVisibility(View.GONE);
						TextView precipitationLabel = ((TextView) v.findViewById(R.id.weatherCurrentPrecipitationLabel));
						TextView visibilityLabel = ((TextView) v.findViewById(R.id.weatherCurrentVisibilityLabel));
						// Labels and dividers are null-checked, so layouts without them still
						// work.
						if(precipitationLabel!=null)
							precipitationLabel.setVisibility(View.GONE);
						if(visibilityLabel!=null)
							visibilityLabel.setVisibility(View.GONE);
						
						View precipitationDivider = v.findViewById(R.id.weatherCurrentPrecipitationDivider);
						View visibilityDivider = v.findViewById(R.id.weatherCurrentVisibilityDivider);
						if (precipitationDivider!=null)
							precipitationDivider.setVisibility(View.GONE);
						if(visibilityDivider!=null)
							visibilityDivider.setVisibility(View.GONE);
					}
				}
			}catch (Exception e) {
				e.printStackTrace();
			}

		}
		return v;
	}

    /**
     * Resolves the icon name to a drawable id in this package. At night it tries the name with
     * _night appended and keeps the day id when that lookup returns 0. sicon keeps the suffix, so
     * the moon check below compares the suffixed name.
     */
    private Bitmap makeCompositeImage(String sicon){
        int iconId = context.getResources().getIdentifier(sicon, "drawable", context.getPackageName());
        if(!DateConversions.isDayTime(context)){
            sicon = sicon+"_night";
            int iconNightId = context.getResources().getIdentifier(sicon, "drawable", context.getPackageName());
            if(iconNightId != 0)
                iconId = iconNightId;
        }

        BitmapFactory.Options bfo = BitmapUtils.getBitmapOptionsForDevice(context);
        Bitmap ret = BitmapFactory.decodeResource(context.getResources(), iconId, bfo);

        // For a moon code, today's moon becomes the base and the weather icon is drawn over it
        // from the top-left corner. The moon is copied into a mutable ARGB_8888 bitmap because a
        // Canvas needs a mutable target, and the decoded source is recycled. If anything fails,
        // the plain weather icon is returned.
        if(showMoon(sicon)){
            try{
                Bitmap moonRes = BitmapFactory.decodeResource(context.getResources(), mMoonPhaseNow, bfo);
                Bitmap moon = moonRes.copy(Bitmap.Config.ARGB_8888, true);
                moonRes.recycle();
                Canvas canvas = new Canvas(moon);
                canvas.drawBitmap(ret, 0, 0, mPaint);
                ret = moon;
            }catch(Exception e){
                e.printStackTrace();
            }
        }
        return ret;
    }

    /**
     * Linear exact-match search of the moon-code array, stopping at the first hit; an unmatched
     * name gives false.
     */
    boolean showMoon(String sicon){
        boolean ret = false;
        for(int x=0;x<mWeatherMoonIcons.length;++x){
            if(mWeatherMoonIcons[x].equals(sicon)){
                ret = true;
                break;
            }
        }
        return ret;
    }

	/**
	 * Fills one forecast page from the entry at index; when index is not below the map size, the
	 * layout is returned blank. The icon, temperature, wind and precipitation are set outside any
	 * try block. Sun and moon values come after inside one, so a failure there only leaves those
	 * fields empty.
	 */
	private View setDetailedWeatherData(int index){
		LayoutInflater li =  (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		View v = li.inflate(R.layout.weather_tab_activity_detail, null);
		
		if (m_ForecastData.size() > index) {
			
			String sdicon = m_ForecastData.get(index).get("weatherIconUrl");
			int iconD = context.getResources().getIdentifier(sdicon, "drawable", context.getPackageName());
			ImageView iconDay = (ImageView) v.findViewById(R.id.weatherDetailedDayIcon);
			
			BitmapFactory.Options bfo = BitmapUtils.getBitmapOptionsForDevice(context);
			final Bitmap bitmapDay = BitmapFactory.decodeResource(context.getResources(), iconD, bfo);
			iconDay.setImageBitmap(bitmapDay);
			
			String tempMax;
			String tempMin;
			
			if(Preferences.loadPrefWeatherMetric(context, 0))
				tempMax = "tempMaxC";
			else
				tempMax = "tempMaxF";

			if(Preferences.loadPrefWeatherMetric(context, 0))
				tempMin = "tempMinC"; 
			else
				tempMin = "tempMinF";
			
			TextView tempForecast = ((TextView) v.findViewById(R.id.weatherDetailedTemp));
			tempForecast.setText(String.format(context.getResources().getString(R.string.weather_forms_temp_forecast), 
					m_ForecastData.get(index).get(tempMax), m_ForecastData.get(index).get(tempMin)));
						
			TextView descDay = ((TextView) v.findViewById(R.id.weatherDetailedDayDesc));
			descDay.setText(m_ForecastData.get(index).get("weatherDesc"));
			
			String windMetrics = "windspeedMiles";
			String windUnit = "Mph";
			
			if (Preferences.loadPrefWeatherMetric(context, 0)){
				windMetrics = "windspeedKmph";
				windUnit = "Kph";
			}
			
			TextView wind = ((TextView) v.findViewById(R.id.weatherDetailedWind));
			wind.setText(String.format(context.getResources().getString(R.string.weather_forms_wind), m_ForecastData.get(index).get(windMetrics), windUnit, m_ForecastData.get(index).get("winddir16Point")));
				
			TextView precipitation = ((TextView) v.findViewById(R.id.weatherDetailedPrecipitation));
			precipitation.setText(String.format(context.getResources().getString(R.string.weather_forms_precipitation), m_ForecastData.get(index).get("precipMM"), "mm"));
			
			
			// sunrize and sunset
			TimeZone timeZone = TimeZone.getDefault();
			// Latitude and longitude are stored preference strings parsed through Localization,
			// and they feed the sunrise and sunset calculation.
			double latitude = Localization.parseDouble(Preferences.loadPrefLatitude(context));
			double longitude = Localization.parseDouble(Preferences.loadPrefLongitude(context));

			Calendar cal = Calendar.getInstance();
			// Dashes in the entry date are swapped for slashes, a form that the deprecated
			// Date(String) parser accepts.
			cal.setTime(new Date(m_ForecastData.get(index).get("date").replace("-", "/")));
			// Daylight saving for the default zone on that date is passed to Sun so the times
			// shift by the right offset.
			boolean dts = timeZone.inDaylightTime(cal.getTime());
			LatitudeLongitude ll = new LatitudeLongitude(latitude, longitude);
			
			try {
				Time sunriseTime = Sun.sunriseTime(cal, ll, timeZone, dts);
				TextView sunrise = ((TextView) v.findViewById(R.id.weatherDetailedSunRize));
				sunrise.setText(String.format(context.getResources().getString(R.string.weather_forms_sunrise), sunriseTime.toString()));
				
				Time sunsetTime = Sun.sunsetTime(cal, ll, timeZone, dts);
				TextView sunset = ((TextView) v.findViewById(R.id.weatherDetailedSunSet));
				sunset.setText(String.format(context.getResources().getString(R.string.weather_forms_sunset), sunsetTime.toString()));

				// moon calculation

				int moonIndex = MoonCalculation.moonPhase(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DATE));

				TextView moonPhaseText = ((TextView) v.findViewById(R.id.weatherDetailedMoonPhaseText));
				ImageView moonPhaseImage = ((ImageView) v.findViewById(R.id.weatherDetailedMoonPhaseImage));

				moonPhaseText.setText(mMoonTexts[moonIndex]);

				Bitmap moon = BitmapFactory.decodeResource(context.getResources(), mMoonIconsSmall.getResourceId(moonIndex, R.drawable.moon_0), bfo);
				moonPhaseImage.setImageBitmap(moon);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		return v;
	
	}
}
