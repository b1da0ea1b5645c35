/*
 * Walks the rating prompt shown by MainSliderActivity through its states by editing, between
 * launches, the preferences file that holds its counters. Each launch builds a new main screen and
 * returns the dialog only if it is showing. The later button is tested with a reminder time just
 * under and just over five days back. Cancel is then tested to stop further prompts, until
 * neverAsk is cleared and the rate button is checked.
 */
package fr.daldetro.agenda2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class RatingPromptTest {

    private static final long DAY = 24L * 60 * 60 * 1000;

    private final SharedPreferences mPrefs = RuntimeEnvironment.getApplication()
            .getSharedPreferences("fr.daldetro.agenda2.appirater", Context.MODE_PRIVATE);

    @Test
    public void promptComesAfterLaunchesAndDaysLaterRemindsCancelStopsRateOpensMarket() {
        assertNull(launch()); // first launch: too early
        long now = System.currentTimeMillis();
        // Nine stored launches make the next launch the tenth. The extra minute keeps seven days
        // clearly past despite the time taken since now was read.
        mPrefs.edit().putLong("launches", 9).putLong("firstLaunch", now - 7 * DAY - 60000).commit();
        launch().findViewById(R.id.rateLater).performClick(); // 10th launch, 7 days on
        mPrefs.edit().putLong("reminder", now - 4 * DAY).commit();
        assertNull(launch()); // 4 of the 5 days before reminding
        // One minute past five days, so this launch shows the prompt again.
        mPrefs.edit().putLong("reminder", now - 5 * DAY - 60000).commit();
        launch().findViewById(R.id.cancel).performClick();
        mPrefs.edit().putLong("reminder", 0).commit();
        assertNull(launch()); // never again

        // With neverAsk cleared and the reminder at 0, the next start is expected to show the
        // prompt.
        mPrefs.edit().putBoolean("neverAsk", false).commit();
        MainSliderActivity main = Robolectric.buildActivity(MainSliderActivity.class).setup().get();
        ShadowDialog.getLatestDialog().findViewById(R.id.rate).performClick();
        // The rate button must start an intent whose data is the market details URI for the app's
        // package.
        assertEquals("market://details?id=fr.daldetro.agenda2", shadowOf(main).getNextStartedActivity().getDataString());
    }

    /** Starts the main screen as the app does; returns the rating dialog it shows, or null. */
    private static Dialog launch() {
        // Clearing earlier dialogs keeps a previous launch's prompt from being taken for this
        // one's.
        ShadowDialog.reset();
        Robolectric.buildActivity(MainSliderActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }
}
