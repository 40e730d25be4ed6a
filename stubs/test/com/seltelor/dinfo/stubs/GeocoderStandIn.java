// Stand-in for the device's geocoder service: Robolectric's own keeps its answers per Geocoder
// object, while DInfo makes a new one for each lookup. This one answers every Geocoder from the
// places the host gives it: by position, the places nearest first; by name, the places whose
// locality, area or country holds the name. With no places it fails as an offline service does.
package com.seltelor.dinfo.stubs;

import android.location.Address;
import android.location.Geocoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

@Implements(Geocoder.class)
public class GeocoderStandIn {
	private static final List<Address> places = new ArrayList<Address>();

	public static void setPlaces(List<Address> addresses) {
		places.clear();
		places.addAll(addresses);
	}

	@Resetter
	public static void reset() {
		places.clear();
	}

	@Implementation
	protected static boolean isPresent() {
		return true;
	}

	@Implementation
	protected List<Address> getFromLocation(final double latitude, final double longitude, int maxResults) throws IOException {
		if (places.isEmpty())
			throw new IOException("geocoder service not available");
		List<Address> sorted = new ArrayList<Address>(places);
		sorted.sort(Comparator.comparingDouble(a -> Math.pow(a.getLatitude() - latitude, 2) + Math.pow(a.getLongitude() - longitude, 2)));
		return sorted.subList(0, Math.min(maxResults, sorted.size()));
	}

	@Implementation
	protected List<Address> getFromLocationName(String name, int maxResults) throws IOException {
		if (places.isEmpty())
			throw new IOException("geocoder service not available");
		String wanted = name.toLowerCase(Locale.ROOT);
		List<Address> found = new ArrayList<Address>();
		for (Address a : places)
			if (found.size() < maxResults && (a.getLocality() + " " + a.getAdminArea() + " " + a.getCountryName())
					.toLowerCase(Locale.ROOT).contains(wanted))
				found.add(a);
		return found;
	}
}
