/*
 * Reads battery state from the sticky ACTION_BATTERY_CHANGED broadcast into fields: level, status,
 * plug source, health and temperature. It then renders level icons by drawing an "empty" image
 * onto a frame and overlaying a band of a "full" image whose size follows the level. With config
 * true, the two-argument constructor reads the current sticky intent once. The one-argument
 * constructor registers a receiver that refreshes the fields and icons on every change and then
 * starts UpdateInfoService with a battery-update action. updateWidget copies the stored state into
 * a widget's RemoteViews, so the fields must be filled before it is called.
 */
package com.seltelor.dinfo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.os.BatteryManager;
import android.util.Log;
import android.widget.RemoteViews;

public class BatteryInfo
{
	/**
	 * Holds a BatteryManager health code. The 0 default stays until a broadcast has been read.
	 */
	private int m_BatteryHealth = 0;
	/**
	 * Percent from 0 to 100, or -1 when the level or scale extra is missing. The icon builders
	 * read it, so it must be set before they run.
	 */
	private int m_BatteryLevel = 0;
	private int m_BatteryPlugged = 0;
	private int m_BatteryStatus = 0;
	/**
	 * Degrees Celsius, converted from the broadcast's tenths of a degree. For example, 312 becomes
	 * 31.2.
	 */
	private double m_BatteryTemperature = 0;
	/**
	 * Small and large icons fill bottom-up, and the lock icon fills sideways. All three stay null
	 * if no reading is taken; the one-argument constructor sets only the first two before its
	 * first broadcast.
	 */
	private Bitmap m_BatterySmall = null;
	private Bitmap m_BatteryLarge = null;
	private Bitmap m_BatteryLock = null;
	
	/**
	 * Public so the owner can unregister it with the same context. It stays null when the
	 * two-argument constructor is used.
	 */
	public BroadcastReceiver batteryLevelReceiver = null;
	private Context m_Context;
	
	public BatteryInfo(Context context, boolean config)
	{
		m_Context = context;
		
		if(config)
		{
			IntentFilter batteryLevelFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
			// Passing a null receiver returns the current sticky battery intent without
			// registering anything.
			Intent intent = context.registerReceiver(null, batteryLevelFilter);
	
			int rawlevel = intent.getIntExtra("level", -1);
			int scale = intent.getIntExtra("scale", -1);
			m_BatteryPlugged = intent.getIntExtra("plugged", 0);
			intent.getBooleanExtra("present", true);
			m_BatteryStatus = intent.getIntExtra("status", 0);
			intent.getStringExtra("technology");
			// reported in tenths of a degree
			m_BatteryTemperature = intent.getIntExtra("temperature", 0) / 10.0;
			intent.getIntExtra("voltage", 0);
			m_BatteryHealth = intent.getIntExtra("health", 0);
	
			int level = -1;
			// Integer percentage that truncates: 57 of 100 gives 57, 3 of 4 gives 75 and 1 of 3
			// gives 33. A missing extra leaves -1.
			if (rawlevel >= 0 && scale > 0) {
				level = (rawlevel * 100) / scale;
			}
			m_BatteryLevel = level;
	
			// Runs after m_BatteryLevel is assigned, because makeImage and makeImageHorizontal
			// crop by that field.
			m_BatterySmall = makeImage(R.drawable.battery_full, R.drawable.battery_empty, R.drawable.battery);
			m_BatteryLarge = makeImage(R.drawable.battery_big_full, R.drawable.battery_big_empty, R.drawable.battery_big);	
			
			m_BatteryLock = makeImageHorizontal(R.drawable.battery_lock_full, R.drawable.battery_lock_empty, R.drawable.battery_lock_full);		
		}
	}

