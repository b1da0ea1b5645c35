/*
 * Base activity that loads the default shared preferences and builds an analytics tracker from
 * them. It then lets subclasses set their content view and wires up the toolbar if the layout has
 * one. Its click handlers and menu actions each record an analytics event through that shared
 * tracker and pass navigation, search, settings or quitting to ActivityUtils. The tracker is
 * finished when the activity is destroyed.
 */
package fr.daldetro.agenda2;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.analytics.Tracker;

public class AbstractActivity extends AppCompatActivity {

	protected SharedPreferences	mSettings;

	protected Tracker			mTracker;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Order matters here: the tracker is built from mSettings, and initToolbar can only find
		// the toolbar after initContentView has set the layout.
		initSettings();
		initAnalytics();
		initContentView();
		initToolbar();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		finishAnalytics();
	}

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
	 * Empty hook for subclasses to set their layout; if nothing is set, initToolbar finds no
	 * toolbar and changes nothing.
	 */
	protected void initContentView() {

	}

	protected void trackPageView(final String path) {
		Analytics.trackPageView(mTracker, path);
	}

	protected void trackEvent(String category, String action, String label, long value) {
		Analytics.trackEvent(mTracker, category, action, label, value);
	}

	/**
	 * Public with a single View parameter, which is the form an XML onClick attribute requires;
	 * the event is tracked before navigating.
	 */
	public void logoClick(View v) {
		trackEvent("TopControlBar", "Click", "Logo", 0);
		startMainActivity();
	}

	protected void startMainActivity() {
		ActivityUtils.startMainActivity(this);
	}

	public void btnBackClick(View v) {
		trackEvent("TopControlBar", "Click", "Back", 0);
		finish();
	}

	protected void doMain() {
		startMainActivity();
		trackEvent("Types", "Select", "Main", 0);
	}

	protected void doSettings() {
		trackEvent("MainContextMenu", "Select", "Settings", 0);
		ActivityUtils.preferences(this);
	}

	protected void doQuit() {
		trackEvent("MainContextMenu", "Select", "Quit", 0);
		ActivityUtils.quit(this);
	}

	public void btnSearchClick(View v) {
		trackEvent("TopControlBar", "Click", "Search", 0);
		ActivityUtils.search(this);
	}

	protected void doSearch() {
		trackEvent("MainContextMenu", "Select", "Search", 0);
		ActivityUtils.search(this);
	}

	/**
	 * Returns null when the layout has no toolbar view. A click on the logo goes to doMain, not
	 * logoClick, so it is tracked as a Types selection rather than a TopControlBar click.
	 */
	protected Toolbar initToolbar() {
		final Toolbar toolbar = findViewById(R.id.toolbar);
		if (toolbar != null) {
			// Set the support ActionBar
			setSupportActionBar(toolbar);

			getSupportActionBar().setDisplayShowTitleEnabled(false);
			getSupportActionBar().setDisplayShowHomeEnabled(true);

			toolbar.setOverflowIcon(getResources().getDrawable(R.drawable.ic_menu_dots));
			toolbar.setNavigationIcon(getResources().getDrawable(R.drawable.ic_menu_back2));
			toolbar.setNavigationOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					btnBackClick(v);
				}
			});

			View logo = toolbar.findViewById(R.id.logo);
			if (logo != null) {
				logo.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						doMain();
					}
				});
			}
		}
		return toolbar;
	}
}
