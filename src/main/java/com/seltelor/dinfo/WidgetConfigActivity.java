/*
 * Lets the user pick a background color and transparency for a placed widget of this app, with a
 * live preview of that widget shown over the wallpaper. onCreate reads the widget id and its
 * stored color and alpha, hosts a preview through its own AppWidgetHost, sizes the holder from the
 * provider's initial layout, and fills a RemoteViews with clock or weather content. The color grid
 * and alpha seek bar change m_Color and m_Alpha, and then updateValue repaints the preview through
 * setBackground. The create button saves both values under the widget id, redraws the real widget,
 * starts UpdateInfoService and returns the id. The keyguard may be disabled in onCreate and is
 * re-enabled in onStop, and the preview id is released in onDestroy.
 */
package com.seltelor.dinfo;

import android.app.Activity;
import android.app.KeyguardManager;
import android.app.WallpaperInfo;
import android.app.WallpaperManager;
import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetHostView;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.RemoteViews;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class WidgetConfigActivity extends Activity {

    /**
     * Intent extra key. Only its presence is checked, never its value, and it switches the button
     * label to the update text.
     */
    public static final String WIDGET_UPDATE = "widget_update";

	Context m_Context;
	Button mWidgetSetupCreate;

	View m_WidgetContainer;
	SeekBar m_SeekBarAlpha;
	/**
	 * Passed as-is to setAlpha, to the bitmap drawable and to the seek bar progress. onCreate
	 * replaces 128 with the resource default and then, if extras exist, with the stored value.
	 */
	int m_Alpha = 128;
	/**
	 * ARGB int used as the color filter, or as the GradientDrawable fill on older platforms.
	 */
	int m_Color ;
	String m_Value;
    /**
     * Six RGB hex digits with no alpha byte. onCreate overwrites the initial value from m_Color.
     */
    String m_ChosenColor = "80000000";
    /**
     * Id of the placed widget being configured. 0 equals INVALID_APPWIDGET_ID and means nothing is
     * saved, so only a preview is shown.
     */
    int m_AppWidgetId = 0;

	GridView m_ColorGrid;
	ColorAdapter m_ColorAdapter;
    AppWidgetManager mWidgetManager;
    /**
     * Set only when the intent has extras. When m_AppWidgetId is nonzero, this is also the preview
     * provider.
     */
    AppWidgetProviderInfo m_Info = null;
	
	BatteryInfo batteryInfo;
	CalendarInfo calendarInfo;
	WeatherInfo weatherInfo;
	NewsInfo newsInfo;

    AppWidgetHost appWidgetHost;
    AppWidgetHostView hostView;
    RemoteViews views;
    /**
     * Provider whose layout the preview shows. Its initialLayout drives holder sizing, layout
     * choice and page setup, and its minWidth and minHeight size the fallback bitmap.
     */
    AppWidgetProviderInfo newAppWidgetProviderInfo;
    /**
     * Preview id allocated from appWidgetHost, separate from m_AppWidgetId, and given back in
     * onDestroy.
     */
    int appWidgetId;

    /**
     * Created in every onCreate, but disabled only when restricted input mode was on at that
     * moment. onStop calls reenableKeyguard in either case.
     */
    KeyguardManager.KeyguardLock mKgl;

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.widget_config_activity);

        KeyguardManager kgm = (KeyguardManager)getSystemService(Context.KEYGUARD_SERVICE);
        boolean isKeyguardUp = kgm.inKeyguardRestrictedInputMode();
        mKgl = kgm.newKeyguardLock("com.seltelor.difno.WidgetConfigActivity");

        if(isKeyguardUp)
            mKgl.disableKeyguard();

        m_Context = this;
        // Resource defaults for color and alpha, kept only when the intent carries no extras.
        m_Color = getResources().getColor(R.color.widget_default_bkg_color);
        m_Alpha = getResources().getInteger(R.integer.widget_default_bkg_alpha);
        batteryInfo = new BatteryInfo(m_Context, true);
        calendarInfo = new CalendarInfo(m_Context);
        newsInfo = new NewsInfo(m_Context);
        weatherInfo = new WeatherInfo(m_Context);
        
        // Find the save button, in case we need it later
        mWidgetSetupCreate = (Button)findViewById(R.id.widget_setup_create);

        // Find the widget id from the intent. 
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();

        if (extras != null) {
            // A missing id yields INVALID_APPWIDGET_ID, which is 0, so the preview-only branch
            // below and the save checks treat it as having no target.
            m_AppWidgetId = extras.getInt(
                    AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
            mWidgetManager = AppWidgetManager.getInstance(m_Context);
            m_Info = mWidgetManager.getAppWidgetInfo(m_AppWidgetId);

            // Stored per widget id, so each placed widget keeps its own background.
            m_Color = Preferences.loadWidgetBackgroundColor(m_Context, m_AppWidgetId);
            m_Alpha = Preferences.loadWidgetBackgroundAlpha(m_Context, m_AppWidgetId);
            if (extras.containsKey(WIDGET_UPDATE)) {
                mWidgetSetupCreate.setText(R.string.widget_setup_update);
            }
        }
        // intToHexStr drops the alpha byte of an eight-digit value, so m_ChosenColor holds only
        // RGB; transparency is carried separately in m_Alpha.
        m_ChosenColor = intToHexStr(m_Color);

        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);

        // Only logs the ids and labels of the placed widgets of this app. No field is changed.
        selectWidgetToConfig(appWidgetManager);
        
        // This is the important part - creating an AppWidgetHost with a fixed id
        appWidgetHost = new AppWidgetHost(this, 12);
        newAppWidgetProviderInfo = new AppWidgetProviderInfo();
        // A fresh id for the preview that belongs to this activity's host, not the configured
        // widget's id.
        appWidgetId = appWidgetHost.allocateAppWidgetId();
        List<AppWidgetProviderInfo> appWidgetInfos = appWidgetManager.getInstalledProviders();
        // Without a widget id, preview the first matching provider of this package.
        if(m_AppWidgetId == 0){
	        // Matches on package and provider class name and stops at the first hit. If nothing
	        // matches, the blank AppWidgetProviderInfo from above remains, with initialLayout 0,
	        // which matches none of the sizing branches or switch cases below.
	        for(int j=0; j<appWidgetInfos.size(); j++){
	        	if( appWidgetInfos.get(j).provider.getPackageName().equals("com.seltelor.dinfo") &&
	        		(appWidgetInfos.get(j).provider.getClassName().equals("com.seltelor.dinfo.DInfoWidgetProviderLarge") ||
	        		appWidgetInfos.get(j).provider.getClassName().equals("com.seltelor.dinfo.DInfoWidgetProvider"))){
        			newAppWidgetProviderInfo = appWidgetInfos.get(j);
	        		break;
	        	}
	        }
        } else {
        	// With a target id, the preview copies the configured widget's own provider.
        	newAppWidgetProviderInfo = m_Info;
        }
        // Create the hostView
        hostView = appWidgetHost.createView(this, appWidgetId, newAppWidgetProviderInfo);
        // Add the AppWidget to our personal AppWidgetHost
        hostView.setAppWidget(appWidgetId, newAppWidgetProviderInfo);

		LinearLayout ll = (LinearLayout) findViewById(R.id.widgetHolder);
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) ll.getLayoutParams();

        // We can update the configurations layout params here based on stored layout
        if(newAppWidgetProviderInfo.initialLayout == R.layout.dinfo_widget_320_empty){
	        lp.height = (int) getResources().getDimension(R.dimen.config_widget_one_row_height);
	        lp.width = (int) getResources().getDimension(R.dimen.config_widget_one_row_width);
        }else  if(newAppWidgetProviderInfo.initialLayout == R.layout.dinfo_widget_320_empty_large){
	        lp.height = (int) getResources().getDimension(R.dimen.config_widget_two_row_height);
	        lp.width = (int) getResources().getDimension(R.dimen.config_widget_two_row_width);
        }else  if(newAppWidgetProviderInfo.initialLayout == R.layout.dinfowidget_weather_1x4_empty){
	        lp.height = (int) getResources().getDimension(R.dimen.config_widget_one_row_height);
	        lp.width = (int) getResources().getDimension(R.dimen.config_widget_one_row_width);
        }else  if(newAppWidgetProviderInfo.initialLayout == R.layout.dinfowidget_weather_1x1_empty){
	        lp.height = (int) getResources().getDimension(R.dimen.config_widget_one_cell_height);
	        lp.width = (int) getResources().getDimension(R.dimen.config_widget_one_cell_width);
        }else  if(newAppWidgetProviderInfo.initialLayout == R.layout.dinfo_widget_320_empty_lock){
	        lp.height = (int) getResources().getDimension(R.dimen.config_widget_two_row_height);
	        lp.width = (int) getResources().getDimension(R.dimen.config_widget_two_row_width);
        }

		// A layout that matches none of the branches keeps the holder's params from the XML
		// unchanged.
		ll.setLayoutParams(lp);

        // Maps the empty initial layout to the filled layout that is actually drawn.
        views = loadRemoteViews(newAppWidgetProviderInfo.initialLayout);

        // Clock-family layouts open on the CLOCK page. Weather layouts get only the background and
        // weather data. Any other layout gets no content calls.
        switch (newAppWidgetProviderInfo.initialLayout) {
            case R.layout.dinfo_widget_320_empty:
            case R.layout.dinfo_widget_320_empty_large:
            case R.layout.dinfo_widget_320_empty_lock:
                updateDisplay(newAppWidgetProviderInfo.initialLayout, UpdateInfoService.Functionalities.CLOCK, views, false);
                break;
            case R.layout.dinfowidget_weather_1x1_empty:
            case R.layout.dinfowidget_weather_1x4_empty:
                updateWeatherWidgetDisplay(views);
                break;
        }

            // This views object is kept in the field and reused by updateValue, so later color
            // changes reapply only the background and push it again.
            hostView.updateAppWidget(views);
            // lp is passed again so the host view takes the size chosen above.
            ll.addView(hostView, lp);

        // Get the system wallpaper and apply it 
        WallpaperManager wallpaperManager = WallpaperManager.getInstance(this);
        WallpaperInfo wpInfo = wallpaperManager.getWallpaperInfo();
        // getWallpaperInfo returns null for a static image wallpaper, so the notice appears only
        // for a live one.
        if (wpInfo != null) {
        	// Show a notice that a live wallpaper is in use
            TextView tv = (TextView) findViewById(R.id.live_wallpaper_detected);
            if (tv != null)
            	tv.setVisibility(TextView.VISIBLE);
        }
        
        // Used as the page background so the preview is seen against the home screen image.
        Drawable wallpaperDrawable = wallpaperManager.getDrawable();
        LinearLayout layout = (LinearLayout) findViewById(R.id.activity_layout);
        layout.setBackgroundDrawable(wallpaperDrawable);
        // The pickers come last because their listeners call updateValue, which needs views and
        // hostView to exist already.
        setPickers();
        setColorGrid();
	}
	
	// Log the widgets of this app that are currently placed
	private void selectWidgetToConfig(AppWidgetManager appWidgetManager) {
        // The ids come grouped by provider class, in the order built by getWidgetIds.
        ArrayList<Integer> widgetIds = getWidgetIds( appWidgetManager );
        Log.d("SSS", widgetIds.toString());
        for(int x=0; x<widgetIds.size(); x++) {
        	Log.d("SSS", appWidgetManager.getAppWidgetInfo( widgetIds.get(x)).label );
        }
        
	}
	
    /**
     * Get the widget id's that can be configured
     */
    
    private ArrayList<Integer> getWidgetIds( AppWidgetManager manager ) {
		// Queries five provider classes. Ids are appended in this order: large, small, lock,
		// weather, weather mid. Empty arrays add nothing, so with no placed widgets the list is
		// empty.
		int[] largeIds = manager.getAppWidgetIds(new ComponentName(m_Context, DInfoWidgetProviderLarge.class));
		int[] smallIds = manager.getAppWidgetIds(new ComponentName(m_Context, DInfoWidgetProvider.class));
        int[] lockIds = manager.getAppWidgetIds(new ComponentName(m_Context, DInfoWidgetProviderLock.class));
        int[] weatherSmallIds = manager.getAppWidgetIds(new ComponentName(m_Context, DInfoWidgetProviderWeather.class));
        int[] weatherLargeIds = manager.getAppWidgetIds(new ComponentName(m_Context, DInfoWidgetProviderWeatherMid.class));
		
		ArrayList<Integer> ret = new ArrayList<Integer>();
		
		int x;
		for(x=0;x<largeIds.length;x++) {
			ret.add(largeIds[x]);
		}
		for(x=0;x<smallIds.length;x++) {
			ret.add(smallIds[x]);
		}
        for(x=0;x<lockIds.length;x++) {
            ret.add(lockIds[x]);
        }
        for(x=0;x<weatherSmallIds.length;x++) {
            ret.add(weatherSmallIds[x]);
        }
        for(x=0;x<weatherLargeIds.length;x++) {
            ret.add(weatherLargeIds[x]);
        }

		return ret;
    }
	
	/**
	 * Turns an empty initial layout into the filled layout to render. Each known empty layout maps
	 * to its counterpart, and any other value, including the large empty layout and 0, gives
	 * dinfo_widget_320_large.
	 */
	private RemoteViews loadRemoteViews(int initialLayout) {
		// Find the layout used on this device
		DisplayMetrics dm = m_Context.getResources().getDisplayMetrics();
    	RemoteViews v;

		// Both branches of the xdpi/ydpi test make the same choices, so the result depends only on
		// initialLayout.
		if(dm.xdpi > dm.ydpi) {
			if(initialLayout == R.layout.dinfo_widget_320_empty)
				v = new RemoteViews(m_Context.getPackageName(), R.layout.dinfo_widget_320);
			else if(initialLayout == R.layout.dinfo_widget_320_empty_lock)
                v = new RemoteViews(m_Context.getPackageName(), R.layout.dinfo_widget_320_lock);
            else if(initialLayout == R.layout.dinfowidget_weather_1x1_empty)
                v = new RemoteViews(m_Context.getPackageName(), R.layout.dinfo_widget_weather_1x1);
            else if(initialLayout == R.layout.dinfowidget_weather_1x4_empty)
                v = new RemoteViews(m_Context.getPackageName(), R.layout.dinfo_widget_weather_1x4);
			else
				v = new RemoteViews(m_Context.getPackageName(), R.layout.dinfo_widget_320_large);
		} else {
			if(initialLayout == R.layout.dinfo_widget_320_empty)
				v = new RemoteViews(m_Context.getPackageName(), R.layout.dinfo_widget_320);
			else if(initialLayout == R.layout.dinfo_widget_320_empty_lock)
                v = new RemoteViews(m_Context.getPackageName(), R.layout.dinfo_widget_320_lock);
            else if(initialLayout == R.layout.dinfowidget_weather_1x1_empty)
                v = new RemoteViews(m_Context.getPackageName(), R.layout.dinfo_widget_weather_1x1);
            else if(initialLayout == R.layout.dinfowidget_weather_1x4_empty)
                v = new RemoteViews(m_Context.getPackageName(), R.layout.dinfo_widget_weather_1x4);
			else
				v = new RemoteViews(m_Context.getPackageName(), R.layout.dinfo_widget_320_large);
		}
		
		return v;
	}

    /**
     * Weather layouts get the background and weather data only, without the page switching that
     * updateDisplay does.
     */
    private void updateWeatherWidgetDisplay(RemoteViews views) {
        setBackground(views);
        weatherInfo.updateWeatherWidgets(views);
    }
	
    /**
     * Draws one page, item, into views. First the background is set, then the tab highlights where
     * the layout has them, then the visibility of the display blocks, and finally every info class
     * is called with the same item.
     */
    private void updateDisplay(int initialLayout, int item, RemoteViews views, boolean remove) {
        setBackground(views);
        // The one-row and lock layouts skip the tab highlights. All other layouts, the large one
        // included, mark the holder of item as pressed and the other four as normal.
        if (initialLayout != R.layout.dinfo_widget_320_empty &&
    			initialLayout != R.layout.dinfo_widget_320_empty_lock) {
    		views.setInt(R.id.batteryHolder, "setBackgroundResource", (item == UpdateInfoService.Functionalities.BATTERY)?
                    R.drawable.icon_background_pressed : R.drawable.icon_background);
    		views.setInt(R.id.calendarHolder, "setBackgroundResource", (item == UpdateInfoService.Functionalities.CALENDAR)?
                    R.drawable.icon_background_pressed : R.drawable.icon_background);

            views.setInt(R.id.weatherHolder, "setBackgroundResource", (item == UpdateInfoService.Functionalities.WEATHER)?
                    R.drawable.icon_background_pressed : R.drawable.icon_background);
    		views.setInt(R.id.clockHolder, "setBackgroundResource", (item == UpdateInfoService.Functionalities.CLOCK)?
                    R.drawable.icon_background_pressed : R.drawable.icon_background);
    		views.setInt(R.id.newsHolder, "setBackgroundResource", (item == UpdateInfoService.Functionalities.NEWS)?
                    R.drawable.icon_background_pressed : R.drawable.icon_background);
    		
    	}

		// Each display block is visible only when it matches item. For example, CLOCK leaves
		// widgetDisplayClock visible and the other four GONE. An exception is printed, and the
		// info updates below still run.
		try {

            views.setViewVisibility(R.id.widgetDisplayBattery, (item == UpdateInfoService.Functionalities.BATTERY)?
                    View.VISIBLE : View.GONE);

            views.setViewVisibility(R.id.widgetDisplayCalendar, (item == UpdateInfoService.Functionalities.CALENDAR)?
                    View.VISIBLE : View.GONE);

            views.setViewVisibility(R.id.widgetDisplayWeather, (item == UpdateInfoService.Functionalities.WEATHER)?
    				View.VISIBLE : View.GONE);

            views.setViewVisibility(R.id.widgetDisplayClock, (item == UpdateInfoService.Functionalities.CLOCK)?
                    View.VISIBLE : View.GONE);

            views.setViewVisibility(R.id.widgetDisplayNews, (item == UpdateInfoService.Functionalities.NEWS)?
                    View.VISIBLE : View.GONE);

        } catch (Exception e) {
            e.printStackTrace();
        }

    	// All four info classes are called whatever item is, each with the same views.
    	batteryInfo.updateWidget(views, item);
    	calendarInfo.updateWidget(views, item);
    	newsInfo.cycleNewsItems(views, item);
    	weatherInfo.updateWidget(views, item);
    }

    private void setBackground(RemoteViews widgetView) {

		// Above GINGERBREAD_MR1 (API 10), alpha and tint go to the image view by reflection;
		// otherwise color and alpha are baked into a bitmap.
		if (DinfoConfigure.sdk > Build.VERSION_CODES.GINGERBREAD_MR1) {
			// Alpha and color are sent as two reflected calls on the background view. After
			// updateValue, m_Color's own alpha byte is ff, so transparency comes from m_Alpha
			// alone.
			widgetView.setInt(R.id.widget_background, "setAlpha", m_Alpha);
			widgetView.setInt(R.id.widget_background, "setColorFilter", m_Color);
		} else {
			Bitmap bitmap = createBitmap();
			// A null bitmap leaves the background as it was.
			if (bitmap != null) {
				widgetView.setImageViewBitmap(R.id.widget_background, bitmap);
			}

		}
	}

    /**
     * Draws the background shape at the provider's minimum size. Any failure, such as a zero width
     * or height rejected by Bitmap.createBitmap, returns null.
     */
    private Bitmap createBitmap() {
		Bitmap bitmap = null;
		try {
			// ARGB_4444 keeps an alpha channel for the translucent fill, at four bits per channel.
			Bitmap.Config conf = Bitmap.Config.ARGB_4444; 		
			// Sizes come from the preview provider, which is the same object as m_Info whenever a
			// target id exists.
			int h = newAppWidgetProviderInfo.minHeight;
			int w = newAppWidgetProviderInfo.minWidth;
			GradientDrawable drawable = (GradientDrawable)getResources().getDrawable(R.drawable.widget_background);
			drawable.setColor(m_Color);
			drawable.setAlpha(m_Alpha);
			drawable.setBounds(0, 0, w, h);
			bitmap = Bitmap.createBitmap(w, h, conf);
			Canvas canvas = new Canvas(bitmap);
			drawable.draw(canvas);
    	} catch (Exception e) {
    		bitmap = null;
    	}
    	return  bitmap;
	}

	private void setColorGrid() {
		// The same TypedArray feeds the adapter cells and the click listener, so a grid position
		// and the array index agree.
		TypedArray colors = getResources().obtainTypedArray(R.array.picker_colors);
		m_ColorAdapter = new ColorAdapter(colors, R.layout.color_picker_cell);
		m_ColorGrid = (GridView) findViewById(R.id.colorGridView);
		if (m_ColorGrid != null) {
			m_ColorGrid.setAdapter(m_ColorAdapter);		
			m_ColorGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// Keeps only the RGB digits of the picked color, so an alpha byte in the array
					// is dropped. For example, 0x80ff0000 becomes "ff0000".
					m_ChosenColor = intToHexStr(colors.getColor(position, 0));
					updateValue();					
				}
			
			});
		}
	}
	
	public void updateValue() {
		// Builds an opaque ARGB value, e.g. "ff" + "123456" = "ff123456". Long.parseLong is needed
		// because 0xff123456 exceeds Integer.MAX_VALUE; the int cast then yields the negative ARGB
		// int. Alpha is applied separately from m_Alpha.
		m_Color = (int)Long.parseLong(String.format("%s%s", intToHexStr(0xFF), m_ChosenColor), 16);
		// Repaints only the preview. The placed widget changes only in onWidgetSetupCreate.
		setBackground(views);
        hostView.updateAppWidget(views);
	}
	
	
    /**
     * Hex without the leading alpha byte: 0x5 gives "05", 0xff gives "ff", and 0x80123456 or
     * 0x05123456 gives "123456" once the digits before the last six are removed.
     */
    public String intToHexStr(int i){
    	StringBuilder sb = new StringBuilder();
    	  sb.append(Integer.toHexString(i));          
    	  // The padding only brings the result up to two digits, which fits a single byte such as
    	  // 0xff.
    	  if(sb.length()<2){          
    	    sb.insert(0,'0'); //pad with leading zero if needed
    	  }
    	  if (sb.length()>6) {
    		  sb.replace(0, sb.length() - 6, "");
    	  }
    	  return sb.toString();
    }
	
	public void setPickers() {
		
		m_SeekBarAlpha = (SeekBar) findViewById(R.id.colorPickerA);
		// Progress is set before the listener is attached, so this call does not trigger
		// updateValue.
		m_SeekBarAlpha.setProgress(m_Alpha);
		
		m_SeekBarAlpha.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {				
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {				
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// Every progress change, whether from the user or not, sets m_Alpha and repaints
				// the preview.
				m_Alpha = progress;
				updateValue();
			}
		});
	}

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

	/**
	 * Grid adapter over a TypedArray of colors. A null array gives a count of 0 and an empty grid.
	 */
	class ColorAdapter extends BaseAdapter {

		TypedArray m_ColorList;
		int m_GridItem;
		
		public ColorAdapter(TypedArray list, int gridItem) {
			m_ColorList = list;
			m_GridItem = gridItem;			
		}
		
		@Override
		public int getCount() {
			return m_ColorList != null ? m_ColorList.length() : 0;
		}

		@Override
		public Integer getItem(int position) {
			return m_ColorList != null ? m_ColorList.getColor(position, 0) : 0;
		}

		@Override
		public long getItemId(int position) {
			return m_ColorList != null ? position : 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LayoutInflater inflater = (LayoutInflater) m_Context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			View gridView = inflater.inflate(m_GridItem, null);

			int color = m_ColorList.getColor(position, 0);
			LinearLayout l = (LinearLayout) gridView.findViewById(R.id.gridCell);
			TextView t = (TextView) gridView.findViewById(R.id.cellText);
			
			Drawable drawable = getResources().getDrawable(R.drawable.picker_cell_shape);
			// SRC_ATOP paints the color only where the cell shape is drawn, so the shape's outline
			// stays while its fill takes the color.
			drawable.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
			t.setBackgroundDrawable(drawable);
			// The tag holds the color as a decimal int string. The click listener reads the color
			// from the array, not from this tag.
			l.setTag(String.format("%s", color));
			return gridView;
		}
	}



    /**
     * Saves the chosen background and returns the widget id as the result.
     */
    public void onWidgetSetupCreate (View v) {

    	// With no target id nothing is saved or redrawn, but RESULT_OK is still returned with id
    	// 0.
    	if (m_AppWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
    		Preferences.saveWidgetBackgroundColor(m_Context,m_Color, m_AppWidgetId);
    		Preferences.saveWidgetBackgroundAlpha(m_Context,m_Alpha, m_AppWidgetId);
            // Runs after both values are saved, redrawing the real widget with the current m_Color
            // and m_Alpha.
            updateActualWidget();
            Intent serviceIntent = new Intent(m_Context, UpdateInfoService.class);
            m_Context.startService(serviceIntent);
    	}
    	// An AppWidget configuration activity returns EXTRA_APPWIDGET_ID in its result intent.
    	Intent resultValue = new Intent();
    	resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, m_AppWidgetId);
    	setResult(RESULT_OK, resultValue);
    	finish();

    }
    /**
     * Renders the placed widget with the current m_Color and m_Alpha and pushes it through the widget
     * manager.
     */
    private void updateActualWidget() {
        if (m_AppWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
            // Put the updated info into the views
            RemoteViews views = loadRemoteViews(m_Info.initialLayout);

            // A nonzero id means extras were present, so mWidgetManager and m_Info are set and
            // newAppWidgetProviderInfo is m_Info. The switch and loadRemoteViews therefore see the
            // same layout.
            switch (newAppWidgetProviderInfo.initialLayout) {
                case R.layout.dinfo_widget_320_empty:
                case R.layout.dinfo_widget_320_empty_large:
                case R.layout.dinfo_widget_320_empty_lock:
                    updateDisplay(m_Info.initialLayout, UpdateInfoService.Functionalities.CLOCK, views, false);
                    break;
                case R.layout.dinfowidget_weather_1x1_empty:
                case R.layout.dinfowidget_weather_1x4_empty:
                    updateWeatherWidgetDisplay(views);
                    break;
            }

            // Goes to the widget's own id through the system manager, while the preview went to
            // hostView.
            mWidgetManager.updateAppWidget(m_AppWidgetId, views);
        }
    }

    @Override
    protected void onStop() {
        if(mKgl != null){
            // Called even when onCreate did not disable the keyguard.
            mKgl.reenableKeyguard();
        }

        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // The preview's widget id goes back to the host that allocated it.
        if (appWidgetHost != null)
            appWidgetHost.deleteAppWidgetId(appWidgetId);

        super.onDestroy();
    }
}
