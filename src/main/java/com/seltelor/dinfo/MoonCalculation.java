/*
 * Measures the days from a fixed new moon to noon UTC of the given day, folds them into one lunar
 * cycle and scales the result to eight steps.
 */
package com.seltelor.dinfo;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * Moon phase of a calendar day, as an index into the 8-entry moon arrays: 0 new moon, 2 first
 * quarter, 4 full moon, 6 last quarter.
 */
public class MoonCalculation {
	/** Mean length of a lunar cycle in days. */
	private static final double SYNODIC_MONTH = 29.530588853;
	/** A known new moon: 2000-01-06 18:14 UTC. */
	private static final long KNOWN_NEW_MOON = utcMillis(2000, 1, 6, 18, 14);

	private static long utcMillis(int year, int month, int day, int hour, int minute) {
		Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		// clear zeroes the seconds and milliseconds, and month - 1 matches Calendar's zero-based
		// months.
		c.clear();
		c.set(year, month - 1, day, hour, minute);
		return c.getTimeInMillis();
	}

	/**
	 * month runs from 1 to 12. The phase is taken at noon UTC of that day and rounded to the
	 * nearest of the eight phases.
	 */
	public static int moonPhase(int year, int month, int day) {
		double days = (utcMillis(year, month, day, 12, 0) - KNOWN_NEW_MOON) / 86400000.0;
		double age = days % SYNODIC_MONTH;
		// Java's % keeps the sign of the dividend, so a day before the known new moon gives a
		// negative age, which is moved back into the cycle.
		if (age < 0)
			age += SYNODIC_MONTH;
		// An age of 14.77 days gives 4.0 + 0.5, so phase 4. An age of 28 days gives 8.09, which
		// floors to 8, and % 8 turns that into 0.
		return (int) Math.floor(age / SYNODIC_MONTH * 8 + 0.5) % 8;
	}
}
