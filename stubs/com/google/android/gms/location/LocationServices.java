package com.google.android.gms.location;

import android.content.Context;

/**
 * Stand-in for the fused location entry point of play-services-location. The real client needs
 * Google Play services on the device; this one reads the platform LocationManager instead.
 */
public class LocationServices {

	private LocationServices() {
	}

	public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
		return new FusedLocationProviderClient(context);
	}
}
