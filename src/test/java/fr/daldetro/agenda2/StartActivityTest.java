/*
 * Checks that the start screen, with the automatic update check turned off, goes on to
 * MainSliderActivity. It also checks that the main screen built from that intent shows four tabs
 * with the headline, what, where and when titles in order.
 */
package fr.daldetro.agenda2;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.robolectric.RuntimeEnvironment;

import com.google.android.material.tabs.TabLayout;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {

    @Test
    public void startWithoutUpdateCheckOpensTheFourTabs() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putBoolean("autocheckupdate", false).commit();
        ActivityController<StartActivity> start = Robolectric.buildActivity(StartActivity.class).setup();
        // Advancing the looper clock two seconds runs any delayed posts, such as a timed move to
        // the next screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        Intent next = shadowOf(start.get()).getNextStartedActivity();
        assertEquals(MainSliderActivity.class.getName(), next.getComponent().getClassName());
        // The intent started by the start screen is passed to the main screen so it gets the same
        // extras; try-with-resources closes the controller at the end.
        try (ActivityController<MainSliderActivity> main = Robolectric.buildActivity(MainSliderActivity.class, next).setup()) {
            shadowOf(Looper.getMainLooper()).idle();
            TabLayout tabs = main.get().findViewById(R.id.tab_layout);
            assertEquals(4, tabs.getTabCount());
            int[] titles = { R.string.tab_headline, R.string.tab_what, R.string.tab_where, R.string.tab_when };
            for (int i = 0; i < titles.length; i++) {
                assertEquals(main.get().getString(titles[i]), tabs.getTabAt(i).getText());
            }
        }
    }
}
