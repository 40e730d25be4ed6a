// Stand-in for the sunrise and sunset calculator of the uk.me.jstott library, which no registry
// serves: only what DInfo calls, handing the work to com.luckycatlabs SunriseSunsetCalculator
// (official zenith).
package uk.me.jstott.sun;

import com.luckycatlabs.sunrisesunset.SunriseSunsetCalculator;
import com.luckycatlabs.sunrisesunset.dto.Location;

import java.util.Calendar;
import java.util.TimeZone;

import uk.me.jstott.coordconv.LatitudeLongitude;

public class Sun {

	/**
	 * Local time of sunrise on the day of date at the place. The zone already carries daylight
	 * saving time for that day, so the flag adds nothing. Throws IllegalStateException where the
	 * sun does not rise that day.
	 */
	public static Time sunriseTime(Calendar date, LatitudeLongitude place, TimeZone zone, boolean daylightSaving) {
		return toTime(calculator(place, zone).getOfficialSunriseCalendarForDate(date), zone);
	}

	/** Local time of sunset, as sunriseTime. */
	public static Time sunsetTime(Calendar date, LatitudeLongitude place, TimeZone zone, boolean daylightSaving) {
		return toTime(calculator(place, zone).getOfficialSunsetCalendarForDate(date), zone);
	}

	private static SunriseSunsetCalculator calculator(LatitudeLongitude place, TimeZone zone) {
		return new SunriseSunsetCalculator(new Location(place.getLatitude(), place.getLongitude()), zone);
	}

	private static Time toTime(Calendar time, TimeZone zone) {
		if (time == null)
			throw new IllegalStateException("no sunrise or sunset on this day");
		Calendar local = Calendar.getInstance(zone);
		local.setTimeInMillis(time.getTimeInMillis());
		return new Time(local.get(Calendar.HOUR_OF_DAY), local.get(Calendar.MINUTE), local.get(Calendar.SECOND));
	}
}
