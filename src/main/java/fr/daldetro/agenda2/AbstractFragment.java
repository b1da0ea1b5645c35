/*
 * Base fragment that loads the default shared preferences on attach and builds an analytics
 * tracker from them, then finishes that tracker on detach. Its tracking helpers and menu actions
 * send events through the tracker and pass main screen, search, settings and quit actions to
 * ActivityUtils using the host activity.
 */
package fr.daldetro.agenda2;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import androidx.fragment.app.Fragment;

import com.google.android.gms.analytics.Tracker;

public class AbstractFragment extends Fragment {

	protected SharedPreferences	mSettings;

	protected Tracker			mTracker;

	/**
	 * Settings must be loaded before the tracker, because the tracker is built from them.
	 */
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);

		mSettings = PreferenceManager.getDefaultSharedPreferences(context);
		mTracker = Analytics.startTracker(context, mSettings);
	}

	@Override
	public void onDetach() {
		super.onDetach();

		Analytics.finishTracker(getContext(), mTracker);
	}

	protected void trackPageView(final String path) {
		Analytics.trackPageView(mTracker, path);
	}

	protected void trackEvent(String category, String action, String label, long value) {
		Analytics.trackEvent(mTracker, category, action, label, value);
	}

	/**
	 * Navigates first and then tracks, the same order as the activity version.
	 */
	protected void doMain() {
		ActivityUtils.startMainActivity(getActivity());
		trackEvent("Types", "Select", "Main", 0);
	}

	protected void doSearch() {
		trackEvent("MainContextMenu", "Select", "Search", 0);
		ActivityUtils.search(getActivity());
	}

	protected void doSettings() {
		trackEvent("MainContextMenu", "Select", "Settings", 0);
		ActivityUtils.preferences(getActivity());
	}

	protected void doQuit() {
		trackEvent("MainContextMenu", "Select", "Quit", 0);
		ActivityUtils.quit(getActivity());
	}
}
