/*
 * Asks LocationManager about the GPS and network providers. Location counts as on if either
 * provider is enabled, and coordinates come from whichever provider's last known fix has the later
 * timestamp.
 */
package com.zentefen.texas;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

/**
 * Location for the game: whether a location provider is on, and the newest last known position.
 */
public class GamesofaLBS {
	private static final String[] PROVIDERS = { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER };
	private LocationManager mLocationManager;

	public GamesofaLBS(Context context) {
		mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	public boolean getLocationServicesEnabled() {
		for (String provider : PROVIDERS) {
			if (mLocationManager.isProviderEnabled(provider)) {
				return true;
			}
		}
		return false;
	}

	public double getLatitude() {
		Location location = getNewestLocation();
		// If neither provider has a fix, both coordinates read 0.
		return (location == null) ? 0 : location.getLatitude();
	}

	public double getLongitude() {
		Location location = getNewestLocation();
		return (location == null) ? 0 : location.getLongitude();
	}

	private Location getNewestLocation() {
		Location newest = null;
		for (String provider : PROVIDERS) {
			Location location = mLocationManager.getLastKnownLocation(provider);
			// The comparison is strict, so on equal times the GPS fix, checked first, is kept;
			// times 1 and 2 pick the network fix.
			if (location != null && (newest == null || location.getTime() > newest.getTime())) {
				newest = location;
			}
		}
		return newest;
	}
}
