/*
 * Drives the older menu screens under Robolectric and checks where each of their entries leads.
 * The home ListView and the dev RecyclerView share the MENU_TARGETS table: row i must start
 * MENU_TARGETS[i], or show the search dialog where that entry is null, and checkOpened verifies
 * this after idling the main looper. The dates list is checked for the filter each row sends to
 * the event list, including a range picked through two date pickers. The tab screen is checked for
 * its last-update line, its four tab specs and its search button. The refresh path needs
 * UpdateServer.ensureRunning, and the test polls until the progress dialog gives way to an alert.
 */
package fr.daldetro.agenda2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import fr.daldetro.agenda.model.EvenementFilter;

import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * The old-version menu screens (MainActivity, MainDevActivity, DatesActivity, TabWidgetCustom),
 * each started with an explicit intent as the code starts them.
 */
@RunWith(RobolectricTestRunner.class)
public class OldMenuScreensTest {

    /** What each home menu row opens; null: the search dialog. */
    private static final Class<?>[] MENU_TARGETS = { EventListFragmentActivity.class, DatesFragmentActivity.class,
            TypeListFragmentActivity.class, PlaceListFragmentActivity.class, null, EventListFragmentActivity.class,
            TabWidgetCustom.class, TabWidgetCustom.class };

    @Test
    public void mainActivityRowsAndOptionsMenu() throws Exception {
        // The refresh item below contacts the update server, so the server is started before the
        // activity exists.
        UpdateServer.ensureRunning();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = main.getListView();
        // populateItems makes the ListView create its child rows without a real layout pass, so
        // getChildAt(7) returns a view rather than null.
        shadowOf(list).populateItems();
        assertEquals(MENU_TARGETS.length, list.getCount());
        // Index 7 is the last row, which MENU_TARGETS maps to TabWidgetCustom.
        assertEquals("Tabs Custom", ((TextView) list.getChildAt(7).findViewById(R.id.text)).getText());
        for (int i = 0; i < MENU_TARGETS.length; i++) {
            // Each click is checked before the next one, because getNextStartedActivity takes the
            // started intent off the activity's record and the comparison stays aligned with row
            // i.
            shadowOf(list).performItemClick(i);
            checkOpened(main, MENU_TARGETS[i]);
        }

        // The quit item must be visible on this screen; search, settings and refresh are then
        // selected through the same options-menu lookup.
        assertTrue(OldListScreensTest.menuItem(main, R.string.menu_quit).isVisible());
        main.onOptionsItemSelected(OldListScreensTest.menuItem(main, R.string.menu_search));
        checkOpened(main, null);
        main.onOptionsItemSelected(OldListScreensTest.menuItem(main, R.string.menu_settings));
        checkOpened(main, PreferencesActivity.class);
        // Refresh checks the update server; without auto update it offers the update
        PreferenceManager.getDefaultSharedPreferences(main).edit().putBoolean("autoupdate", false).commit();
        // The progress dialog must be the latest dialog right after refresh is selected, or the
        // cast on the next line fails.
        main.onOptionsItemSelected(OldListScreensTest.menuItem(main, R.string.menu_refresh));
        assertEquals(main.getString(R.string.update_checking),
                shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage());
        // Polls at most 100 times with 50 ms sleeps, about five seconds. Sleeping gives real time
        // to work done outside the main looper, and each idle runs whatever that work posted back.
        // The loop stops early once the latest dialog is no longer a ProgressDialog.
        for (int i = 0; i < 100 && ShadowDialog.getLatestDialog() instanceof ProgressDialog; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // If the loop ran out, this fails, because the title is read from whatever alert was shown
        // last.
        assertEquals(main.getString(R.string.update_available), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    }

    @Test
    public void mainDevActivityRowsOnItsRecyclerView() {
        // The same eight targets are expected here, but on a RecyclerView instead of a ListView.
        MainDevActivity main = Robolectric.buildActivity(MainDevActivity.class).setup().get();
        RecyclerView menu = main.findViewById(R.id.main_menu_list);
        // A RecyclerView creates no view holders until it is measured and laid out. The 2000-pixel
        // height leaves room for every row, so findViewHolderForAdapterPosition does not return
        // null for the last ones.
        menu.measure(0, 0);
        menu.layout(0, 0, 480, 2000);
        assertEquals(MENU_TARGETS.length, menu.getAdapter().getItemCount());
        for (int i = 0; i < MENU_TARGETS.length; i++) {
            // Clicking the holder's item view goes through the adapter's own click listener,
            // unlike performItemClick on the ListView.
            menu.findViewHolderForAdapterPosition(i).itemView.performClick();
            checkOpened(main, MENU_TARGETS[i]);
        }
        assertTrue(OldListScreensTest.menuItem(main, R.string.menu_quit).isVisible());
    }

    @Test
    public void datesActivityRowsAndRange() {
        Context ctx = RuntimeEnvironment.getApplication();
        // The intent is built the way the app builds its "when" intent and then redirected to
        // DatesActivity, so the activity gets the same extras.
        Intent when = AgendaIntents.getWhenIntent(ctx, true, true).setClass(ctx, DatesActivity.class);
        DatesActivity dates = Robolectric.buildActivity(DatesActivity.class, when).setup().get();
        ListView list = dates.getListView();
        shadowOf(list).populateItems();
        // Six rows are expected. Index 4 is the range row, which opens a dialog instead of a
        // screen, so it has a null in whenTypes and its own steps below.
        assertEquals(6, list.getCount());
        String[] whenTypes = { "today", "tomorrow", "weekend", "next7days", null, "all" };
        for (int i = 0; i < whenTypes.length; i++) {
            if (whenTypes[i] != null) {
                shadowOf(list).performItemClick(i);
                Intent events = shadowOf(dates).getNextStartedActivity();
                assertEquals(EventListFragmentActivity.class.getName(), events.getComponent().getClassName());
                // Each row's intent carries an EvenementFilter under "filter", whose whenType
                // names the interval.
                assertEquals(whenTypes[i], ((EvenementFilter) events.getSerializableExtra("filter")).whenType);
            }
        }

        // The range row: DateRangeDialog, its two date pickers, then OK
        shadowOf(list).performItemClick(4);
        AlertDialog range = ShadowAlertDialog.getLatestAlertDialog();
        range.findViewById(R.id.startDateDisplay).performClick();
        // Tapping the start field opens a DatePickerDialog, which becomes the latest dialog, shown
        // above the range dialog.
        DatePickerDialog start = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Months are zero-based here, so this is 10 January 2030.
        start.updateDate(2030, 0, 10);
        start.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        range.findViewById(R.id.endDateDisplay).performClick();
        DatePickerDialog end = (DatePickerDialog) ShadowDialog.getLatestDialog();
        end.updateDate(2030, 0, 12);
        end.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        // Idling lets the picked dates reach the range dialog's fields before OK reads them.
        shadowOf(Looper.getMainLooper()).idle();
        range.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent events = shadowOf(dates).getNextStartedActivity();
        EvenementFilter filter = (EvenementFilter) events.getSerializableExtra("filter");
        assertEquals("range", filter.whenType);
        // Picking 10 to 12 January gives end minus start of 3 × 86400000 = 259200000 ms, so the
        // filter covers the whole last day, not just its start.
        assertEquals(3 * 86400000L, filter.when.end - filter.when.start);
        // The title gives both dates as two-digit day, two-digit month and four-digit year, joined
        // by " - ".
        assertEquals("10/01/2030 - 12/01/2030", events.getStringExtra("title"));
    }

    /**
     * Under Robolectric the TabHost keeps its tab specs without starting their intents (its shadow),
     * and LocalActivityManager cannot start an activity: the tabs' own screens are not run here.
     */
    @Test
    public void tabWidgetCustomTabsAndLastUpdate() {
        long lastUpdated = 1700000000000L;
        // The timestamp is stored before the activity is built, so the screen reads it during
        // setup.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putLong("last_updated", lastUpdated).commit();
        TabWidgetCustom tabs = Robolectric.buildActivity(TabWidgetCustom.class).setup().get();
        // The expected text uses the same string resource and the same Date, so only that resource
        // fixes the display format.
        assertEquals(String.format(tabs.getString(R.string.lastupdated_info), new Date(lastUpdated)),
                ((TextView) tabs.findViewById(R.id.lastupdate)).getText());

        TabHost host = tabs.findViewById(android.R.id.tabhost);
        // Titles and screens are matched by index, in the order headline, what, where, when.
        int[] titles = { R.string.tab_headline, R.string.tab_what, R.string.tab_where, R.string.tab_when };
        Class<?>[] screens = { EventHeadineTabListFragmentActivity.class, TypeListFragmentActivity.class,
                PlaceListFragmentActivity.class, DatesFragmentActivity.class };
        for (int i = 0; i < titles.length; i++) {
            host.setCurrentTab(i);
            // After each tab is selected, mCurrentTabId must equal that tab's title string.
            assertEquals(tabs.getString(titles[i]), tabs.mCurrentTabId);
            // The shadow keeps the TabSpec, so its indicator view and content intent can be
            // checked without running the tab's activity.
            TabHost.TabSpec tab = shadowOf(host).getCurrentTabSpec();
            assertEquals(tabs.getString(titles[i]),
                    ((TextView) shadowOf(tab).getIndicatorAsView().findViewById(R.id.tabsText)).getText());
            assertEquals(screens[i].getName(), shadowOf(tab).getContentAsIntent().getComponent().getClassName());
        }
        tabs.findViewById(R.id.btn_search).performClick();
        // The search button is expected to open the same search dialog as the menu entry.
        checkOpened(tabs, null);
    }

    /** The screen last opened from activity is target; null: the search dialog is showing. */
    private static void checkOpened(Activity activity, Class<?> target) {
        // Idling first runs any clicks or dialog shows posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        if (target == null) {
            AlertDialog search = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(activity.getString(R.string.menu_search), shadowOf(search).getTitle());
            // Closing the dialog means later clicks reach the screen itself, not an open dialog.
            search.dismiss();
        } else {
            // A missing start makes getNextStartedActivity return null, so this throws
            // NullPointerException rather than reporting an assertion failure.
            assertEquals(target.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        }
    }
}
