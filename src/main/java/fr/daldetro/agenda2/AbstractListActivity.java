/*
 * Base list screen that holds the shared preferences and the analytics tracker. It routes top-bar
 * clicks and menu actions to ActivityUtils, logging each as an analytics event first. initSettings
 * must run before initAnalytics, because the tracker is started with mSettings, and
 * finishAnalytics ends that tracker.
 */
package fr.daldetro.agenda2;

import android.app.ListActivity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;

import com.google.android.gms.analytics.Tracker;

public class AbstractListActivity extends ListActivity {

	protected Tracker mTracker;
	protected SharedPreferences mSettings;

	protected void initSettings() {
		mSettings = PreferenceManager.getDefaultSharedPreferences(this);
	}

	protected void initAnalytics() {
		mTracker = Analytics.startTracker(this, mSettings);
	}

	protected void finishAnalytics() {
		Analytics.finishTracker(this, mTracker);
	}

	/**
	 * Both tracking helpers pass mTracker as it is, so they rely on initAnalytics having run.
	 */
	protected void trackPageView(String page) {
		Analytics.trackPageView(mTracker, page);
	}

	protected void trackEvent(String category, String action, String label, long value) {
		Analytics.trackEvent(mTracker, category, action, label, value);
	}

	public void logoClick(View view) {
		trackEvent("TopControlBar", "Click", "Logo", 0);
		startMainActivity();
	}

	protected void startMainActivity() {
		ActivityUtils.startMainActivity(this);
	}

	protected void doSearch() {
		trackEvent("MainContextMenu", "Select", "Search", 0);
		ActivityUtils.search(this);
	}

	protected void doSettings() {
		trackEvent("MainContextMenu", "Select", "Settings", 0);
		ActivityUtils.preferences(this);
	}

	protected void doQuit() {
		trackEvent("MainContextMenu", "Select", "Quit", 0);
		ActivityUtils.quit(this);
	}

	/**
	 * Acts only when showHeader is false and a top control bar exists. It hides header_layout, or
	 * the logo when that layout is absent, plus any last-update view, while the bar itself stays
	 * visible.
	 */
	protected void showHeader(boolean showHeader) {
		if (!showHeader) {
			final View header = findViewById(R.id.top_control_bar);
			if (header != null) {
				View headerLayout = findViewById(R.id.header_layout);
				if (headerLayout == null) {
					View logo = findViewById(R.id.logo);
					logo.setVisibility(View.GONE);
				} else {
					headerLayout.setVisibility(View.GONE);
				}

				final View update = findViewById(R.id.lastupdate);
				if (update != null) {
					update.setVisibility(View.GONE);
				}
			}
		}
	}

	/**
	 * Acts only when showFooter is false. The bar becomes INVISIBLE, so it keeps its space, while
	 * bottom_control_layout, if present, becomes GONE.
	 */
	protected void showFooter(boolean showFooter) {
		if (!showFooter) {
			final View footer = findViewById(R.id.bottom_control_bar);
			if (footer != null) {
				footer.setVisibility(View.INVISIBLE);
				View bottomLayout = findViewById(R.id.bottom_control_layout);
				if (bottomLayout != null) {
					bottomLayout.setVisibility(View.GONE);
				}
			}
		}
	}

	public void btnBackClick(View view) {
		trackEvent("TopControlBar", "Click", "Back", 0);
		finish();
	}

	public void btnSearchClick(View view) {
		trackEvent("TopControlBar", "Click", "Search", 0);
		ActivityUtils.search(this);
	}
}
