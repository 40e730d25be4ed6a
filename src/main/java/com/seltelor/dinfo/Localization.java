/*
 * Both conversions go through parseDouble. It trims the text and, unless told the text is
 * invariant, turns every comma into a dot before calling Double.parseDouble.
 */
package com.seltelor.dinfo;

import java.util.Locale;

/**
 * Reads back numbers that were stored with "%f" in the default locale, whose decimal separator may
 * be a dot or a comma, and writes them with a dot for URLs.
 */
public class Localization {

	/**
	 * Parses a number stored in the default locale. An empty or unreadable value throws
	 * NumberFormatException.
	 */
	public static double parseDouble(String value) {
		return parseDouble(value, false);
	}

	/**
	 * With invariant true the value already uses a dot (feeds, URLs), so a comma is not read as
	 * the decimal separator.
	 */
	public static double parseDouble(String value, boolean invariant) {
		String s = value.trim();
		if (!invariant)
			s = s.replace(',', '.');
		return Double.parseDouble(s);
	}

	/**
	 * "45,500000" gives "45.500000". An empty or unreadable value gives "".
	 */
	public static String formatDoubleString(String value) {
		try {
			// Locale.US keeps a dot whatever the default locale. A null value throws from trim,
			// and that exception is not caught here.
			return String.format(Locale.US, "%f", parseDouble(value));
		} catch (NumberFormatException e) {
			return "";
		}
	}
}
