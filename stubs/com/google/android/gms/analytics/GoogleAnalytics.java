package com.google.android.gms.analytics;

import android.content.Context;

/**
 * Stand-in for Google Analytics v4 (play-services-analytics). Universal Analytics is shut down, so
 * no tracking service is contacted: trackers build their hits and only log them.
 */
public class GoogleAnalytics {

	private static GoogleAnalytics sInstance;

	private boolean mAppOptOut;

	private GoogleAnalytics() {
	}

	public static synchronized GoogleAnalytics getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new GoogleAnalytics();
		}
		return sInstance;
	}

	public Tracker newTracker(String trackingId) {
		return new Tracker(this, trackingId);
	}

	public void setAppOptOut(boolean optOut) {
		mAppOptOut = optOut;
	}

	public boolean getAppOptOut() {
		return mAppOptOut;
	}
}
