/*
 * Reads upcoming events from the Android calendar provider and draws them, with the date and a
 * digit clock, into app widget views. The constructor registers a content observer on the
 * calendars URI and loads the events. The observer, update() and the constructor each replace
 * m_Events with the result of readEvents, which queries only the calendars the preferences mark as
 * followed. updateWidget derives an urgency level from m_Events, queries one random upcoming event
 * for the calendar view, and picks clock digit drawables by name. After a reload by the observer
 * or update(), a CALENDAR_UPDATE_PROGRESS_END broadcast carries the progress message id.
 */
package com.seltelor.dinfo;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.util.Log;
import android.widget.RemoteViews;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class CalendarInfo {

	public static final String TAG = "CalendarInfo";
	/**
	 * String resource id sent as the "item" extra of the update-finished broadcast.
	 */
	public static final int UPDATEPROGRESSMESSAGE = R.string.update_progress_calendar;
	/**
	 * Events for the next week from followed calendars; the list is replaced as a whole by
	 * readEvents, and getHighestEventLevel reads it for the urgency indicator.
	 */
	private ArrayList<CalendarEvent> m_Events = new ArrayList<CalendarEvent>();
	int m_CurrentEvent = 0;
	private ContentResolver m_ContentResolver;

	
	Context m_Context;
	/**
	 * Holds the Calendar whose fields give the clock digits; it is set on each CLOCK update.
	 */
	Calendar m_SavedTime = null;

	
	
	  //Calendar Content Observer
	private ContentObserver mObserver = new ContentObserver(new Handler()) {
	  @Override
	  public boolean deliverSelfNotifications() {
	   // Returning true lets changes made through this app's own resolver trigger onChange as
	   // well.
	   return true;
	   }

	  //Takes action when a change occurs in the calendar
	  @Override
	  public void onChange(boolean selfChange) {
		  Log.d(TAG, "---------------calendar changed----------------");
		  // Reloads on every change reported under the calendars URI, then broadcasts that the
		  // update finished.
		  m_Events=CalendarInfo.readEvents(m_Context);
			CalendarInfo.calendarChanged(m_Context);
	   }
	};
	
	
	
	public CalendarInfo(Context context){
		m_Context=context;
		
		  Uri calendars = null;
	   	   // From API 8 (FROYO) on, the provider uses the com.android.calendar authority; older
	   	   // releases use the calendar authority.
	   	   if (DinfoConfigure.sdk >= Build.VERSION_CODES.FROYO) {
	   		calendars = Uri.parse("content://com.android.calendar/calendars");
	   	   }else
	   	   {
	   		calendars = Uri.parse("content://calendar/calendars");
	   	   }
	   	   
	   	   m_ContentResolver = context.getContentResolver();
	   	   // With notifyForDescendants true, changes to any path below calendars also fire the
	   	   // observer.
	   	   m_ContentResolver.registerContentObserver(calendars, true, mObserver);
	   	   
	   	  // Initial load; unlike the observer and update(), no broadcast is sent here.
	   	  m_Events=CalendarInfo.readEvents(m_Context);
	}
	
	/**
	 * Sends the update-finished broadcast with the calendar progress message id in the "item"
	 * extra; update() builds the same intent.
	 */
	public static void calendarChanged(Context context){
		Intent i = new Intent();
		i.setAction("com.seltelor.dinfo.CALENDAR_UPDATE_PROGRESS_END");
		i.putExtra("item", UPDATEPROGRESSMESSAGE);
		context.sendBroadcast(i);
		
	}
	
	public boolean isEmpty(){
		return m_Events.isEmpty();
	}
	
	public void update(boolean animate){
		// The reload runs on the calling thread before the broadcast goes out, so receivers find
		// the new m_Events already in place.
		m_Events=CalendarInfo.readEvents(m_Context);
		Intent i = new Intent();
		i.setAction("com.seltelor.dinfo.CALENDAR_UPDATE_PROGRESS_END");	
		i.putExtra("item", UPDATEPROGRESSMESSAGE);
		m_Context.sendBroadcast(i);
	}
	
	public ArrayList<CalendarEvent> getCopyOfData(){
		// ArrayList.clone is shallow, so the caller gets its own list while the CalendarEvent
		// objects are shared.
		return (ArrayList<CalendarEvent>) m_Events.clone();
	}
	
	/**
	 * Clock parts as zero-padded strings; part holds " AM" or " PM" in 12-hour mode and stays
	 * empty otherwise.
	 */
	static public class TimeFormat{
		String hour = "";
		String min = "";
		String sec = "";
		String part = "";
		
		public TimeFormat(){}
		public TimeFormat (String  hour, String min, String sec){
			this.hour=hour;
			this.min=min;
			this.sec=sec;
		}
	}
	
	/**
	 * Lists every calendar the provider reports, or, with followed set, only those whose per-id
	 * preference is on. A failed query or any exception returns the items gathered so far, which
	 * may be none.
	 */
	public static ArrayList<CalendarItem> enumerateCalendars(Context context, boolean followed){
		
 Uri calendars = null;
		
   	   if (DinfoConfigure.sdk >= Build.VERSION_CODES.FROYO) {
   		calendars = Uri.parse("content://com.android.calendar/calendars");
   	   }else
   	   {
   		calendars = Uri.parse("content://calendar/calendars");
   	   }
		
		ArrayList<CalendarItem> ret=new ArrayList<CalendarItem>();
		
		try
		{
			ContentResolver cr = context.getContentResolver();
			Cursor managedCursor = null;
			try {
				managedCursor = cr.query(calendars, null, null, null, null);
			} catch (SQLiteException sqle) {
				sqle.printStackTrace();
			}
			if (managedCursor != null) {
				if (managedCursor.moveToFirst()) {
					int nameColumn = managedCursor.getColumnIndex("name");
					int idColumn = managedCursor.getColumnIndex("_id");
		
					int displayColumn = 0;
					 
					// The display column is the last column whose name contains "displayName"; if
					// none matches, the index stays 0 and the first column is read.
					String sDisplayColumn = resolveColumnName(managedCursor.getColumnNames(), "displayName");
					if (!sDisplayColumn.equals(""))
						displayColumn = managedCursor.getColumnIndex(sDisplayColumn);
					
					String calName;
					String s;
					String calId;
					boolean calFollow;

					do {

						// read information
						calName = "";
						s = "";

						if (nameColumn != -1 && !managedCursor.isNull(nameColumn))
							calName = managedCursor.getString(nameColumn);
						calId = managedCursor.getString(idColumn);
						
						if (displayColumn != -1 && !managedCursor.isNull(displayColumn))
							s = managedCursor.getString(displayColumn);
							
						calFollow = Preferences.loadPrefUseCalendar(context, calId);
						
						// A non-empty name wins over the display name, so name "Work" with
						// displayName "Office" gives "Work".
						if (!calName.equals(""))
							s = calName;

						CalendarItem item = new CalendarItem(s, calId);
						item.follow=calFollow;
						
						if (followed) {
							if (item.follow) {
								ret.add(item);
							}
						} else {
							ret.add(item);
						}
					} while (managedCursor.moveToNext());
				}
				managedCursor.close();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return ret;
		
	}
	
	/**
	 * Returns the last entry of columns that contains column as a substring, or "" when none does,
	 * including for an empty array.
	 */
	private static String resolveColumnName(String[] columns, String column)
	{
		String ret="";
		
		for (int x=0; x<columns.length; x++)
		{
			if(columns[x].contains(column))
				ret = columns[x];
		}
			
		return ret;
	}

	
	/**
	 * Returns the instances in the window from now to one week ahead across followed calendars,
	 * ordered by start day and then start minute. With no followed calendars, a failed query or a
	 * null cursor, the list is empty; a row that throws while being read is skipped.
	 */
	public static ArrayList<CalendarEvent> readEvents(Context context){
		
		ArrayList<CalendarEvent> eventsList=new ArrayList<CalendarEvent>();
		
		
		 Uri.Builder builder=null;
		 
		 if (DinfoConfigure.sdk >= Build.VERSION_CODES.FROYO) {
			 builder=Uri.parse("content://com.android.calendar/instances/when").buildUpon();
		   	   }else
		   	   {
		   		builder=Uri.parse("content://calendar/instances/when").buildUpon();
		   	   }
	     
	     long now = Calendar.getInstance().getTimeInMillis();

	     // The instances/when URI takes the begin and end millis as path segments; for now=1000
	     // the path ends in /when/1000/604801000, since WEEK_IN_MILLIS is 604800000.
	     ContentUris.appendId(builder, now);
	     ContentUris.appendId(builder, now + DateUtils.WEEK_IN_MILLIS);
	     
	     
	     
	    ArrayList<CalendarItem> calendars=enumerateCalendars(context, true);
	     
	    ContentResolver cr;
	     if (calendars.size()>0) {
	    	 cr=context.getContentResolver();
	     
	     if (cr!=null){
	    	 Cursor eventCursor;
                     eventsList.clear();
	    	 String title;
			Date begin;
			Date end;
			Boolean allDay;
			long id;
	    	 
	    	 String selection=null;
	    	 try{
	    	 // makeSelection builds an OR of calendar_id tests, so ids 1 and 4 give
	    	 // "Events.calendar_id=1 or Events.calendar_id=4".
	    	 selection=makeSelection(calendars);
	     
	     eventCursor=cr.query(builder.build(),
	    		 new String[] { "title", "begin", "end","allDay" , "event_id"},selection,null,
	    	      "startDay ASC, startMinute ASC");
	     }
	    catch (Exception e)
	    {
	    	e.printStackTrace();
	    	return eventsList;
	    }
	     // A calendar app may answer with no cursor at all.
	     if (eventCursor == null)
	    	 return eventsList;
	     
	     
	     if (eventCursor.moveToFirst()){
	    	 do{
	    	 try{
	    	  title = eventCursor.getString(0);
	    	  begin = new Date(eventCursor.getLong(1));
	    	  end = new Date(eventCursor.getLong(2));
	    	  // allDay is read as text, and any value other than "0" counts as all-day; a null
	    	  // value throws here and only this row is lost.
	    	  allDay = !eventCursor.getString(3).equals("0");
	    	  id = eventCursor.getLong(4);
	    	 
	    	  // Null or empty titles are shown as the calendar_notitle string.
	    	  eventsList.add(new CalendarEvent((title == null || title.equals("") ? context.getResources().getString(R.string.calendar_notitle ) : title), begin,end, allDay, id));
	    	 }
	    	 catch (Exception e)
	    	 {
	    		 e.printStackTrace();
	    	 }
	    	 } while (eventCursor.moveToNext());
	    	 eventCursor.close();
	    	 
	     }
	     
	     else 
	     	eventCursor.close();
	     }
	     }
	   
	     return eventsList;
	}
	
	
	/**
	 * Asks the provider for one random instance in the next week from followed calendars. Returns
	 * null when no calendar is followed, the query fails, the cursor is null or no row comes back.
	 */
	public CalendarEvent readRandomEvent(Context context){
		CalendarEvent event=null;
		
		 Uri.Builder builder=null;
		 
		 if (DinfoConfigure.sdk >= Build.VERSION_CODES.FROYO) {
			 builder=Uri.parse("content://com.android.calendar/instances/when").buildUpon();
		   	   }else
		   	   {
		   		builder=Uri.parse("content://calendar/instances/when").buildUpon();
		   	   }
	     
	     long now = Calendar.getInstance().getTimeInMillis();

	     ContentUris.appendId(builder, now);
	     ContentUris.appendId(builder, now + DateUtils.WEEK_IN_MILLIS);
	     
	     
	     
	    ArrayList<CalendarItem> calendars=enumerateCalendars(context, true);
	    
	    ContentResolver cr=context.getContentResolver();
	    
	    if (calendars.size()>0)
	    if (cr!=null){
	    	 Cursor eventCursor;
	    	 String title;
			Date begin;
			Date end;
			Boolean allDay;
			long id;
	    	 
	    	 
	    	 String[] projection=new String[] { "title", "begin", "end","allDay" , "_id"};
	    	 String selection=makeSelection(calendars);
	    	 
	    	 
	    	 // Passed as the sort order, so the provider's ORDER BY becomes RANDOM() LIMIT 1 and
	    	 // at most one row comes back; the loop keeps the last row it reads.
	    	 String sortOrder="RANDOM() LIMIT 1";
	    
	    	 try{
	    	 eventCursor=cr.query(builder.build(),projection,selection,null,sortOrder);
	    	 }
	    	catch (Exception e)
	    {
	    	e.printStackTrace();
	    	return null;
	    }
	     if (eventCursor == null)
	    	 return null;
	     if (eventCursor.moveToFirst()){
	    	 do{
		    	 try{
		    	  title = eventCursor.getString(0);
		    	  begin = new Date(eventCursor.getLong(1));
		    	  end = new Date(eventCursor.getLong(2));
		    	  allDay = !eventCursor.getString(3).equals("0");
		    	  id = eventCursor.getLong(4);
		    	 
		    	   event=new CalendarEvent((title == null || title.equals("") ? context.getResources().getString(R.string.calendar_notitle ) : title), begin,end, allDay, id);

		    	 }
		    	 catch (Exception e)
		    	 {
		    		 e.printStackTrace();
		    	 }
		    	 } while (eventCursor.moveToNext());
	    	 eventCursor.close();
        	 
			} else 
	     	eventCursor.close();
	     }
	    
	     return event;
	}

	
	/**
	 * Returns null for an empty list, which would leave the query without a filter; both callers
	 * only call it when at least one calendar is followed.
	 */
	private static String  makeSelection(ArrayList<CalendarItem> calendars)
	{
		String ret="";
		
		if (calendars.size()>0){

		for (int x=0; x<calendars.size(); x++){
			ret+="Events.calendar_id="+calendars.get(x).id;
			// The " or " separator is left off after the last id.
			ret+=(x<calendars.size()-1?" or ":"");
		}
		
		return ret;
		}
		return null;
		
	}
	

	
	/**
	 * Fills in the date, month and urgency indicator. displayView CALENDAR adds a random upcoming
	 * event and CLOCK adds the digit clock. Any exception stops the update and leaves the views
	 * partly set.
	 */
	public void updateWidget(RemoteViews views, int displayView){
		
		
		
		try
		{
			String date =String.format("%d", Calendar.getInstance().get(Calendar.DAY_OF_MONTH));
			views.setTextViewText(R.id.calendarDateText, date);
			String month = DateUtils.getMonthString(Calendar.getInstance().get(Calendar.MONTH), 3).toUpperCase();
			
			
			views.setTextViewText(R.id.calendarMonthText, month);
	
			
			// The level comes from m_Events as last loaded, not from a fresh query.
			int eventLevel = getHighestEventLevel();
			
			// The large layout shows one coloured calendar image; the other layouts show three
			// LEDs, lit from green up to red as the level rises.
			if (views.getLayoutId()==R.layout.dinfo_widget_320_large){
				Log.d("TT","veliki layout");
							
				// set the image to the right one 
				if (eventLevel==3)
					views.setImageViewResource(R.id.calendarImage, R.drawable.calendar_red);
				
				if (eventLevel==2)
					views.setImageViewResource(R.id.calendarImage, R.drawable.calendar_yellow);
				
				if (eventLevel==1)
					views.setImageViewResource(R.id.calendarImage, R.drawable.calendar_green);

				if (eventLevel==0)
					views.setImageViewResource(R.id.calendarImage, R.drawable.calendar_gray);
			}
			else
			{
				Log.d("TT","mali layout");
				
				// Level 3 lights all three LEDs, and each lower level grays one more, starting
				// from the red end.
				if (eventLevel==3){
					views.setImageViewResource(R.id.calendarRedLed, R.drawable.led_red);
					views.setImageViewResource(R.id.calendarYellowLed, R.drawable.led_yellow);
					views.setImageViewResource(R.id.calendarGreenLed, R.drawable.led_green);
			
				}
				
				if (eventLevel==2)
				{
					views.setImageViewResource(R.id.calendarRedLed, R.drawable.led_gray);
					views.setImageViewResource(R.id.calendarYellowLed, R.drawable.led_yellow);
					views.setImageViewResource(R.id.calendarGreenLed, R.drawable.led_green);
					
				}
				
				if (eventLevel==1)
				{
					views.setImageViewResource(R.id.calendarRedLed, R.drawable.led_gray);
					views.setImageViewResource(R.id.calendarYellowLed, R.drawable.led_gray);
					views.setImageViewResource(R.id.calendarGreenLed, R.drawable.led_green);
				
				}
				
				if (eventLevel==0){
					views.setImageViewResource(R.id.calendarRedLed, R.drawable.led_gray);
					views.setImageViewResource(R.id.calendarYellowLed, R.drawable.led_gray);
					views.setImageViewResource(R.id.calendarGreenLed, R.drawable.led_gray);
				}
				
				
			}
			
			
			
			
			// random upcoming event view
			if (displayView==UpdateInfoService.Functionalities.CALENDAR){
				// Puts the pressed background on calendarHolder while the calendar view is shown.
				views.setInt(R.id.calendarHolder, "setBackgroundResource", R.drawable.icon_background_pressed);

				CharSequence title=m_Context.getResources().getString(R.string.calendar_no_events);
				CharSequence when="";
				CharSequence allday="";
				
				// Each update makes a fresh provider query, so the shown event can change every
				// time; with no event, the no-events title and blank time lines stay.
				CalendarEvent event= readRandomEvent(m_Context);
			
		    	if (event!=null){
		    		EventDisplayFormat formatEvent=displayFormat(event, m_Context);
		    		title=formatEvent.title;
		    		when = formatEvent.when;
		    		allday = formatEvent.allday;
		    	}
		    	views.setTextViewText(R.id.calendarEventTitle, title);
				views.setTextViewText(R.id.calendarEventWhen, when);
				views.setTextViewText(R.id.calendarEventAllDay, allday);
			}


			
			// clock view
			if (displayView==UpdateInfoService.Functionalities.CLOCK){
						
				// Drawable name pattern filled with one digit; hour 9 gives ico_clock_numbers_0
				// and ico_clock_numbers_9.
				String digits = "ico_clock_numbers_%d";			
				views.setImageViewResource(R.id.clockColon, R.drawable.ico_clock_numbers_double_point);
				Calendar cal=Calendar.getInstance();
				
				String locationTimeZoneString=TimezoneInfo.getTimezoneId(m_Context);
				TimeZone locationTimeZone = TimeZone.getTimeZone(locationTimeZoneString);
				
				
				// The clock switches to the location's time only when its zone id differs from the
				// device default and the preference allows it; the digits and colon then use the
				// orange drawables.
				if (!locationTimeZone.getID().equals(cal.getTimeZone().getID()))
				{
					if (Preferences.loadTimezoneTimeToShow(m_Context)){
						cal=TimezoneInfo.getTimezoneTime(m_Context);
						digits = "ico_clock_numbers_%d_orange";
						views.setImageViewResource(R.id.clockColon, R.drawable.ico_clock_numbers_double_point_orange);	

					}
				}
		
				m_SavedTime=cal;
				m_SavedTime.setTime(cal.getTime());
				Log.d("DD",m_SavedTime.getTime().toString()+"---"+cal.getTime().toString());
				
			
				
				int hour = m_SavedTime.get(Calendar.HOUR_OF_DAY);
				
				
			// In 12-hour mode HOUR 0 stands for 12, so 00:40 shows 12:40 AM and 13:05 shows 01:05
			// PM.
			if (!DateFormat.is24HourFormat(m_Context)) {
				hour = m_SavedTime.get(Calendar.HOUR);
				if (hour==0)
					hour = 12;
				if (cal.get(Calendar.AM_PM)==Calendar.AM)
				{
					views.setTextViewText(R.id.calendarPmAm, "AM");
				}
				else
				{
					views.setTextViewText(R.id.calendarPmAm, "PM");
				}
								
			} else {
				views.setTextViewText(R.id.calendarPmAm, "");
			}
			
			
			
				String day = String.format("%s", DateUtils.getDayOfWeekString(cal.get(Calendar.DAY_OF_WEEK), DateUtils.LENGTH_SHORT).toUpperCase());
				// The weekday goes to a different view id in each of the three known layouts; any
				// other layout gets none.
				if (views.getLayoutId()==R.layout.dinfo_widget_320)
					views.setTextViewText(R.id.calendarDayText, day);
				else
				{
					if (views.getLayoutId()==R.layout.dinfo_widget_320_large)
						views.setTextViewText(R.id.clock_title, day);
					else if (views.getLayoutId()==R.layout.dinfo_widget_320_lock)
					
					views.setTextViewText(R.id.calendarDayTextLock, day);
				}
				
				Log.d("DD",m_SavedTime.getTime().toString()+"---"+cal.getTime().toString());
				String h10s = String.format(digits, hour / 10);
				String h1s = String.format(digits, hour % 10);
				String m10s = String
						.format(digits, m_SavedTime.get(Calendar.MINUTE) / 10);
				String m1s = String.format(digits, m_SavedTime
						.get(Calendar.MINUTE) % 10);

				// getIdentifier looks the drawable up by name at run time and returns 0 when no
				// such resource exists.
				int resH10s = m_Context.getResources().getIdentifier(h10s,
						"drawable", m_Context.getPackageName());
				int resH1s = m_Context.getResources().getIdentifier(h1s,
						"drawable", m_Context.getPackageName());

				int resM10s = m_Context.getResources().getIdentifier(m10s,
						"drawable", m_Context.getPackageName());
				int resM1s = m_Context.getResources().getIdentifier(m1s,
						"drawable", m_Context.getPackageName());
				views.setImageViewResource(R.id.clockHourTenths, resH10s);
				views.setImageViewResource(R.id.clockHourOnes, resH1s);
				views.setImageViewResource(R.id.clockMinutesTenths, resM10s);
				views.setImageViewResource(R.id.clockMinutesOnes, resM1s);
				
			}
			
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		
	}
	
	/**
	 * Highest getEventLevel over m_Events; an empty list gives 0.
	 */
	private int getHighestEventLevel(){
		int level=0;

		int ret;
		for (int x=0; x<m_Events.size(); x++){
			ret = getEventLevel(m_Events.get(x));
			if (level<1 && ret == 1)
				level=1;
			if (level<2 && ret == 2)
				level=2;
			if (level<3 && ret == 3)
				level=3;
		}
		
		return level;
	}
	
	
	/**
	 * Maps the hours until the event begins to a level from 0 to 3. Integer division truncates
	 * toward zero, so 5 h 30 min gives 5 and level 2, 90 min gives 1 and level 3, and 30 h gives
	 * level 0. Events that already began give negative hours and so level 3.
	 */
	public static int getEventLevel(CalendarEvent event){
		int ret=0;
		
		long lToday = Calendar.getInstance().getTimeInMillis();
	
		long lWhen = event.begin.getTime();
		
		long diffHours = (lWhen - lToday) / (60 * 60 * 1000);
		
		if(diffHours<24)
			ret=1;
		
		if(diffHours<8)
			ret=2;
		if (diffHours < 2)
			ret=3;
			
		return ret;
	}
	
	
	/**
	 * allday is set only for all-day events; the title is copied as it stands.
	 */
	public static EventDisplayFormat displayFormat(CalendarEvent event, Context context){
		EventDisplayFormat ret=new EventDisplayFormat();
		
		ret.title=event.title;
		ret.when=formatHours(event, context);
		if (event.allday)
			ret.allday=context.getResources().getString(R.string.calendar_allday);
		
		return ret;
	}
	
	
	/**
	 * Compares the days of the year. A difference of 0 gives the today text, 1 the tomorrow text,
	 * and anything else the weekday name.
	 */
	private static String formatHours(CalendarEvent event, Context context){
		String next="";
		
		Calendar cBegin=Calendar.getInstance();
		cBegin.setTime(event.begin);
		
		Calendar cToday=Calendar.getInstance();
		
		cToday.setTime(Calendar.getInstance().getTime());
		
		// The weekday name from DAY_OF_WEEK is used only when the event is two or more days out.
		int beginDay = cBegin.get(Calendar.DAY_OF_WEEK);
		
		TimeFormat beginDate = formatAmPm(cBegin, context);
		

	    
		
	    int todayDayOfYear = cToday.get(Calendar.DAY_OF_YEAR);
	    int beginDayOfYear = cBegin.get(Calendar.DAY_OF_YEAR);
	    
	    int diffDays=beginDayOfYear-todayDayOfYear;
	    // Across new year the days of today's year are added, so Dec 31 to Jan 1 gives 1.
	    diffDays += (cBegin.get(Calendar.YEAR) - cToday.get(Calendar.YEAR)) * cToday.getActualMaximum(Calendar.DAY_OF_YEAR);
	    
	    String day= DateUtils.getDayOfWeekString(beginDay, DateUtils.LENGTH_LONG);
	    
	    // Timed events put the hour, minute and AM/PM part into the text, while all-day events use
	    // a text without a time.
	    if (diffDays==0){
	    	if (!event.allday)
	    		next=String.format(context.getResources().getString(R.string.calendar_today, beginDate.hour, beginDate.min, beginDate.part));
	    	else
	    		next=String.format(context.getResources().getString(R.string.calendar_today_allday));
	    }
	    else
	    {
	    	if (diffDays==1){
	    		if (!event.allday)
	    			next=String.format(context.getResources().getString(R.string.calendar_tomorrow, beginDate.hour, beginDate.min, beginDate.part));
	    		else
	    			next=String.format(context.getResources().getString(R.string.calendar_tomorrow_allday));
	    	}
	    	else
	    	{
	    		if (!event.allday){
	    			next=String.format(context.getResources().getString(R.string.calendar_next, day, beginDate.hour, beginDate.min, beginDate.part));
	    		}
	    		else
	    			next=String.format(context.getResources().getString(R.string.calendar_next_allday, day));
	    	}
	    }
	    return next;
	    
	}
	
	/**
	 * For 14:07:09 this gives hour "14", min "07" and sec "09" in 24-hour mode, or "02", "07",
	 * "09" with part " PM" in 12-hour mode.
	 */
	public static TimeFormat formatAmPm(Calendar cal, Context context) {
		TimeFormat ret = new TimeFormat();

		String pm = "";

				ret.min = String.format("%02d", cal.get(Calendar.MINUTE));
				ret.sec = String.format("%02d", cal.get(Calendar.SECOND));

				int hour = cal.get(Calendar.HOUR_OF_DAY);

				if (!DateFormat.is24HourFormat(context)) {
					hour = cal.get(Calendar.HOUR);
					if (hour == 0)
						hour = 12;
					if (cal.get(Calendar.AM_PM) == Calendar.AM) {
						pm = " AM";
					} else {
						pm = " PM";
					}

					ret.part = pm;
				}

				ret.hour = String.format("%02d", hour);

		return ret;

	}	
	
}