	/**
	 * Registers a live receiver on the given context. Every battery change refreshes all fields
	 * and all three icons, then asks UpdateInfoService to redraw.
	 */
	public BatteryInfo(final Context context)
	{
		m_Context = context;
		batteryLevelReceiver = new BroadcastReceiver() 
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				// Same extraction as the two-argument constructor, repeated for each broadcast.
				int rawlevel = intent.getIntExtra("level", -1);
				int scale = intent.getIntExtra("scale", -1);
				m_BatteryPlugged = intent.getIntExtra("plugged", 0);
				intent.getBooleanExtra("present", true);
				m_BatteryStatus = intent.getIntExtra("status", 0);
				intent.getStringExtra("technology");
				// reported in tenths of a degree
				m_BatteryTemperature = intent.getIntExtra("temperature", 0) / 10.0;
				intent.getIntExtra("voltage", 0);
				m_BatteryHealth = intent.getIntExtra("health", 0);

				int level = -1;
				if (rawlevel >= 0 && scale > 0) {
					level = (rawlevel * 100) / scale;
				}
				m_BatteryLevel = level;

				m_BatterySmall = makeImage(R.drawable.battery_full, R.drawable.battery_empty, R.drawable.battery);
				m_BatteryLarge = makeImage(R.drawable.battery_big_full, R.drawable.battery_big_empty, R.drawable.battery_big);	
				m_BatteryLock = makeImageHorizontal(R.drawable.battery_lock_full, R.drawable.battery_lock_empty, R.drawable.battery_lock_full);	
				
				// The service is started only after the fields and bitmaps are refreshed, so the
				// redraw it triggers sees the new values. show_progress is false.
				Intent intentBattery = new Intent(m_Context, UpdateInfoService.class);
				intentBattery.setAction("com.google.app.dinfo.BATTERY_UPDATE");
				intentBattery.putExtra("show_progress", false);
				m_Context.startService(intentBattery);
			}
		};
		
		// Placeholder icons use the empty image as both layers, so they look empty whatever the
		// level until the first broadcast arrives.
		m_BatterySmall = makeImage(R.drawable.battery_empty, R.drawable.battery_empty, R.drawable.battery);
		m_BatteryLarge = makeImage(R.drawable.battery_big_empty, R.drawable.battery_big_empty, R.drawable.battery_big);
		IntentFilter batteryLevelFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
		// Because the action is sticky, the current battery intent is delivered to the new
		// receiver, which replaces the placeholders.
		context.registerReceiver(batteryLevelReceiver, batteryLevelFilter);	
		Log.d("DD", "Battery receiver started");
	}
	
	/**
	 * displayView BATTERY fills the detailed battery panel; any other value updates only the level
	 * text and the small icon. Any exception is printed and goes no further than this method.
	 */
	public void updateWidget(RemoteViews views, int displayView)
	{
		try
		{
			// The main text shows the raw stored level, so an unreadable level appears as "-1%".
			views.setTextViewText(R.id.batteryLevelText, Integer.toString(m_BatteryLevel).toUpperCase() + "%");

			if(m_BatterySmall != null)
				views.setImageViewBitmap(R.id.BatteryLevelImage, m_BatterySmall);
			
			// The horizontal lock icon is set only on the 320 lock layout.
			if(views.getLayoutId() == R.layout.dinfo_widget_320_lock)
				views.setImageViewBitmap(R.id.BatteryLevelImageLock, m_BatteryLock);
			
			Log.d("TT", "BatteryUpdate");
			if(displayView == UpdateInfoService.Functionalities.BATTERY)
			{
	            views.setImageViewBitmap(R.id.batteryDisplayIcon, m_BatterySmall);
	            views.setTextViewText(R.id.batteryDisplayStatus, String.format(m_Context.getResources().getString(R.string.battery_status, getStatus(), getPlugged())));
	            // formatTemp converts first, and then the value is rounded to one decimal. For
	            // example, 31.2 becomes "88.2" in Fahrenheit mode.
	            views.setTextViewText(R.id.batteryDisplayTemp, String.format(m_Context.getResources().getString(R.string.battery_temp, String.format("%.1f", formatTemp(m_BatteryTemperature)))));
	            views.setTextViewText(R.id.batteryDisplayHealth, String.format(m_Context.getResources().getString(R.string.battery_health, getHealth())));
	            views.setTextViewText(R.id.batteryLevelTextBig, Integer.toString(m_BatteryLevel).toUpperCase() + "%");
			}
			
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Maps the stored health code to a localized string. Codes not listed fall back to the
	 * unknown-health text.
	 */
	private String getHealth()
	{
		String health = null;
		
		switch(m_BatteryHealth)
		{
			case BatteryManager.BATTERY_HEALTH_DEAD:
			{
				health = m_Context.getResources().getString(R.string.battery_health_dead);
				break;
			}	
			case BatteryManager.BATTERY_HEALTH_GOOD:
			{
				health = m_Context.getResources().getString(R.string.battery_health_good);
				break;
			}
			case BatteryManager.BATTERY_HEALTH_OVERHEAT:
			{
				health = m_Context.getResources().getString(R.string.battery_health_overheat);
				break;
			}
			case BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE:	
			{
				health = m_Context.getResources().getString(R.string.battery_health_over_voltage);
				break;
			}
			case BatteryManager.BATTERY_HEALTH_UNKNOWN:
			{
				health = m_Context.getResources().getString(R.string.battery_health_unknown);
				break;
			}
			case BatteryManager.BATTERY_HEALTH_UNSPECIFIED_FAILURE:
			{
				health = m_Context.getResources().getString(R.string.battery_health_unspecified_failure);
				break;
			}
			default:
			{
				health = m_Context.getResources().getString(R.string.battery_health_unknown);
				break;
			}
		}
		return health;
	}
	
    /**
     * Returns a plug-source suffix only while charging: "(AC)" or "(USB)". Any other plug value,
     * or any non-charging status, gives an empty string.
     */
    private String getPlugged()
    {
        String output = "";
        if (m_BatteryStatus == BatteryManager.BATTERY_STATUS_CHARGING) 
        {
            switch (m_BatteryPlugged) 
            {
                case BatteryManager.BATTERY_PLUGGED_AC:
                    output = "(AC)";
                    break;
                case BatteryManager.BATTERY_PLUGGED_USB:
                    output = "(USB)";
                    break;
            }
        }

        return output;
    }
    /**
     * Fixed English labels, not string resources. Unmatched codes map to "Unknown".
     */
    private String getStatus()
    {
    	String status = null;
    	switch(m_BatteryStatus)
    	{
    		case BatteryManager.BATTERY_STATUS_CHARGING:
    		{
    			status = "Charging";
    			break;    			
    		}
    		case BatteryManager.BATTERY_STATUS_DISCHARGING:
    		{
    			status = "Discharging";
    			break;    			
    		}
    		case BatteryManager.BATTERY_STATUS_FULL:
    		{
    			status = "Full";
    			break;    			
    		}
    		case BatteryManager.BATTERY_STATUS_NOT_CHARGING:
    		{
    			status = "Not Charging";
    			break;    			
    		}
    		case BatteryManager.BATTERY_STATUS_UNKNOWN:
    		{
    			status = "Unknown";
    			break;    			
    		}
    		default:
    		{
    			status = "Unknown";
    			break;
    		}
    	}
    	return status;    			
    }
	private Bitmap makeImageCurved(int layerA, int layerB, int layerC)
	{	
		Bitmap bottom = BitmapFactory.decodeResource(m_Context.getResources(), layerC);
		Bitmap empty = BitmapFactory.decodeResource(m_Context.getResources(), layerB);
		Bitmap full = BitmapFactory.decodeResource(m_Context.getResources(), layerA);	
		Bitmap bottomCopy = bottom.copy(Bitmap.Config.ARGB_8888, true);

			
        // create a canvas for combining images
        Canvas comboImage = new Canvas(bottomCopy);
		
		int left = (bottomCopy.getWidth() - empty.getWidth()) / 2;
		int right = bottomCopy.getWidth() - left;
		int top = (full.getHeight() * 11) / 100; // proportionate to round icon height
		int bot = bottomCopy.getHeight();
		
		Rect dst = new Rect();
		dst.set(left, top, right, bot);
		Rect src0 = new Rect();
		src0.set(0, 0, empty.getWidth(), empty.getHeight());
		comboImage.drawBitmap(empty, dst, dst, null);	
		
		float prc = m_BatteryLevel / 100f;
		int level = (int) ((full.getHeight() - full.getHeight() * 20 / 100) * (1 - prc));
		
		int itop = level;
		Rect src = new Rect();
		src.set(0, itop, full.getWidth(), full.getHeight());
		left = (bottomCopy.getWidth() - full.getWidth()) / 2;
		right = bottomCopy.getWidth() - left;
		int itop2 = level + (full.getHeight() * 13) / 100;
		int ibot2 = bottomCopy.getHeight();
		Rect target = new Rect();
		target.set(left, itop2, right, ibot2);		
		
		Path path = new Path(); // A clip path
		path.moveTo(left, itop2);  // go to the topleft corner of liquid layer 
		path.lineTo(left, ibot2);
		path.lineTo(right, ibot2);
		path.lineTo(ibot2, itop2);
	
		RectF oval = new RectF();
		oval.left = left;
		oval.bottom = itop2 + (full.getHeight() * 8 ) / 100;
		oval.right = right;
		oval.top = itop2 - (full.getHeight() * 7) / 100;

		path.moveTo(right, itop2); // go the right top corner of the liquid layer
		path.arcTo(oval, 0, 180); // add half circle

	    Paint paint = new Paint();
	    paint.setAntiAlias(true);
	    paint.setColor(Color.BLUE);
		
		comboImage.clipPath(path, Region.Op.REPLACE);
		comboImage.drawBitmap(full, target, target, paint);

		
		bottom.recycle();
		empty.recycle();
		full.recycle();
		
		return bottomCopy;
	}
	
	/**
	 * Builds a vertically filling icon from three resources: layerA is the full layer, layerB the
	 * empty layer and layerC the frame. The frame is copied to a mutable ARGB_8888 bitmap because
	 * the Canvas draws into it. The empty layer is stretched across the copy's full width and
	 * centred vertically. The full layer is then drawn only from row `level` down, so the fill
	 * rises from the bottom.
	 */
	private Bitmap makeImage(int layerA, int layerB, int layerC) 
	{
		BitmapFactory.Options bfo = BitmapUtils.getBitmapOptionsForDevice(m_Context);
		Bitmap bottom = BitmapFactory.decodeResource(m_Context.getResources(), layerC, bfo);
		Bitmap empty = BitmapFactory.decodeResource(m_Context.getResources(), layerB, bfo);
		Bitmap full = BitmapFactory.decodeResource(m_Context.getResources(), layerA, bfo);	
	
		
		// you need to use copy here
		Bitmap bottomCopy = bottom.copy(Bitmap.Config.ARGB_8888, true);
				
        // create a canvas for combining images
        Canvas comboImage = new Canvas(bottomCopy);
        
        int left = 0;
        int right = bottomCopy.getWidth();
        // Vertical margin that centres a layer of the full image's height inside the frame.
        int top = (bottomCopy.getHeight() - full.getHeight()) / 2;
        int bot = bottomCopy.getHeight() - top;
		Rect dst = new Rect();
		Rect src = new Rect();
		dst.set(left, top, right, bot);
		src.set(left, 0, right, empty.getHeight());		
		comboImage.drawBitmap(empty, src, dst, null);
		
		float prc = m_BatteryLevel / 100f;
		// Rows to skip from the top of the full image. For a 40-pixel image at 25%, this is
		// (int)(40 * 0.75) = 30, so only rows 30 to 40 are drawn. At -1 it gives (int)(40.4) = 40,
		// an empty band.
		int level = (int) (full.getHeight() * (1 - prc));
		
		src.top = level;
		// The destination top moves down by the same amount, so the cropped band stays aligned
		// with its position in the unclipped image.
		dst.top = top + level;
        comboImage.drawBitmap(full, src, dst, null);
        

		return bottomCopy;
	}
	
	/**
	 * Builds a horizontally filling icon, the same way makeImage builds a vertical one. The full
	 * image is centred across the frame, and only the columns from `level` onward are drawn. The
	 * filled part is therefore anchored at the right edge.
	 */
	private Bitmap makeImageHorizontal(int layerA, int layerB, int layerC)
	{
		BitmapFactory.Options bfo = BitmapUtils.getBitmapOptionsForDevice(m_Context);
		Bitmap bottom = BitmapFactory.decodeResource(m_Context.getResources(), layerC, bfo);
		Bitmap empty = BitmapFactory.decodeResource(m_Context.getResources(), layerB, bfo);
		Bitmap full = BitmapFactory.decodeResource(m_Context.getResources(), layerA, bfo);	

		// you need to use copy here
		Bitmap bottomCopy = bottom.copy(Bitmap.Config.ARGB_8888, true);
		Canvas comboImage = new Canvas(bottomCopy);

		int top = 0;
		int bot = bottomCopy.getHeight();		
		
		int left = (bottomCopy.getWidth() - full.getWidth()) / 2;
		int right = bottomCopy.getWidth() - left;		
		Rect dst = new Rect();
		dst.set(left, top, right, bot);
		Rect src = new Rect();
		src.set(left, 0, empty.getWidth(), bot);	
		comboImage.drawBitmap(empty, src, dst, null);

		float prc = m_BatteryLevel / 100f;
		// Columns to skip from the left. For a 60-pixel-wide image at 50%, this is (int)(60 * 0.5)
		// = 30.
		int level = (int) (full.getWidth() * (1 - prc));

		src.left = level;
		dst.left = left + level;
		comboImage.drawBitmap(full, src, dst, null);

		return bottomCopy;
	}
	
	/**
	 * Returns Celsius when the weather-metric preference is true. Otherwise it converts to
	 * Fahrenheit, so 25.0 becomes 77.0.
	 */
	private double formatTemp(double temp)
	{
		double ret = temp;
		String metric  = Preferences.loadPrefWeatherMetric(m_Context, 0) ? "m" : "f";
		if(metric == "f")
		{
			ret = temp * 1.8 + 32;
		}
		return ret;
	}
}
