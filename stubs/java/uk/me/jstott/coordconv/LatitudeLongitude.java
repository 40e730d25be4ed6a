// Stand-in for the coordinate class of the uk.me.jstott library, which no registry serves: only
// what DInfo calls, a point given by latitude and longitude in degrees.
package uk.me.jstott.coordconv;

public class LatitudeLongitude {
	private final double latitude;
	private final double longitude;

	public LatitudeLongitude(double latitude, double longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}
}
