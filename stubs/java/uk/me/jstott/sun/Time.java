// Stand-in for the time-of-day class of the uk.me.jstott library, which no registry serves: only
// what DInfo calls.
package uk.me.jstott.sun;

public class Time {
	private final int hours;
	private final int minutes;
	private final int seconds;

	public Time(int hours, int minutes, int seconds) {
		this.hours = hours;
		this.minutes = minutes;
		this.seconds = seconds;
	}

	public int getHours() {
		return hours;
	}

	public int getMinutes() {
		return minutes;
	}

	/** "HH:mm", as the weather screen shows sunrise and sunset. */
	@Override
	public String toString() {
		return String.format("%02d:%02d", hours, minutes);
	}
}
