/*
 * Shows a list of calendar events next to labels for today's day name, year, month, day, week
 * number and leap-year status, and opens the calendar app for a tapped event or for the header.
 * Events come from CalendarInfo.readEvents and are shown through a CalendarViewAdapter that shares
 * the list held in m_EventList. The click handler reads events back from that adapter by position.
 * A broadcast receiver is registered in onCreate and unregistered in onDestroy. While the activity
 * lives, that receiver reloads the list whenever the calendar update reports it has ended.
 */
package com.seltelor.dinfo;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

public class CalendarTabActivity extends Activity 
{
	private static final String TAG = "CalendarTabActivity";

	/**
	 * Holds this activity; it is used for resources, toasts, receiver registration and building
	 * the adapter.
	 */
	Context m_Context;
	
	int m_AppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
	
	/**
	 * Replaced as a whole by loadEvents. After each load, this field and the adapter's items point
	 * to the same list object.
	 */
	ArrayList<CalendarEvent> m_EventList = new ArrayList<CalendarEvent>();
	
	/**
	 * Rebuilt on every successful load; the click handler reads events from its items by list
	 * position.
	 */
	private CalendarViewAdapter m_adapter; 
	ListView m_EventView = null;
	
	TextView m_Year = null;
	TextView m_Month = null;
	TextView m_Day = null;
	TextView m_DayName = null;
	TextView m_Week = null;
	TextView m_Leap = null;
	
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.calendar_tab_activity);
        
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        m_Context = this;
        m_EventView = (ListView) findViewById(R.id.calendarGeneralEventsList);
        // The event list, the click listener and the date labels are set up only when the
        // launching intent carries extras.
        if (extras != null)
        {
	        // read all calendar events
	        loadEvents();
	        
	        // on-item click listener
			m_EventView.setOnItemClickListener(new AdapterView.OnItemClickListener() 
			{
				// The position indexes the adapter's items. Begin and end go through Calendar so
				// they can be passed as epoch milliseconds.
				public void onItemClick(AdapterView<?> parentView, View childView, int position, long id) 
				{
					try
					{
						CalendarEvent o = m_adapter.items.get(position);
						
						Calendar beginTime = Calendar.getInstance();
					    beginTime.setTime(o.begin);
					    
					    Calendar endTime = Calendar.getInstance();
					    endTime.setTime(o.end);
					    
					    Intent newintent = null;
					    
					    // From Ice Cream Sandwich on, the event URI is
					    // CalendarContract.Events.CONTENT_URI with the event id appended. Older
					    // releases spell the same provider path out by hand and add flags so the
					    // calendar starts in a new task without staying in history.
					    if(DinfoConfigure.sdk >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
					    {
							Uri uri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, o.eventId);
						    newintent = new Intent(Intent.ACTION_VIEW);
						    newintent.setData(uri);
					    }
					    else
					    {
						    newintent = new Intent(Intent.ACTION_VIEW); 
						    newintent.setData(Uri.parse("content://com.android.calendar/events/" + String.valueOf(o.eventId)));
						    newintent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_SINGLE_TOP
						    		| Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
						    		| Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
					    }
					    
					    if (newintent != null)
					    {
					    	newintent.putExtra("beginTime", beginTime.getTimeInMillis());
						    newintent.putExtra("endTime", endTime.getTimeInMillis());
						    startActivity(newintent);
					    }
				    } 
				    catch (Exception e) 
				    {
						// Any exception here, such as no activity for the URI or a stale position,
						// ends in a short toast instead of a crash.
						Toast.makeText(m_Context, "Can't open Calendar.", Toast.LENGTH_SHORT).show();
				    }
			    }
			 }); 
			 
			TextView m_DayName = (TextView)findViewById(R.id.calendarNameDay);
			// DateUtils takes Calendar's 1-based day constants (Calendar.SUNDAY is 1), and a comma
			// is appended to the name.
			String textDayName = String.format("%s,", DateUtils.getDayOfWeekString(Calendar.getInstance().get(Calendar.DAY_OF_WEEK), DateUtils.LENGTH_LONG));
			m_DayName.setText(textDayName);
			
			TextView m_Year = (TextView)findViewById(R.id.calendarGeneralYear);
			// "%4d" pads the year to at least four characters.
			String textYear = String.format("%4d", Calendar.getInstance().get(Calendar.YEAR));
			m_Year.setText(textYear);
			
			// Calendar.MONTH is zero-based, which is the index getMonthString expects (0 is
			// January).
			String dt = DateUtils.getMonthString(Calendar.getInstance().get(Calendar.MONTH), DateUtils.LENGTH_LONG);
			TextView m_Month = (TextView)findViewById(R.id.calendarGeneralMonth);
			m_Month.setText(dt);
			
			TextView m_Day = (TextView)findViewById(R.id.calendarGeneralDay);
			// "%2d" pads a one-digit day with a space, so day 5 prints as " 5".
			String textDay = String.format("%2d", Calendar.getInstance().get(Calendar.DAY_OF_MONTH));
			m_Day.setText(textDay);
			
			int week = Calendar.getInstance().get(Calendar.WEEK_OF_YEAR);
			TextView m_Week = (TextView)findViewById(R.id.calendarGeneralWeek);
			String abb = m_Context.getResources().getString(R.string.calendar_week_th);
			// Picks the ordinal suffix. Weeks up to 13 are used whole, so 11, 12 and 13 keep "th".
			// Above 13 only the last digit counts: 22 gives 2 and "2nd", 31 gives 1 and "1st", 40
			// gives 0 and stays "th".
			int iabb = week > 13 ? week%10 : week;
			if (iabb == 1)
				abb = m_Context.getResources().getString(R.string.calendar_week_1st);
			if (iabb == 2)
				abb = m_Context.getResources().getString(R.string.calendar_week_2nd);
			if (iabb == 3)
				abb = m_Context.getResources().getString(R.string.calendar_week_3rd);
			// The calendar_week format receives the week number first, then the suffix.
			String textWeek = String.format(m_Context.getResources().getString(R.string.calendar_week), week, abb);
			m_Week.setText(textWeek);
			
			GregorianCalendar cal = (GregorianCalendar) GregorianCalendar.getInstance();
			boolean leap = cal.isLeapYear(Calendar.getInstance().getTime().getYear());
			// The suffix stays empty for a leap year and becomes the calendar_leap_not text
			// otherwise; either way it is inserted into the calendar_leap format.
			String abbLeap = "";
			if (!leap) abbLeap = m_Context.getResources().getString(R.string.calendar_leap_not);
			TextView m_Leap = (TextView)findViewById(R.id.calendarGeneralLeap);
			String textLeap = String.format(m_Context.getResources().getString(R.string.calendar_leap), abbLeap);
			m_Leap.setText(textLeap);
        }
        
        // assign broadcast receiver for UPDATE_PROGRESS_END
    	IntentFilter updateProgressFilter = new IntentFilter("com.seltelor.dinfo.CALENDAR_UPDATE_PROGRESS_END");
    	// Registered whether or not the intent had extras, so a finished update still fills the
    	// list. It must be paired with the unregister call in onDestroy.
    	m_Context.registerReceiver(updateProgressReceiver, updateProgressFilter);
    }    
    
    @Override
    protected void onDestroy()
    {
    	// This matches the unconditional registration in onCreate. Leaving it out would keep the
    	// receiver registered after the activity is gone.
    	m_Context.unregisterReceiver(updateProgressReceiver);
    	super.onDestroy();
    }
    
    /** returns the package and activity name of the device's calendar application */
    private String[] getCalendarActivityName()
    {
    	// Index 0 holds the package and index 1 the activity class, the order
    	// OnCallendarHeaderClick relies on.
    	String[] ret = new String[2];
    	ret[0] = "com.android.calendar";
    	ret[1] = "com.android.calendar.LaunchActivity";
    	
    	/* HTC devices (except "passion") ship their own calendar activity */
    	String man = Build.MANUFACTURER;
    	String dev = Build.DEVICE;
    	
    	Log.d(TAG, String.format("Man: %s; Dev: %s", man, dev));
    	
    	// The manufacturer test ignores case, while the device name must match exactly.
    	if(man != null && man.toLowerCase().equals("htc") && !dev.equals("passion"))
    	{
    		ret[0] = "com.htc.calendar";
    		ret[1] = "com.htc.calendar.MonthActivity";
    	}

    	return ret;
    }	    
    
    /** check if intent actions is available */
    public static boolean isAvailable(Context ctx, Intent intent) 
    {
        final PackageManager packageManager = ctx.getPackageManager();
        List<ResolveInfo> list = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        // True when at least one activity resolves for the intent with MATCH_DEFAULT_ONLY.
        return list.size() > 0;
    }    
    
    /** check if application package exist */
    public boolean isPackageExists(String targetPackage)
    {
        PackageManager pm = getPackageManager();
        try 
        {
            // getPackageInfo throws NameNotFoundException when the package is not installed; the
            // returned info itself is not needed.
            pm.getPackageInfo(targetPackage,PackageManager.GET_META_DATA);
        } 
        catch (PackageManager.NameNotFoundException e)
        {
            return false;
        }
        return true;
    }
    
    /** read all calendar events */
    private void loadEvents()
    {
        try 
        {
        	// read all calendar events
        	ArrayList<CalendarEvent> events = CalendarInfo.readEvents(m_Context);
        	// A null result leaves the current list, adapter and empty-state label as they were.
        	if (events != null)
        	{
	        	// update UI
	        	m_EventList.clear();
        		// The old list object was emptied just before, so the previous adapter holds an
        		// empty list when the field is repointed.
        		m_EventList = events;
        		
		        // use m_adapter to list events
		    	if (m_adapter != null) m_adapter.clear();
				// A new adapter is bound to the new list on each load.
				m_adapter = new CalendarViewAdapter(m_Context, R.layout.calendar_view_row, m_EventList);
				m_EventView.setAdapter(m_adapter);
				
				// no data available
		    	TextView nodata = (TextView) findViewById(R.id.calendarGeneralNoDataAvailable);
		    	// The no-data label is visible only when the loaded list is empty.
		    	if (nodata != null) nodata.setVisibility(m_EventList.isEmpty() ? View.VISIBLE : View.GONE);
        	}
		} 
        catch (Exception e) 
        {
    			// On any failure the screen keeps its previous content.
    			e.printStackTrace();
		}
    }
    
    /**
     * Opens the calendar app at the current moment.
     */
    public void OnCallendarHeaderClick(View v)
    {
		long startMillis = Calendar.getInstance().getTimeInMillis();
		    
    	Intent intent = null;
    	if(DinfoConfigure.sdk >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    	{
    		// Builds the calendar provider's time/<milliseconds> URI, which asks the calendar to
    		// show the current time.
    		Uri.Builder builder = CalendarContract.CONTENT_URI.buildUpon();
            builder.appendPath("time");
            ContentUris.appendId(builder, startMillis);
            Uri uri = builder.build();
            
		    intent = new Intent(Intent.ACTION_VIEW);
		    intent.setData(uri);
    	}
    	else
    	{
    		// Below Ice Cream Sandwich an explicit component is used, and only if its package is
    		// installed; otherwise intent stays null and the click does nothing.
    		String[] calendar = getCalendarActivityName();
    		boolean calendarInstalled = isPackageExists(calendar[0]);
    		if(calendarInstalled)
    		{
    			intent = new Intent(Intent.ACTION_VIEW);
    			intent.setClassName(calendar[0], calendar[1]);
    		}
    	}
    	
    	if(intent != null)
    	{
    		try
    		{
    			// If no activity handles the intent, the ActivityNotFoundException is swallowed
    			// and nothing is shown.
    			startActivity(intent);
    		}
    		catch(ActivityNotFoundException ex){}
    	}
    }
    
	private BroadcastReceiver updateProgressReceiver = new BroadcastReceiver() 
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			if (intent.getAction().equals("com.seltelor.dinfo.CALENDAR_UPDATE_PROGRESS_END"))
			{
				Bundle extras = intent.getExtras();
				if (extras != null) 
				{
					// The item extra is compared with a string resource id used as a tag. Only the
					// calendar item's end triggers a reload.
					int item = extras.getInt("item");
					if (item == R.string.update_progress_calendar)
					{
						// refresh content of calendar screen
						loadEvents();
					}
				}
			}
		}
	};
}
