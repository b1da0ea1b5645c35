package fr.daldetro.agenda2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsOptOutTest {

    /** The app as it starts again after the user opted out in an earlier run. */
    public static class OptedOutApplication extends AgendaApplication {
        @Override
        public void onCreate() {
            PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("tracking", true).commit();
            super.onCreate();
        }
    }

    @Test
    @Config(application = OptedOutApplication.class)
    public void storedOptOutHoldsFromTheStartAndUncheckingItResumesPageViews() {
        Robolectric.buildActivity(MainSliderActivity.class).setup();
        assertEquals(0, ShadowLog.getLogsForTag("GAv4").size());

        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("tracking", false).commit();
        Robolectric.buildActivity(MainSliderActivity.class).setup();
        String hit = ShadowLog.getLogsForTag("GAv4").get(0).msg;
        assertTrue(hit, hit.contains("&t=screenview") && hit.contains("&cd=/home"));
    }
}
