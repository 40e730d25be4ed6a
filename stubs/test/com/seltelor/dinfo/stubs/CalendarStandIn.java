// Stand-in for the device's calendar app, a host app that these machines lack: a ContentProvider
// for the authority com.android.calendar over an in-memory SQLite database. It answers the two
// queries DInfo sends (calendars, and instances/when/<begin>/<end> with the caller's projection,
// selection on "Events.calendar_id" and sort order) from the calendars and events inserted through
// it, and notifies content://com.android.calendar/calendars on every change.
package com.seltelor.dinfo.stubs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.util.Calendar;
import java.util.List;

public class CalendarStandIn extends ContentProvider {
	public static final String AUTHORITY = "com.android.calendar";
	public static final Uri CALENDARS = Uri.parse("content://" + AUTHORITY + "/calendars");
	public static final Uri EVENTS = Uri.parse("content://" + AUTHORITY + "/events");

	private SQLiteDatabase db;

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE calendars (_id INTEGER PRIMARY KEY, name TEXT, calendar_displayName TEXT)");
		db.execSQL("CREATE TABLE events (_id INTEGER PRIMARY KEY, calendar_id INTEGER, title TEXT, dtstart INTEGER,"
				+ " dtend INTEGER, allDay INTEGER, startDay INTEGER, startMinute INTEGER)");
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		List<String> path = uri.getPathSegments();
		if (path.get(0).equals("calendars"))
			return db.query("calendars", projection, selection, selectionArgs, null, null, sortOrder);
		if (path.size() == 4 && path.get(0).equals("instances") && path.get(1).equals("when")) {
			String instances = "(SELECT _id, _id AS event_id, calendar_id, title, dtstart AS begin, dtend AS end, allDay,"
					+ " startDay, startMinute FROM events WHERE dtstart <= " + Long.parseLong(path.get(3))
					+ " AND dtend >= " + Long.parseLong(path.get(2)) + ") AS Events";
			return db.query(instances, projection, selection, selectionArgs, null, null, sortOrder);
		}
		throw new IllegalArgumentException("Unknown URI " + uri);
	}

	/**
	 * Calendars take _id, name and calendar_displayName; events take calendar_id, title, dtstart,
	 * dtend (milliseconds) and allDay (0 or 1).
	 */
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		String table = uri.getPathSegments().get(0);
		if (table.equals("events")) {
			Calendar start = Calendar.getInstance();
			start.setTimeInMillis(values.getAsLong("dtstart"));
			values.put("startDay", start.get(Calendar.YEAR) * 1000 + start.get(Calendar.DAY_OF_YEAR));
			values.put("startMinute", start.get(Calendar.HOUR_OF_DAY) * 60 + start.get(Calendar.MINUTE));
		}
		long id = db.insertOrThrow(table, null, values);
		getContext().getContentResolver().notifyChange(CALENDARS, null);
		return Uri.withAppendedPath(uri, String.valueOf(id));
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int count = db.delete(uri.getPathSegments().get(0), selection, selectionArgs);
		getContext().getContentResolver().notifyChange(CALENDARS, null);
		return count;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("the calendar stand-in is not updated");
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}
}
