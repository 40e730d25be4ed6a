/*
 * Turns timestamps into localized today, yesterday or N-days labels through
 * CalendarInfo.formatAmPm, parses date strings with English day and month names, and decides
 * whether the stored latitude and longitude are currently between sunrise and sunset.
 */
package com.seltelor.dinfo;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import uk.me.jstott.coordconv.LatitudeLongitude;
import uk.me.jstott.sun.Sun;
import uk.me.jstott.sun.Time;

public class DateConversions {

	/**
	 * Returns "" for 0 or negative input. The time elapsed today is subtracted, and whole days
	 * are counted back from today's midnight. At 10:00 now, 30 h ago gives 20 h, so days is 1
	 * ("yesterday"). 50 h ago gives 40 h, so days is 2. 5 h ago gives -5 h, so the result is "today".
	 */
	public static String formatStringFromMiliseconds(Context context, long milis){
		String ret = "";
		
		if (milis > 0){
			Calendar now  = Calendar.getInstance();
			Calendar calLast = Calendar.getInstance();	
			calLast.setTime(new Date(milis));
	  	
			long diff = (now.getTimeInMillis() - calLast.getTimeInMillis()) / 1000;
	    			    
	    	diff -= now.get(Calendar.HOUR_OF_DAY) * 3600 + now.get(Calendar.MINUTE) * 60 + now.get(Calendar.SECOND);
	    	int days = 0;
	    	if (diff > 0){
	    		days = (int) (diff / 86400) + 1;
	    	}
	  
	    	String lastUpdate = "";
	  
	    	CalendarInfo.TimeFormat lastTime = CalendarInfo.formatAmPm(calLast, context);
	    	if (days == 0){
	    		lastUpdate = String.format(context.getResources().getString(R.string.calendar_today), lastTime.hour, lastTime.min, lastTime.part);
	    	}
	    	else
	    	{
	    		if (days == 1)
	    		{
	    			lastUpdate = String.format(context.getResources().getString(R.string.calendar_yesterday), lastTime.hour, lastTime.min, lastTime.part);
	    		}else{
	    			lastUpdate = String.format(context.getResources().getString(R.string.calendar_last), days, lastTime.hour, lastTime.min, lastTime.part);
	    		}
	    	}
	    	
	    	ret = lastUpdate;
		}
		
		return ret;
	}
	
	/**
	 * Uses the numeric offset pattern Z when the last three characters are digits, as in "+0200",
	 * and the zone name pattern z otherwise, as in "GMT". On any failure, including input shorter
	 * than three characters, the current time is returned.
	 */
	public static Calendar convertStringToCalendar(String date){
		Calendar cal = Calendar.getInstance();
		
		try{
			String df = "EEE, dd MMM yyyy HH:mm:ss z";
			if (date.substring(date.length() - 3).matches("-?\\d+(\\.\\d+)?")){
				df = "EEE, dd MMM yyyy HH:mm:ss Z";
			}
			
			SimpleDateFormat sdf = new SimpleDateFormat(df, Locale.ENGLISH);
			Date newDate = sdf.parse(date);
			
			cal.setTime(newDate);
		}
		catch (Exception e){
			e.printStackTrace();
		}
		
		return cal;
	}
	
	/**
	 * Also returns true when reading the coordinates or the sun calculation throws.
	 */
	public static boolean isDayTime(Context context){
		boolean ret = true;
		
		try{
			TimeZone timeZone = TimeZone.getDefault();
			double latitude = Localization.parseDouble(Preferences.loadPrefLatitude(context));
			double longitude = Localization.parseDouble(Preferences.loadPrefLongitude(context));
						
			Calendar cal = Calendar.getInstance();
			// Passed on so sunrise and sunset come out in the default zone's local clock with
			// daylight saving applied.
			boolean dts = timeZone.inDaylightTime(cal.getTime());
			 
			LatitudeLongitude ll = new LatitudeLongitude(latitude, longitude);
			Time sunriseTime = Sun.sunriseTime(cal, ll, timeZone, dts);
			Time sunsetTime = Sun.sunsetTime(cal, ll, timeZone, dts);
			
			
			Time now = new Time( cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), cal.get(Calendar.SECOND));
			
			// Compares hours and minutes only: with sunrise 06:30, 06:29 is night and 06:30 is
			// day; with sunset 19:45, 19:45 still counts as day and 19:46 does not.
			if (!(now.getHours() > sunriseTime.getHours() || (now.getHours() == sunriseTime.getHours() && now.getMinutes() >= sunriseTime.getMinutes()))){
				ret = false;
			}
			else if (!(now.getHours() < sunsetTime.getHours() || (now.getHours() == sunsetTime.getHours() && now.getMinutes() <= sunsetTime.getMinutes()))){
				ret = false;
			}
		}
		catch (Exception e){
			e.printStackTrace();
		}
		
		return ret;
	}
}
