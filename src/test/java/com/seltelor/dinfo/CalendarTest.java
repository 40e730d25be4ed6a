/*
 * Checks the calendar tab, the settings calendar list and CalendarInfo's rules against
 * CalendarStandIn, filled through Host. Each test starts with calendar 1 "Personal", calendar 2
 * "Work", a 24-hour clock and a now taken at setup. Events are added at offsets from that now.
 * host.run then lets the app's updates and service starts finish before the views are read.
 */
package com.seltelor.dinfo;

import static com.seltelor.dinfo.Host.text;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Settings;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;

import com.seltelor.dinfo.stubs.CalendarStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CalendarTest {
	private Host host;
	private long now;

	@Before
	public void setUp() {
		host = new Host();
		host.calendar();
		host.calendarCalendar(1, "Personal");
		host.calendarCalendar(2, "Work");
		now = System.currentTimeMillis();
		// The 24-hour setting makes times read "23:59"; the display test switches it to 12 to
		// check AM and PM.
		Settings.System.putString(host.app.getContentResolver(), Settings.System.TIME_12_24, "24");
	}

	private CalendarTabActivity openCalendarTab() {
		Intent intent = new Intent(host.app, CalendarTabActivity.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 1);
		// setup takes the tab through create, start and resume, so its views are filled before
		// they are read.
		return Robolectric.buildActivity(CalendarTabActivity.class, intent).setup().get();
	}

	private static List<String> rows(ListView list) {
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			// Each row reads title|all-day text|LED resource id, so a timed event has an empty
			// middle part.
			rows.add(text(row, R.id.calendarViewEventTitle) + "|" + text(row, R.id.calendarViewEventAllDay) + "|"
					+ Host.image(row, R.id.calendarViewEventLed));
		}
		return rows;
	}

	@Test
	public void theCalendarTabShowsTheDayAndTheComingWeeksEvents() throws Exception {
		CalendarTabActivity tab = openCalendarTab();
		View root = tab.getWindow().getDecorView();
		Calendar today = Calendar.getInstance();
		assertEquals(DateUtils.getDayOfWeekString(today.get(Calendar.DAY_OF_WEEK), DateUtils.LENGTH_LONG) + ",", text(root, R.id.calendarNameDay));
		assertEquals(String.valueOf(today.get(Calendar.YEAR)), text(root, R.id.calendarGeneralYear));
		assertEquals(DateUtils.getMonthString(today.get(Calendar.MONTH), DateUtils.LENGTH_LONG), text(root, R.id.calendarGeneralMonth));
		assertEquals(String.format("%2d", today.get(Calendar.DAY_OF_MONTH)), text(root, R.id.calendarGeneralDay));
		int year = today.get(Calendar.YEAR);
		// The Gregorian rule: a year divisible by 4 is leap unless it is divisible by 100 but not
		// by 400.
		boolean leap = year % 4 == 0 && (year % 100 != 0 || year % 400 == 0);
		assertEquals(leap ? "This is a leap year" : "This is not a leap year", text(root, R.id.calendarGeneralLeap));
		// No events exist yet, so the no-data view shows.
		assertEquals(View.VISIBLE, tab.findViewById(R.id.calendarGeneralNoDataAvailable).getVisibility());

		// A CalendarInfo is made on the app before the events go in. host.run then drains the
		// looper and the service starts so that the open tab shows them.
		new CalendarInfo(host.app);
		host.calendarEvent(1, "Dentist", now + 3600000L, now + 7200000L, false);
		host.calendarEvent(2, "Offsite", now + 50 * 3600000L, now + 74 * 3600000L, true);
		// Thirty days ahead is outside the listed range, so this event must not appear in the
		// rows.
		host.calendarEvent(1, "Next month", now + 30 * DateUtils.DAY_IN_MILLIS, now + 31 * DateUtils.DAY_IN_MILLIS, false);
		host.run();
		ListView list = (ListView) tab.findViewById(R.id.calendarGeneralEventsList);
		assertEquals(View.GONE, tab.findViewById(R.id.calendarGeneralNoDataAvailable).getVisibility());
		// The timed event an hour away shows a red LED and no all-day text. The all-day event two
		// days away shows "All day" and a gray LED.
		assertEquals(java.util.Arrays.asList("Dentist||" + R.drawable.led_red, "Offsite|All day|" + R.drawable.led_gray), rows(list));

		// Clicking the first row must start a view of that event, with its start passed as
		// beginTime.
		list.performItemClick(null, 0, 0);
		Intent open = shadowOf(tab).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		assertTrue(open.getDataString().startsWith("content://com.android.calendar/events/"));
		assertEquals(now + 3600000L, open.getLongExtra("beginTime", 0));

		tab.OnCallendarHeaderClick(null);
		assertTrue(shadowOf(tab).getNextStartedActivity().getDataString().startsWith("content://com.android.calendar/time/"));

		// Opened with no extras the tab still starts, and a closed tab lets go of its receiver.
		int receivers = shadowOf(host.app).getRegisteredReceivers().size();
		// Built without an intent, so there is no widget id. Destroying it must unregister what
		// creating it registered.
		Robolectric.buildActivity(CalendarTabActivity.class).setup().destroy();
		assertEquals(receivers, shadowOf(host.app).getRegisteredReceivers().size());
		// A calendar app that gives no cursor for the events leaves the tab without them.
		Robolectric.setupContentProvider(NoEventCursor.class, CalendarStandIn.AUTHORITY);
		// Calendar 1 is added again to the newly registered provider, and the tab must still open
		// and show the year.
		host.calendarCalendar(1, "Personal");
		assertEquals(String.valueOf(year), text(openCalendarTab().getWindow().getDecorView(), R.id.calendarGeneralYear));
	}

	/** The calendar app, answering the event query with no cursor. */
	public static class NoEventCursor extends CalendarStandIn {
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			// Returns null only for the instances query, so calendars still list while events
			// cannot be read.
			return uri.getPath().startsWith("/instances") ? null : super.query(uri, projection, selection, selectionArgs, sortOrder);
		}
	}

	@Test
	public void theSettingsCalendarListFollowsAndUnfollowsCalendars() throws Exception {
		host.calendarEvent(1, "Dentist", now + 3600000L, now + 7200000L, false);
		host.calendarEvent(2, "Review", now + 5 * 3600000L, now + 6 * 3600000L, false);
		// Widget 1 is placed and drawn so that the LED checks further down have a widget to read.
		host.place(1, DInfoWidgetProvider.class, R.layout.dinfo_widget_320_empty);
		host.update(DInfoWidgetProvider.class, 1);
		CalendarTabActivity tab = openCalendarTab();
		ListView events = (ListView) tab.findViewById(R.id.calendarGeneralEventsList);
		assertEquals(2, events.getAdapter().getCount());

		Intent intent = new Intent(host.app, DinfoConfigure.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 1)
				.putExtra(DinfoConfigure.SELECT_TAB, 3);
		DinfoConfigure settings = Robolectric.buildActivity(DinfoConfigure.class, intent).setup().get();
		ListView calendars = (ListView) settings.findViewById(R.id.calendarList);
		// populateItems makes the list create its rows so getChildAt can reach them. Row 0 is
		// calendar 1.
		shadowOf(calendars).populateItems();
		assertEquals(2, calendars.getChildCount());
		assertEquals("Work", text(calendars.getChildAt(1), R.id.toptext));
		CheckBox follow = (CheckBox) calendars.getChildAt(0).findViewById(R.id.calendarCheck);
		assertTrue(follow.isChecked());
		follow.performClick();
		assertFalse(Preferences.loadPrefUseCalendar(host.app, "1"));
		// The unfollow reaches the open tab only after host.run, and then only the calendar 2
		// event is left.
		host.run();
		assertEquals(1, events.getAdapter().getCount());
		assertEquals("Review", ((CalendarEvent) events.getAdapter().getItem(0)).title);
		host.update(DInfoWidgetProvider.class, 1);
		// With the event an hour away gone, the red LED is gray, and the one left five hours away
		// lights the yellow LED.
		assertEquals(R.drawable.led_gray, Host.image(host.widget(1), R.id.calendarRedLed));
		assertEquals(R.drawable.led_yellow, Host.image(host.widget(1), R.id.calendarYellowLed));

		follow.performClick();
		assertTrue(Preferences.loadPrefUseCalendar(host.app, "1"));
	}

	// ---- calendar rules ----

	private static Date at(int daysAhead, int hour, int minute) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_YEAR, daysAhead);
		// Seconds and milliseconds keep their current values; only the day, hour and minute are
		// set.
		c.set(Calendar.HOUR_OF_DAY, hour);
		c.set(Calendar.MINUTE, minute);
		return c.getTime();
	}

	@Test
	public void eventTimesReadTodayTomorrowOrTheWeekdayInTheClocksForm() {
		Calendar in3 = Calendar.getInstance();
		in3.setTime(at(3, 9, 5));
		String weekday = DateUtils.getDayOfWeekString(in3.get(Calendar.DAY_OF_WEEK), DateUtils.LENGTH_LONG);
		// A timed event reads a day word plus the time: Today, Tomorrow, or the weekday name for
		// three days ahead.
		assertEquals("Today 23:59", CalendarInfo.displayFormat(new CalendarEvent("a", at(0, 23, 59), null, false, 1), host.app).when);
		assertEquals("Tomorrow 07:30", CalendarInfo.displayFormat(new CalendarEvent("a", at(1, 7, 30), null, false, 1), host.app).when);
		assertEquals(weekday + " 09:05", CalendarInfo.displayFormat(new CalendarEvent("a", at(3, 9, 5), null, false, 1), host.app).when);
		// An all-day event gives only the day word, with "All day" in the separate allday field.
		EventDisplayFormat allDay = CalendarInfo.displayFormat(new CalendarEvent("a", at(1, 0, 0), null, true, 1), host.app);
		assertEquals("Tomorrow", allDay.when);
		assertEquals("All day", allDay.allday);
		assertEquals("Today", CalendarInfo.displayFormat(new CalendarEvent("a", at(0, 0, 0), null, true, 1), host.app).when);
		assertEquals(weekday, CalendarInfo.displayFormat(new CalendarEvent("a", at(3, 0, 0), null, true, 1), host.app).when);
		Settings.System.putString(host.app.getContentResolver(), Settings.System.TIME_12_24, "12");
		assertEquals("Tomorrow 07:30 AM", CalendarInfo.displayFormat(new CalendarEvent("a", at(1, 7, 30), null, false, 1), host.app).when);
		// The 12-hour form pads the hour, mapping 00:10 to 12:10 AM and 13:10 to 01:10 PM.
		assertEquals("Tomorrow 12:10 AM", CalendarInfo.displayFormat(new CalendarEvent("a", at(1, 0, 10), null, false, 1), host.app).when);
		assertEquals("Tomorrow 01:10 PM", CalendarInfo.displayFormat(new CalendarEvent("a", at(1, 13, 10), null, false, 1), host.app).when);
	}

	@Test
	public void onlyFollowedCalendarsAreListedAndQueried() {
		// An empty title must be shown as the calendar_notitle string.
		host.calendarEvent(1, "", now + 3600000L, now + 7200000L, false);
		host.calendarEvent(2, "Review", now + 3600000L, now + 7200000L, false);
		host.calendarCalendar(3, "Family");
		host.calendarEvent(3, "Dinner", now + 7200000L, now + 9000000L, false);
		Preferences.savePrefUseCalendar(host.app, false, "2");
		// false lists every calendar; true lists only the followed ones, here 1 and 3 in that
		// order.
		assertEquals(3, CalendarInfo.enumerateCalendars(host.app, false).size());
		List<CalendarItem> followed = CalendarInfo.enumerateCalendars(host.app, true);
		assertEquals(2, followed.size());
		assertEquals("Family", followed.get(1).name);
		ArrayList<CalendarEvent> events = CalendarInfo.readEvents(host.app);
		// Only calendars 1 and 3 are queried, so the calendar 2 event is missing. The untitled
		// event comes first because it starts an hour before the dinner.
		assertEquals(2, events.size());
		assertEquals(host.app.getString(R.string.calendar_notitle), events.get(0).title);
		assertEquals("Dinner", events.get(1).title);
		Preferences.savePrefUseCalendar(host.app, false, "1");
		Preferences.savePrefUseCalendar(host.app, false, "3");
		assertTrue(CalendarInfo.readEvents(host.app).isEmpty());
		// With nothing followed there are no events and no random event to show.
		assertNull(new CalendarInfo(host.app).readRandomEvent(host.app));
	}

	@Test
	public void theWeekCarriesItsEnglishOrdinal() {
		int week = Calendar.getInstance().get(Calendar.WEEK_OF_YEAR);
		// 11 to 13 take "th"; otherwise the last digit decides, giving 1st, 22nd, 3rd and 14th.
		String suffix = (week % 100 >= 11 && week % 100 <= 13) ? "th" : new String[] {"th", "st", "nd", "rd", "th", "th", "th", "th", "th", "th"}[week % 10];
		assertEquals(week + suffix + " week", text(openCalendarTab().getWindow().getDecorView(), R.id.calendarGeneralWeek));
	}
}
