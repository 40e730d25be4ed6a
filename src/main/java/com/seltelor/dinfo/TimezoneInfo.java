/*
 * Keeps the home zone id in the preferences and derives times and zone lists from it. Each
 * instance registers a receiver on its context when constructed. That receiver turns the app's
 * zone-change broadcast into a TIME_CHANGED start of UpdateInfoService, the same action
 * UtilityReceiver sends for system time changes. getZones builds a list of every zone and
 * TimezonesComparator orders it.
 */
package com.seltelor.dinfo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

/**
 * The home time zone: its id is stored in the preferences (the device zone until one is chosen),
 * the widget clock can show its time, and a change of it makes the service redraw.
 */
public class TimezoneInfo {

	private final Context m_Context;

	/**
	 * Passes the home time zone change that the settings screen broadcasts on to the service as a
	 * time change.
	 */
	private final BroadcastReceiver m_TimezoneReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Intent serviceIntent = new Intent(m_Context, UpdateInfoService.class);
			serviceIntent.setAction("com.seltelor.dinfo.TIME_CHANGED");
			m_Context.startService(serviceIntent);
		}
	};

	public TimezoneInfo(Context context) {
		m_Context = context;
		context.registerReceiver(m_TimezoneReceiver, new IntentFilter("com.seltelor.dinfo.TIMEZONE_CHANGED"));
	}

	public static String getTimezoneId(Context context) {
		String id = Preferences.loadLocation(context);
		// An empty stored id means no zone was chosen, so the device's current zone is used.
		return id.equals("") ? TimeZone.getDefault().getID() : id;
	}

	/**
	 * The current time in the home time zone.
	 */
	public static Calendar getTimezoneTime(Context context) {
		return Calendar.getInstance(TimeZone.getTimeZone(getTimezoneId(context)));
	}

	public static void updateTimezone(Context context, String id) {
		// This only stores the id. The redraw follows the TIMEZONE_CHANGED broadcast, which this
		// method does not send.
		Preferences.saveLocation(context, id);
	}

	/**
	 * Every zone the device knows, as maps with "id", "name" (the readable zone name), "gmt" (such
	 * as "GMT+05:30") and "offset" (the current offset in milliseconds, an Integer).
	 */
	@SuppressWarnings("rawtypes")
	public static List<HashMap> getZones(Context context) {
		List<HashMap> zones = new ArrayList<HashMap>();
		long now = System.currentTimeMillis();
		for (String id : TimeZone.getAvailableIDs()) {
			TimeZone tz = TimeZone.getTimeZone(id);
			// The offset is taken at this moment, so a zone now in daylight saving shows its
			// summer offset.
			int offset = tz.getOffset(now);
			int minutes = Math.abs(offset) / 60000;
			HashMap<String, Object> zone = new HashMap<String, Object>();
			zone.put("id", id);
			zone.put("name", tz.getDisplayName(tz.inDaylightTime(new java.util.Date(now)), TimeZone.LONG));
			// -12600000 ms gives 210 minutes, so "GMT-03:30". The sign comes from the offset and
			// the digits from its absolute value.
			zone.put("gmt", String.format("GMT%s%02d:%02d", offset < 0 ? "-" : "+", minutes / 60, minutes % 60));
			zone.put("offset", offset);
			zones.add(zone);
		}
		return zones;
	}

	/**
	 * Orders zone maps by one key: numbers by value, anything else by its text.
	 */
	@SuppressWarnings("rawtypes")
	public static class TimezonesComparator implements Comparator<HashMap> {
		private final String m_Key;

		public TimezonesComparator(String key) {
			m_Key = key;
		}

		@SuppressWarnings("unchecked")
		public int compare(HashMap a, HashMap b) {
			Object x = a.get(m_Key);
			Object y = b.get(m_Key);
			// Two Integers or two Strings compare by their own order. A null or a type mismatch
			// falls back to text, where null reads "null". Sorting by "gmt" puts every GMT+ zone
			// before every GMT- zone, because '+' sorts before '-'.
			if (x instanceof Comparable && x.getClass().isInstance(y))
				return ((Comparable) x).compareTo(y);
			return String.valueOf(x).compareTo(String.valueOf(y));
		}
	}
}
