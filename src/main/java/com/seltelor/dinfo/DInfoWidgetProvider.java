/*
 * Drives the home-screen widget. On update it records the widget ids under the CLOCK functionality
 * and starts UpdateInfoService. Enabling starts that service and disabling stops it. Custom click
 * broadcasts are routed to a functionality change in the service, the Views activity or the widget
 * settings screen, and all other broadcasts go to the standard provider handling. updateAppWidget
 * applies the saved background colour and alpha, and m_AppWidgetId is static, so it is shared by
 * every instance and subclass.
 */
package com.seltelor.dinfo;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.appwidget.AppWidgetProviderInfo;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.widget.RemoteViews;

import java.util.ArrayList;

public class DInfoWidgetProvider extends AppWidgetProvider
{
	private static final String TAG = "DInfoWidgetProviderReceiver";
	
	/**
	 * Set by updateAppWidget to the last widget it updated, then used to load that widget's
	 * preferences.
	 */
	public static int m_AppWidgetId = 0;
	
	public BroadcastReceiver m_ScreenReceiver = null;
	
	private int REFRESH_TIMEOUT = 7000;
	
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) 
	{
		Log.d(TAG, "onUpdate");
        
		Preferences.addWidgetData(context, UpdateInfoService.Functionalities.CLOCK, appWidgetIds);
        
		Intent intent = new Intent(context, UpdateInfoService.class);
		intent.setAction("com.fusinworks.dinfo.UPDATE");
	   	context.startService(intent);
	}
	
	@Override
	public void onDeleted(Context context, int[] appWidgetIds)
	{
		Log.d(TAG, "onDeleted");
		Preferences.deleteWidgetData(context, appWidgetIds);
	}
	
	@Override
	public void onEnabled(Context context)
	{
		Log.d(TAG, "onEnabled");
		setComponentEnableSetting(context);
		context.startService(new Intent(context, UpdateInfoService.class)); 
	}
	
	@Override
	public void onDisabled(Context context)
	{
		Log.d(TAG, "onDisabled");
		setComponentEnableSetting(context);
	    context.stopService(new Intent(context, UpdateInfoService.class)); 
	}
	
	static void updateAppWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId)
	{
	    // Stored before the preference loads below, which read this field rather than the
	    // parameter.
	    m_AppWidgetId = appWidgetId;        
		
	    AppWidgetManager mgr = AppWidgetManager.getInstance(context);
		// The id must belong to a bound widget; otherwise getAppWidgetInfo yields null and
		// initialLayout cannot be read.
		AppWidgetProviderInfo info = mgr.getAppWidgetInfo(appWidgetId);	
		
	    RemoteViews views = new RemoteViews(context.getPackageName(), info.initialLayout);
	    
	    int backgroundColor = Preferences.loadWidgetBackgroundColor(context, m_AppWidgetId);
	    int backgroundAlpha = Preferences.loadWidgetBackgroundAlpha(context, m_AppWidgetId);
	    
	    // RemoteViews calls setColorFilter and setAlpha by name on the widgetLayout view with the
	    // saved values.
	    views.setInt(R.id.widgetLayout, "setColorFilter", backgroundColor);
	    views.setInt(R.id.widgetLayout, "setAlpha", backgroundAlpha);
	    
	    mgr.updateAppWidget(appWidgetId, views);
	}    
	
	@Override
	public void onReceive(Context context, Intent intent) 
	{
		// button pressed
		if ( intent.getAction().equals( "com.seltelor.dinfo.ACTION_WIDGET_UPDATE_FROM_WIDGET" ) )
		{
			Bundle extras = intent.getExtras();
			if (extras != null)
			{
				// get the button pressed
				int funct = Integer.parseInt ( intent.getData().getQueryParameter("f") );

				if (funct < 6) // button with the info pressed
				{
					// A missing appWidgetId extra falls back to 0.
					int widgetId = extras.getInt("appWidgetId", 0);
					
					Intent intentUpdate = new Intent(context, UpdateInfoService.class);
					intentUpdate.setAction("com.google.app.dinfo.FUNCTIONALITY_CHANGE");
					intentUpdate.putExtra("appWidgetId", widgetId);
					intentUpdate.putExtra("functionality", funct);
				    context.startService(intentUpdate);			
				}
				else if (extras.getBoolean("displayClick"))
				{
					int widgetId = extras.getInt("appWidgetId", 0);
					int functionality = extras.getInt("functionality");
					
					// sent click on display -> only activate - no reset
					Intent intentViews = new Intent(context, Views.class);
					// FLAG_ACTIVITY_NEW_TASK is required because startActivity is called from a
					// receiver context, not an activity.
					intentViews.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intentViews.putExtra("appWidgetId", widgetId);
					ArrayList<CalendarEvent> calendarList = extras.getParcelableArrayList("calendar");
					intentViews.putParcelableArrayListExtra("calendar", calendarList);
					intentViews.putExtra("functionality", functionality);
					context.startActivity(intentViews);
				}
				else if (extras.getBoolean("settingsClick"))
				{
					// clicked button for settings
					int widgetId = extras.getInt("appWidgetId", 0);
					
					Intent intentViews = new Intent(context, WidgetConfigActivity.class);
					intentViews.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intentViews.putExtra("appWidgetId", widgetId);
					intentViews.putExtra("widget_update", true);
					context.startActivity(intentViews);
				}
			}
		}
		else
		{
			// Broadcasts other than the widget click go to AppWidgetProvider, which dispatches
			// them to onUpdate, onDeleted, onEnabled and onDisabled.
			super.onReceive(context, intent);
		}
	}

    public void setComponentEnableSetting(Context context)
    {
    	try
    	{
            PackageManager pm = context.getPackageManager();
            ComponentName cn = new ComponentName("com.seltelor.dinfo", "com.seltelor.dinfo.DInfoWidgetProvider");
            // Sets this provider component to enabled without killing the app; any failure is only
            // printed.
            pm.setComponentEnabledSetting(cn, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
        }
    	catch(Exception e)
    	{	
    		e.printStackTrace();
    	}
    }		
}
