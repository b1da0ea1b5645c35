package com.google.android.gms.analytics;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the Google Analytics v4 Tracker: a hit is completed with the tracking id and the
 * current screen name, then logged under the tag "GAv4" instead of being sent. Nothing is logged
 * while the app is opted out.
 */
public class Tracker {

	private static final String TAG = "GAv4";

	private final GoogleAnalytics mAnalytics;
	private final String mTrackingId;
	private String mScreenName;

	Tracker(GoogleAnalytics analytics, String trackingId) {
		mAnalytics = analytics;
		mTrackingId = trackingId;
	}

	public void setScreenName(String screenName) {
		mScreenName = screenName;
	}

	public void send(Map<String, String> params) {
		if (mAnalytics.getAppOptOut()) {
			return;
		}
		Map<String, String> hit = new HashMap<String, String>(params);
		hit.put("&tid", mTrackingId);
		if (mScreenName != null) {
			hit.put("&cd", mScreenName);
		}
		Log.i(TAG, "Hit not sent: " + hit);
	}
}
