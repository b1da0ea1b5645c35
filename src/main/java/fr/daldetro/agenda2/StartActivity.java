/*
 * Shows a splash layout for at least SPLASHTIME milliseconds and then starts the main activity.
 * When the auto-check-update preference is on, onCreate opens a data helper and a drawable manager
 * and passes them to an update check. Each update callback closes both helpers and then schedules
 * the main activity, except failures that are not network errors, which open the exception screen
 * instead. Scheduling goes through splashHandler, so the wait is counted from onCreate and not
 * from the end of the check.
 */
package fr.daldetro.agenda2;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.widget.Toast;

import fr.daldetro.exception.NetworkUnavailableException;

import java.net.UnknownHostException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StartActivity extends Activity {

	private static final Logger LOG = LoggerFactory.getLogger("StartActivity");

	/**
	 * Duration of wait
	 **/
	private final static long SPLASHTIME = 2000;

	/**
	 * Used as the what parameter when sending messages to the splashHandler
	 */
	private final static int STOPSPLASH = 0;

	/**
	 * Time at which the splash screen was shown
	 */
	private long mStartTime = System.currentTimeMillis();

	/**
	 * Set only when the update check runs and null otherwise; closeHelpers relies on that null to
	 * skip closing.
	 */
	private AgendaDataHelperV2SQL mAgendaDataHelper;
	private DrawableManager mDrawableManager;
	private SharedPreferences mSettings;

	/**
	 * Handler that starts the main activity when the splash delay is over
	 */
	private final Handler splashHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			// Only STOPSPLASH starts the main activity; returning true means the Handler does no
			// further handling of any message.
			if (msg.what == STOPSPLASH) {
				ActivityUtils.startMainActivity(StartActivity.this);
			}
			return true;
		}
	});

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Reset here so the splash delay is counted from the moment this activity is created.
		mStartTime = System.currentTimeMillis();
		setContentView(R.layout.start_view);
		mSettings = PreferenceManager.getDefaultSharedPreferences(this);
		final String autoCheckUpdateKey = getString(R.string.pref_autocheckupdate);

		// A missing preference defaults to true, so the check also runs on a first start.
		if (mSettings.getBoolean(autoCheckUpdateKey, true)) {
			mAgendaDataHelper = new AgendaDataHelperV2SQL(this);
			mDrawableManager = new DrawableManager(this);
			ActivityUtils.checkForUpdate(this, "http://update.agenda.example/iphone/update.php", mAgendaDataHelper, mDrawableManager, mSettings, new UpdateCallback() {
				@Override
				public void updated() {
					closeHelpers();
					startMainActivityAfterDelay();
				}

				@Override
				public void failed(Exception e) {
					closeHelpers();
					// Both network cases show a toast and go on to the main activity after the
					// delay; any other exception opens the exception screen and does not schedule
					// the main activity here.
					if (e instanceof NetworkUnavailableException) {
						startMainActivityNetworkError();
					} else if (e instanceof UnknownHostException) {
						startMainActivityNetworkError();
					} else {
						ActivityUtils.startExceptionActivity(e);
					}
				}

				@Override
				public void canceled() {
					closeHelpers();
					startMainActivityAfterDelay();
				}
			});
		} else {
			startMainActivityAfterDelay();
		}
	}

	/**
	 * Pads the wait up to SPLASHTIME. For example, a check that ends 500 ms after onCreate gives a
	 * 1500 ms delay, and one that takes 3000 ms gives no delay.
	 */
	private void startMainActivityAfterDelay() {
		final Message msg = new Message();
		msg.what = STOPSPLASH;
		final long endTime = System.currentTimeMillis();
		final long startDelay = endTime - mStartTime;
		if (startDelay < SPLASHTIME) {
			splashHandler.sendMessageDelayed(msg, SPLASHTIME - startDelay);
		} else {
			splashHandler.sendMessageDelayed(msg, 0);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// This covers leaving before any callback has run; a callback that ran earlier has already
		// set the fields to null, so nothing is closed twice.
		closeHelpers();
	}

	/**
	 * Each helper is closed at most once because its field is set to null right after it is
	 * closed.
	 */
	protected void closeHelpers() {
		if (mDrawableManager != null) {
			mDrawableManager.close();
			mDrawableManager = null;
		}
		if (mAgendaDataHelper != null) {
			mAgendaDataHelper.close();
			mAgendaDataHelper = null;
		}
	}

	protected void startMainActivityNetworkError() {
		// The toast is shown before scheduling, so it appears while the splash is still on screen.
		Toast.makeText(this, getString(R.string.network_unavailable), Toast.LENGTH_SHORT).show();
		startMainActivityAfterDelay();
	}
}
