/*
 * Exercises the app's data update flow under Robolectric against a local HTTP server that
 * UpdateServer starts, checking both what the screens show and what the flow writes to shared
 * preferences. Tests build activities or the update tasks directly, then poll with waitUntil,
 * which sleeps and advances the main looper so results from background work can post back before
 * any assertion runs. The keys last_checked and last_updated tell whether a check and an install
 * succeeded, so tests read their presence or value to see what happened. Helpers read toasts,
 * dialogs, started intents, menus and on-screen text through Robolectric shadows.
 */
package fr.daldetro.agenda2;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import fr.daldetro.agenda.model.AgendaEvenement;
import fr.daldetro.agenda.model.AgendaFeed;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The update job against the server stand-in: at start, with the dialog, without network, from the
 * headlines menu, and the preferences screen that drives it.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateJobTest {

    /** The event the server's data holds and the asset does not: today's first headline. */
    private static final String SERVER_EVENT = "Feu d'artifice sur la Garonne";

    /**
     * Read after each action to see what the update code stored; assertions use contains() as well
     * as values, because an absent key means the step never ran, while getLong with a 0 default
     * cannot tell that apart.
     */
    private final SharedPreferences prefs = ActivityUtils.getAgendaPreferences(RuntimeEnvironment.getApplication());

    @Test
    public void startDownloadsTheUpdateOpensTheMainScreenOnceThenGets204() throws Exception {
        UpdateServer.ensureRunning();
        ActivityController<StartActivity> start = Robolectric.buildActivity(StartActivity.class).setup();
        // The update runs off the main thread, so the test polls until the success toast appears
        // rather than asserting right away.
        waitUntil(() -> toast(R.string.update_successful));
        // Advancing the clock by 3 seconds lets any delayed work run, so a second start of the
        // main screen would show up in the count below.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        List<Intent> opened = started(start.get());
        // Exactly one intent: a second one would mean the main screen was opened twice.
        assertEquals(1, opened.size());
        long updated = prefs.getLong("last_updated", 0);
        // Both timestamps must be positive, showing that the check and the install each recorded
        // their time.
        assertTrue(updated > 0 && prefs.getLong("last_checked", 0) > 0);
        try (ActivityController<MainSliderActivity> main = Robolectric.buildActivity(MainSliderActivity.class, opened.get(0)).setup()) {
            // Finding the server's event in the rendered text shows that the installed data, not
            // the packaged data, reached the screen.
            waitUntil(() -> screenText(main.get()).contains(SERVER_EVENT));
        }

        // same data: lastsyncdate = last_updated in seconds gets 204, no download
        ActivityController<StartActivity> again = Robolectric.buildActivity(StartActivity.class).setup();
        // No toast is awaited here because nothing is downloaded; only the move to the next screen
        // is awaited.
        waitUntil(() -> shadowOf(again.get()).peekNextStartedActivity() != null);
        assertEquals(MainSliderActivity.class.getName(), started(again.get()).get(0).getComponent().getClassName());
        // An unchanged last_updated shows that the second start downloaded nothing.
        assertEquals(updated, prefs.getLong("last_updated", 0));
    }

    @Test
    public void withAutoUpdateOffTheDialogAsksCancelKeepsTheDataOkDownloads() throws Exception {
        UpdateServer.ensureRunning();
        // 2 × 86,400,000 ms is 172,800,000 ms, which is two days.
        long twoDaysAgo = System.currentTimeMillis() - 2 * 86400000L; // older than the server's data
        // commit() writes synchronously, so StartActivity reads these values when it is set up on
        // the next line.
        prefs.edit().putBoolean(string(R.string.pref_autoupdate), false).putLong("last_updated", twoDaysAgo).commit();

        ActivityController<StartActivity> start = Robolectric.buildActivity(StartActivity.class).setup();
        // Passing null means any non-progress dialog counts as the first one.
        AlertDialog dialog = waitForDialog(null);
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitUntil(() -> shadowOf(start.get()).peekNextStartedActivity() != null);
        // Cancel must leave the stored timestamp exactly as written above.
        assertEquals(twoDaysAgo, prefs.getLong("last_updated", 0));

        ActivityController<StartActivity> again = Robolectric.buildActivity(StartActivity.class).setup();
        // Passing the first dialog makes waitForDialog wait for a new one, because the latest
        // recorded dialog would otherwise still be the old one.
        waitForDialog(dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> toast(R.string.update_successful));
        waitUntil(() -> shadowOf(again.get()).peekNextStartedActivity() != null);
        assertTrue(prefs.getLong("last_updated", 0) > twoDaysAgo);
    }

    @Test
    public void withoutNetworkTheMainScreenOpensOnTheCurrentData() throws Exception {
        // With no active network info, the app sees no connection.
        noNetwork();
        ActivityController<StartActivity> start = Robolectric.buildActivity(StartActivity.class).setup();
        waitUntil(() -> shadowOf(start.get()).peekNextStartedActivity() != null);
        assertTrue(toast(R.string.network_unavailable));
        // No check time is stored, because no check ran.
        assertFalse(prefs.contains("last_checked"));
        try (ActivityController<MainSliderActivity> main = Robolectric.buildActivity(MainSliderActivity.class, started(start.get()).get(0)).setup()) {
            EventHeadlineListFragment headlines = headlines(main.get());
            // Waits until the fragment has loaded events, so the absence asserted next cannot just
            // mean the list was still empty.
            waitUntil(() -> headlines.mEvents != null && headlines.mEvents.length > 0);
            assertFalse(screenText(main.get()).contains(SERVER_EVENT));
        }
    }

    @Test
    public void updateFromTheHeadlinesMenuInstallsTheServerData() throws Exception {
        UpdateServer.ensureRunning();
        // Built without a start intent, so the start flow's automatic check is skipped and only
        // the menu action updates.
        try (ActivityController<MainSliderActivity> main = Robolectric.buildActivity(MainSliderActivity.class).setup()) {
            EventHeadlineListFragment headlines = headlines(main.get());
            clickMenu(main.get(), R.string.menu_update);
            waitUntil(() -> toast(R.string.update_successful));
            assertTrue(prefs.getLong("last_updated", 0) > 0);
            // titles() queries the data helper directly, so it sees the installed data even if the
            // list has not been redrawn.
            assertTrue(titles(headlines).contains(SERVER_EVENT));
        }
    }

    @Test
    public void aDownloadThatBringsNothingLeavesTheScreenQueryable() throws Exception {
        UpdateServer.ensureRunning();
        // With auto-update off, the menu update asks through a dialog first, which gives the test
        // a point between the check and the download to cut the network.
        prefs.edit().putBoolean(string(R.string.pref_autoupdate), false).commit();
        try (ActivityController<MainSliderActivity> main = Robolectric.buildActivity(MainSliderActivity.class).setup()) {
            EventHeadlineListFragment headlines = headlines(main.get());
            clickMenu(main.get(), R.string.menu_update);
            AlertDialog dialog = waitForDialog(null);
            noNetwork(); // lost between the check and the download
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            waitUntil(() -> toast(R.string.update_failed));
            // After the failed download, the headlines query must still return rows.
            assertFalse(titles(headlines).isEmpty());
        }
    }

    @Test
    public void anErrorAnswerIsAFailedCheckNotAnUpdate() throws Exception {
        UpdateServer.ensureRunning();
        // One-element arrays let the anonymous callback store results that the waitUntil lambda
        // can read, since captured locals must be effectively final.
        Boolean[] updatable = new Boolean[1];
        Exception[] failure = new Exception[1];
        new AgendaDataCheckerTask(RuntimeEnvironment.getApplication(), new AgendaDataCheckerCallback() {
            @Override
            public void onSuccess(boolean u) {
                updatable[0] = u;
            }

            @Override
            public void onFailure(Exception e) {
                failure[0] = e;
            }

            @Override
            public void onCancel() {
            }
        }).execute("http://agenda.example/iphone/missing.php"); // 404
        waitUntil(() -> failure[0] != null);
        // A null updatable means onSuccess was never called, so the error response did not count
        // as a check.
        assertTrue(updatable[0] == null && !prefs.contains("last_checked"));
    }

    @Test
    public void aDownloadAnsweredWithAnErrorIsNoUpdate() throws Exception {
        UpdateServer.ensureRunning();
        Boolean[] updated = new Boolean[1];
        AgendaDataHelperV2SQL data = new AgendaDataHelperV2SQL(RuntimeEnvironment.getApplication());
        new AgendaDataUpdaterTask(RuntimeEnvironment.getApplication(), data, new AgendaDataUpdaterCallback() {
            @Override
            public void onSuccess(boolean u) {
                updated[0] = u;
            }

            @Override
            public void onFailure(Exception e) {
            }

            @Override
            public void onCancel() {
            }
        }).execute("http://agenda.example/iphone/missing.php"); // 404
        // Waits on updated because onSuccess(false) is the expected outcome, not onFailure.
        waitUntil(() -> updated[0] != null);
        assertTrue(!updated[0] && !prefs.contains("last_updated"));
        data.close();
    }

    @Test
    public void aFeedThatCannotBeFetchedLeavesTheStoredAgenda() throws Exception {
        // This test uses the older helper and the feed parser, without the server or the network.
        AgendaDataHelperSQL data = new AgendaDataHelperSQL(RuntimeEnvironment.getApplication());
        // The resource URL is passed to the parser task as its source.
        String feed = getClass().getResource("/feed/differentiel-06-06-10.xml").toString();
        List<Object> results = new ArrayList<>();
        // Records outcomes in call order: the parsed feed, or the string "failure".
        AgendaFeedParserCallback callback = new AgendaFeedParserCallback() {
            @Override
            public void onSuccess(AgendaFeed parsed) {
                results.add(parsed);
            }

            @Override
            public void onFailure() {
                results.add("failure");
            }

            @Override
            public void onCancel() {
            }
        };
        new AgendaFeedParserTask(data, callback).execute(feed);
        waitUntil(() -> results.size() == 1);
        // Replacing the file name points the task at a resource that does not exist.
        new AgendaFeedParserTask(data, callback).execute(feed.replace("differentiel-06-06-10", "absent")); // as offline
        waitUntil(() -> results.size() == 2);
        assertEquals("failure", results.get(1));
        // The two events stored by the first parse remain after the failed second one.
        assertEquals(2, data.getEvenements().size());
        data.close();
    }

    @Test
    public void refreshReadsThePhotosTypesAndPublicsOfTheNewDatabase() throws Exception {
        AgendaDataHelperV2SQL data = new AgendaDataHelperV2SQL(RuntimeEnvironment.getApplication());
        // These reads come before the database changes, so the assertions after the second refresh
        // show that the helper reads the new rows rather than what it read here.
        data.refresh();
        data.getEvenement("1"); // with its photo 1, type 2 and public 1
        data.getType("2");
        data.getPublic("1");
        // the new database: the same keys for another photo, type and public
        File temp = RuntimeEnvironment.getApplication().getDatabasePath("agenda.temp");
        // agenda.temp starts as a copy of agenda.sqlite, so only the three rows edited below
        // differ.
        Files.copy(RuntimeEnvironment.getApplication().getDatabasePath("agenda.sqlite").toPath(), temp.toPath());
        // Flags 0 is OPEN_READWRITE, with no create flag, so the copied file must exist.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(temp.getPath(), null, 0);
        db.execSQL("UPDATE ZPHOTO SET ZURL = 'http://agenda.example/photos/feu.png' WHERE Z_PK = 1");
        db.execSQL("UPDATE ZTYPEEVENEMENT SET ZLIBELLE = 'Danse' WHERE Z_PK = 2");
        db.execSQL("UPDATE ZTYPEPUBLIC SET ZLIBELLE = 'Famille' WHERE Z_PK = 1");
        db.close();

        // The assertion expects the edited values, so this refresh must take in agenda.temp.
        data.refresh();
        // The three values are compared as one list, so a failure shows all of them at once.
        assertEquals(asList("http://agenda.example/photos/feu.png", "Danse", "Famille"),
                asList(data.getEvenement("1").getPhoto().getUrl(), data.getType("2").getLibelles().get(0).getValue(),
                        data.getPublic("1").getLibelles().get(0).getValue()));
        data.close();
    }

    @Test
    public void preferencesWriteTheKeysTheCodeReadsAndAutoCheckOffSkipsTheCheck() throws Exception {
        UpdateServer.ensureRunning();
        Intent settings;
        try (ActivityController<MainSliderActivity> main = Robolectric.buildActivity(MainSliderActivity.class).setup()) {
            clickMenu(main.get(), R.string.menu_settings);
            // getNextStartedActivity removes and returns the intent the settings menu item
            // started.
            settings = shadowOf(main.get()).getNextStartedActivity();
        }
        try (ActivityController<PreferencesActivity> screen = Robolectric.buildActivity(PreferencesActivity.class, settings).setup()) {
            ListView list = screen.get().getListView();
            // Clicks each of the first four rows once, toggling each preference.
            for (int i = 0; i < 4; i++) {
                shadowOf(list).performItemClick(i);
            }
        }
        // Each getBoolean default is the opposite of the expected value, so every assertion passes
        // only if the key was actually stored: the two update switches went to false and the other
        // two went to true.
        assertFalse(prefs.getBoolean(string(R.string.pref_autocheckupdate), true));
        assertFalse(prefs.getBoolean(string(R.string.pref_autoupdate), true));
        assertTrue(prefs.getBoolean(string(R.string.pref_geolocation), false));
        // Unlike the others, this key is a literal, not a string resource.
        assertTrue(prefs.getBoolean("tracking", false));

        ActivityController<StartActivity> start = Robolectric.buildActivity(StartActivity.class).setup();
        waitUntil(() -> shadowOf(start.get()).peekNextStartedActivity() != null);
        // With auto-check off, the start screen moves on without recording a check.
        assertFalse(prefs.contains("last_checked"));
    }

    private static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /**
     * startsWith allows a toast that adds more text after the resource string.
     */
    private static boolean toast(int id) {
        String text = ShadowToast.getTextOfLatestToast();
        return text != null && text.startsWith(string(id));
    }

    private static void noNetwork() {
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        shadowOf(cm).setActiveNetworkInfo(null);
    }

    /** Runs the main looper while background tasks work, until done (at most 15 s). */
    private static void waitUntil(BooleanSupplier done) throws InterruptedException {
        // The cap is 300 rounds of 50 ms, about 15 s of real time. The sleep gives background
        // threads real time to run, and idleFor runs main-looper work due within 50 ms of the
        // looper's clock.
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        // Checks once more after the loop, so a timeout fails the test here.
        assertTrue(done.getAsBoolean());
    }

    private static AlertDialog waitForDialog(AlertDialog previous) throws InterruptedException {
        // The previous dialog is compared by reference; progress dialogs are skipped because they
        // are also AlertDialogs and can be the latest one recorded.
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != previous
                && ShadowAlertDialog.getLatestAlertDialog() != null && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The title check ensures the dialog found is the update-available prompt.
        assertEquals(string(R.string.update_available), shadowOf(dialog).getTitle().toString());
        return dialog;
    }

    private static List<Intent> started(Activity activity) {
        List<Intent> intents = new ArrayList<>();
        // getNextStartedActivity removes each intent it returns, so this drains the queue, and a
        // second call on the same activity returns an empty list.
        for (Intent i; (i = shadowOf(activity).getNextStartedActivity()) != null; ) {
            intents.add(i);
        }
        return intents;
    }

    private static void clickMenu(MainSliderActivity activity, int title) {
        // Runs pending main-looper work first, so posted work such as menu setup has run before
        // the search.
        shadowOf(Looper.getMainLooper()).idle();
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        for (int i = 0; i < menu.size(); i++) {
            // contentEquals compares the CharSequence title by its characters.
            if (string(title).contentEquals(menu.getItem(i).getTitle())) {
                menu.performIdentifierAction(menu.getItem(i).getItemId(), 0);
                return;
            }
        }
        // Fails the test when no toolbar item has the requested title.
        fail("no menu item " + string(title));
    }

    private static EventHeadlineListFragment headlines(MainSliderActivity activity) {
        // The headlines fragment is looked up by tag "f0" in the child fragment manager of the
        // fragment in the main container.
        return (EventHeadlineListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container_view)
                .getChildFragmentManager().findFragmentByTag("f0");
    }

    /** The titles the headlines screen's next query would show. */
    private static List<String> titles(EventHeadlineListFragment headlines) {
        List<String> titles = new ArrayList<>();
        // Queries the fragment's own data helper with its current filter, not the views.
        for (AgendaEvenement event : headlines.mAgendaDataHelper.getEvenements(headlines.mCurrentFilter)) {
            titles.add(event.getTitre());
        }
        return titles;
    }

    private static String screenText(Activity activity) {
        StringBuilder text = new StringBuilder();
        collect(activity.getWindow().getDecorView(), text);
        return text.toString();
    }

    /**
     * Walks the view tree depth-first, adding each TextView's text, including subclasses such as
     * buttons, followed by a newline; other leaf views add nothing.
     */
    private static void collect(View view, StringBuilder text) {
        if (view instanceof TextView) {
            text.append(((TextView) view).getText()).append('\n');
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), text);
            }
        }
    }
}
