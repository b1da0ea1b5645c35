package fr.daldetro.agenda2;

import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

public class AgendaApplication extends Application {
  private static GoogleAnalytics mGa;
  private static Tracker mTracker;
  private static final String PREFS_TRACKING_KEY = "tracking";
 
  @Override
  public void onCreate() {
    // Any uncaught exception, and ActivityUtils.startExceptionActivity, open the exception screen.
    ExceptionActivity.install(this, ExceptionActivity.class);
    initializeGa();
    super.onCreate();
  }
 
  /**
   * Initialize the Google Analytics SDK.
   */
  private void initializeGa() {
    // Get the GoogleAnalytics singleton.
    mGa = GoogleAnalytics.getInstance(this);
 
    // Use the GoogleAnalytics singleton to get a Tracker.
    String trackID = getString(R.string.analytics_id); 
    mTracker = mGa.newTracker(trackID);
 
    // Apply the stored 'tracking opt out' setting, then watch for its changes.
    SharedPreferences prefs
       = PreferenceManager.getDefaultSharedPreferences(this);
    mGa.setAppOptOut(prefs.getBoolean(PREFS_TRACKING_KEY, false));
    prefs.registerOnSharedPreferenceChangeListener(mPrefsListener);
  }
 
  private SharedPreferences.OnSharedPreferenceChangeListener mPrefsListener
       = new SharedPreferences.OnSharedPreferenceChangeListener() {
    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs,
               String key) {
      if (key.equals(PREFS_TRACKING_KEY)) {
        mGa.setAppOptOut(prefs.getBoolean(key, false));
      }
    }
  };
 
  /**
   * Returns the {@link Tracker} instance.
   */
  static public Tracker getGaTracker() {
    return mTracker;
  }
 
  /**
   * Returns the {@link GoogleAnalytics} instance.
   */
  static public GoogleAnalytics getGaInstance() {
    return mGa;
  }
}
