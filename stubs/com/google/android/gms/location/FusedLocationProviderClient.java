package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/**
 * Stand-in for the play-services-location FusedLocationProviderClient, without Google Play
 * services: the last location is the platform LocationManager's last known GPS fix, else the
 * network one, else null. The task is already complete when returned.
 */
public class FusedLocationProviderClient {

	private final LocationManager mLocationManager;

	FusedLocationProviderClient(Context context) {
		mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	public Task<Location> getLastLocation() {
		try {
			Location location = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			if (location == null) {
				location = mLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			}
			return Tasks.forResult(location);
		} catch (SecurityException e) {
			// Without the location permission the real client fails its task the same way.
			return Tasks.forException(e);
		}
	}
}
