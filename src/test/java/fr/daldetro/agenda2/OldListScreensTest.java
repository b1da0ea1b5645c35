/*
 * Robolectric tests of the older event, search, headline, place and type list screens, and of the
 * event detail page. They run against the asset SQLite database installed by
 * AgendaDataHelperV2SQL. The list screens fill themselves from a query task, so every check first
 * goes through waitForList, which polls until the list's adapter object changes. choose presses a
 * button, picks a dialog item, validates, and then waits the same way. rows and titles read the
 * laid-out rows back as one string, which the tests compare with expected orders. The location
 * tests seed or withhold a GPS fix. noLocationAndParkWithoutCoordinates resets the location, the
 * saved center and the data, so that distances appear only once a fix is simulated.
 */
package fr.daldetro.agenda2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import fr.daldetro.agenda.model.EvenementFilter;
import fr.daldetro.agenda.model.TypeFilter;

import java.time.Duration;
import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The old-version list and detail screens, each started with an explicit intent as the code starts
 * them.
 */
@RunWith(RobolectricTestRunner.class)
public class OldListScreensTest {

    /**
     * Application context used by every test to build intents, read strings and reach system
     * services.
     */
    private final Context ctx = RuntimeEnvironment.getApplication();

    @Before
    public void assetData() {
        // The helper's caches are static: drop what an earlier test in this JVM read from the server's data.
        new AgendaDataHelperV2SQL(RuntimeEnvironment.getApplication()).refresh();
    }

    @Test
    public void eventListWithItsButtonsSelectionAndDetail() throws Exception {
        // All events, as MainActivity.doAllEvents starts the list
        Intent all = new Intent(ctx, EventListActivity.class).putExtra("filter", new EvenementFilter());
        EventListActivity events = Robolectric.buildActivity(EventListActivity.class, all).setup().get();
        ListView list = waitForList(events, null);
        // The asset data holds eight events that an empty filter lets through.
        assertEquals(8, list.getCount());

        // What: music; Sort: by title; Filter: free entry
        choose(events, R.id.button_what, 2);
        // Each choice applies on top of the ones before it. The four music events are sorted by
        // title, and the free-entry filter then keeps two of them in the same order.
        assertEquals("Festival Bordeaux Musiques, Jam session, Jazz au Rocher, Symphonie n°9 de Beethoven, ",
                titles(choose(events, R.id.button_sort, 1)));
        assertEquals("Festival Bordeaux Musiques, Jam session, ", titles(choose(events, R.id.button_filter, 1)));

        // Long press adds to my selection, a second one offers to remove it
        assertEquals(ctx.getString(R.string.selection_add), longPress(list, 0).toString());
        assertEquals(ctx.getString(R.string.selection_added), ShadowToast.getTextOfLatestToast());
        assertEquals(ctx.getString(R.string.selection_remove), longPress(list, 0).toString());

        // A tap opens the event page
        shadowOf(list).performItemClick(0);
        // After the filters, the first row is the festival, whose key "3" is passed to the detail
        // screen.
        Intent detail = shadowOf(events).getNextStartedActivity();
        assertEquals(EventActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("3", detail.getStringExtra("key"));

        // When: today (the festival is on weekends, the jam session on Saturdays)
        list = choose(events, R.id.button_when, 0);
        // The day is taken in AgendaUtils.TZ, the zone the app's dates use. The expected list
        // depends on the day the test runs: both events on a Saturday, the festival alone on a
        // Sunday, and nothing on other days.
        int day = Calendar.getInstance(AgendaUtils.TZ).get(Calendar.DAY_OF_WEEK);
        assertEquals(day == Calendar.SATURDAY ? "Festival Bordeaux Musiques, Jam session, "
                : day == Calendar.SUNDAY ? "Festival Bordeaux Musiques, " : "", titles(list));
    }

    @Test
    public void searchNarrowsAsAKeywordIsTyped() throws Exception {
        Intent search = new Intent(ctx, SearchEventListActivity.class).putExtra("filter", new EvenementFilter());
        SearchEventListActivity events = Robolectric.buildActivity(SearchEventListActivity.class, search).setup().get();
        EditText box = events.findViewById(R.id.search_box);
        box.setText("Ja");
        // Idling the looper for a second lets any work the search box posted with a delay run
        // before the list is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        ListView list = waitForList(events, null);
        assertEquals("Jazz au Rocher, Jam session, ", titles(list));
        // The current adapter is kept so that the next wait returns only once "Jazz" has produced
        // a new adapter, not at once with the "Ja" results.
        Object before = list.getAdapter();
        box.setText("Jazz");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("Jazz au Rocher, ", titles(waitForList(events, before)));
    }

    @Test
    public void headlinesOfTodayWithTheirMenu() throws Exception {
        // The target class is set explicitly so that the screen can be built directly; the where
        // and what intents below get the same treatment.
        Intent headline = AgendaIntents.getEventsHeadlineTabIntent(ctx, false, false)
                .setClass(ctx, EventHeadineTabListActivity.class);
        EventHeadineTabListActivity events = Robolectric.buildActivity(EventHeadineTabListActivity.class, headline).setup().get();
        assertEquals(1, waitForList(events, null).getCount());
        assertEquals(View.GONE, events.findViewById(R.id.button_when).getVisibility());
        // menuItem throws if an item is absent, so this loop only asserts that these four items
        // exist.
        for (int title : new int[] { R.string.menu_search, R.string.menu_update, R.string.menu_settings, R.string.menu_quit }) {
            menuItem(events, title);
        }
        // Picking my selection starts a list whose title extra is the selection label.
        events.onOptionsItemSelected(menuItem(events, R.string.my_selection));
        Intent selection = shadowOf(events).getNextStartedActivity();
        assertEquals(ctx.getString(R.string.my_selection), selection.getCharSequenceExtra("title").toString());
    }

    @Test
    public void eventPageWithParentChildrenSelectionAndShare() {
        EventActivity event = Robolectric.buildActivity(EventActivity.class,
                new Intent(ctx, EventActivity.class).putExtra("key", "4")).setup().get();
        WebView web = event.findViewById(R.id.web_view);
        // html returns the last HTML loaded into the WebView. Event "4" names its parent after the
        // "as part of" label.
        assertTrue(html(web).contains(ctx.getString(R.string.as_part_of) + " Festival Bordeaux Musiques"));
        // "mbdx" is the object the page's script calls. Calling its methods directly stands in for
        // taps on the page's links, and those methods post their work to the main thread, so the
        // looper is idled before each check.
        EventActivity.EventJavaScriptInterface page = (EventActivity.EventJavaScriptInterface) shadowOf(web).getJavascriptInterface("mbdx");
        page.showEvent("3");
        shadowOf(Looper.getMainLooper()).idle();
        Intent parent = shadowOf(event).getNextStartedActivity();
        assertEquals("3", parent.getStringExtra("key"));

        // Selection, from the page link and then from the options menu
        page.toggleSelection();
        shadowOf(Looper.getMainLooper()).idle();
        // Toggling reloads the page, whose link then offers removal; the menu item toggles the
        // selection back and the page follows.
        assertTrue(html(web).contains(ctx.getString(R.string.selection_remove)));
        event.onOptionsItemSelected(menuItem(event, R.string.selection_remove));
        assertTrue(html(web).contains(ctx.getString(R.string.selection_add)));
        page.shareEvent();
        shadowOf(Looper.getMainLooper()).idle();
        // Sharing starts a chooser. The real share intent is carried in EXTRA_INTENT, and its text
        // ends with the event's id parameter.
        Intent share = shadowOf(event).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("id=10004"));

        // The parent page links to its children's list
        EventActivity festival = Robolectric.buildActivity(EventActivity.class, parent).setup().get();
        WebView festivalWeb = festival.findViewById(R.id.web_view);
        assertTrue(html(festivalWeb).contains(ctx.getString(R.string.child_events) + " Festival Bordeaux Musiques"));
        ((EventActivity.EventJavaScriptInterface) shadowOf(festivalWeb).getJavascriptInterface("mbdx")).showEventChildren();
        shadowOf(Looper.getMainLooper()).idle();
        Intent children = shadowOf(festival).getNextStartedActivity();
        assertEquals(EventListActivity.class.getName(), children.getComponent().getClassName());
        // The children list is filtered on the parent's key, 3, stored as an Integer.
        assertEquals(Integer.valueOf(3), ((EvenementFilter) children.getSerializableExtra("filter")).pkPere);
    }

    @Test
    public void eventPagesShowTheirTextAsWrittenWithPartOrNoneOfTheirDates() {
        // Inserts event 21, which has only an end date, and event 22, which has no dates.
        insertEventsWithoutAllDates(21);
        EventActivity workshop = Robolectric.buildActivity(EventActivity.class,
                new Intent(ctx, EventActivity.class).putExtra("key", "21")).setup().get();
        WebView web = workshop.findViewById(R.id.web_view);
        String page = html(web);
        // The "<" characters in the title and summary must reach the page escaped as "&lt;". An
        // event with only an end date shows "Jusqu'au" followed by that date.
        for (String part : new String[] { "<div class=\"titre\">Atelier web : la balise &lt;p&gt;</div>",
                "Écrire ses premières pages avec &lt;p&gt; et &lt;a&gt;.", "Jusqu'au 12/01/2030" }) {
            assertTrue(page, page.contains(part));
        }
        EventActivity fair = Robolectric.buildActivity(EventActivity.class,
                new Intent(ctx, EventActivity.class).putExtra("key", "22")).setup().get();
        // The dates label is followed directly by its closing tags, so an event with no dates gets
        // an empty dates section rather than an error.
        assertTrue(html(fair.findViewById(R.id.web_view)).contains(ctx.getString(R.string.dates_times) + " :</span></div>"));

        // No application shows geo URIs: the map link opens nothing
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        ((EventActivity.EventJavaScriptInterface) shadowOf(web).getJavascriptInterface("mbdx")).locateOnMaps("geo:44.8414,-0.5697");
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(workshop).getNextStartedActivity());
    }

    @Test
    public void placesWithCountsDistancesSortAndTheirEvents() throws Exception {
        Location here = here();
        // The fix is known before the screen opens, so distances are there as soon as the list
        // loads.
        shadowOf((LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        Intent where = AgendaIntents.getWhereIntent(ctx, true, true).setClass(ctx, PlaceListActivity.class);
        PlaceListActivity places = Robolectric.buildActivity(PlaceListActivity.class, where).setup().get();
        ListView list = waitForList(places, null);
        // Each row is title|total|distance, listed by name. Distances under 1 km are shown in
        // metres and longer ones in km with one decimal, e.g. 922 m and 3.6 km.
        assertEquals("CAPC musée d'art contemporain| 1|922 m , Grand-Théâtre| 2|395 m , Le Rocher de Palmer| 2|3.6 km , "
                + "Parc bordelais| 1|2.9 km , Place de la Bourse| 2|50 m , ", rows(list, R.id.title, R.id.total, R.id.distance));

        // Sort item 1 orders places by distance: 50 m, 395 m, 922 m, 2.9 km, 3.6 km.
        assertEquals("Place de la Bourse, Grand-Théâtre, CAPC musée d'art contemporain, Parc bordelais, Le Rocher de Palmer, ",
                titles(choose(places, R.id.button_sort, 1)));
        shadowOf(list).performItemClick(0);
        Intent there = shadowOf(places).getNextStartedActivity();
        // The first row after sorting is Place de la Bourse. Its intent carries the place's title
        // and opens that place's events.
        assertEquals("Place de la Bourse", there.getStringExtra("title"));
        EventListActivity events = Robolectric.buildActivity(EventListActivity.class, there).setup().get();
        assertEquals("Festival Bordeaux Musiques, Balade le long des quais, ", titles(waitForList(events, null)));
    }

    @Test
    public void distancesComeWithALateLocationFix() throws Exception {
        // The permission lets the screens register for location updates, which is how the late fix
        // reaches them.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locations = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
        Location here = here();

        // Each list opens with no location known, then the first fix comes
        noLocationAndParkWithoutCoordinates(locations);
        Intent where = AgendaIntents.getWhereIntent(ctx, true, true).setClass(ctx, PlaceListActivity.class);
        PlaceListActivity places = Robolectric.buildActivity(PlaceListActivity.class, where).setup().get();
        ListView list = waitForList(places, null);
        // simulateLocation delivers the fix to the listeners the screen registered, and the idle
        // lets the screen redraw its rows.
        shadowOf(locations).simulateLocation(here);
        shadowOf(Looper.getMainLooper()).idle();
        // The park's coordinates were set to zero, and it gets no distance at all. Its row
        // therefore ends in an empty distance field, "Parc bordelais|".
        assertEquals("CAPC musée d'art contemporain|922 m , Grand-Théâtre|395 m , Le Rocher de Palmer|3.6 km , "
                + "Parc bordelais|, Place de la Bourse|50 m , ", rows(list, R.id.title, R.id.distance));
        // A place with no distance sorts after every known one, even after 3.6 km.
        assertEquals("Place de la Bourse, Grand-Théâtre, CAPC musée d'art contemporain, Le Rocher de Palmer, Parc bordelais, ",
                titles(choose(places, R.id.button_sort, 1)));

        // Reset again, so that the event list also opens with no known or saved location.
        noLocationAndParkWithoutCoordinates(locations);
        Intent all = new Intent(ctx, EventListActivity.class).putExtra("filter", new EvenementFilter());
        EventListActivity events = Robolectric.buildActivity(EventListActivity.class, all).setup().get();
        list = waitForList(events, null);
        shadowOf(locations).simulateLocation(here);
        shadowOf(Looper.getMainLooper()).idle();
        // The events keep their default order, and each shows the distance of its place. Atelier
        // conte pour enfants shows none.
        assertEquals("Bordeaux, port de la Lune|922 m , Jazz au Rocher|3.6 km , Festival Bordeaux Musiques|50 m , "
                + "Symphonie n°9 de Beethoven|395 m , Jam session|3.6 km , Atelier conte pour enfants|, "
                + "Balade le long des quais|50 m , Le Malade imaginaire|395 m , ", rows(list, R.id.title, R.id.distance));
        // In the event list, distance is sort item 2. Ties at 50 m, 395 m and 3.6 km keep their
        // order from the list, and the event with no distance comes last.
        assertEquals("Festival Bordeaux Musiques, Balade le long des quais, Symphonie n°9 de Beethoven, Le Malade imaginaire, "
                + "Bordeaux, port de la Lune, Jazz au Rocher, Jam session, Atelier conte pour enfants, ",
                titles(choose(events, R.id.button_sort, 2)));
    }

    @Test
    public void listsSortedByDistanceBeforeTheFirstFixAreSortedAgainWhenItComes() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locations = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
        Location here = here();

        noLocationAndParkWithoutCoordinates(locations);
        Intent where = AgendaIntents.getWhereIntent(ctx, true, true).setClass(ctx, PlaceListActivity.class);
        PlaceListActivity places = Robolectric.buildActivity(PlaceListActivity.class, where).setup().get();
        waitForList(places, null);
        // Sorting while every distance is still unknown means the right order can only appear if
        // the list sorts again when the fix arrives.
        choose(places, R.id.button_sort, 1); // by distance
        shadowOf(locations).simulateLocation(here);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Place de la Bourse, Grand-Théâtre, CAPC musée d'art contemporain, Le Rocher de Palmer, Parc bordelais, ",
                titles(places.getListView()));

        noLocationAndParkWithoutCoordinates(locations);
        Intent all = new Intent(ctx, EventListActivity.class).putExtra("filter", new EvenementFilter());
        EventListActivity events = Robolectric.buildActivity(EventListActivity.class, all).setup().get();
        waitForList(events, null);
        choose(events, R.id.button_sort, 2); // by distance
        shadowOf(locations).simulateLocation(here);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Festival Bordeaux Musiques, Balade le long des quais, Symphonie n°9 de Beethoven, Le Malade imaginaire, "
                + "Bordeaux, port de la Lune, Jazz au Rocher, Jam session, Atelier conte pour enfants, ", titles(events.getListView()));
    }

    @Test
    public void listsClosedBeforeTheFirstFixLeaveNoLocationListener() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locations = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
        noLocationAndParkWithoutCoordinates(locations);

        Intent all = new Intent(ctx, EventListActivity.class).putExtra("filter", new EvenementFilter());
        Robolectric.buildActivity(EventListActivity.class, all).setup().destroy();
        Intent where = AgendaIntents.getWhereIntent(ctx, true, true).setClass(ctx, PlaceListActivity.class);
        Robolectric.buildActivity(PlaceListActivity.class, where).setup().destroy();
        // Both screens are destroyed, so no listener may remain.
        assertEquals(0, shadowOf(locations).getLocationUpdateListeners().size());
    }

    @Test
    public void typesWithCountsDrillDownParentAndTheirEvents() throws Exception {
        Intent what = AgendaIntents.getWhatIntent(ctx, true, true).setClass(ctx, TypeListActivity.class);
        TypeListActivity types = Robolectric.buildActivity(TypeListActivity.class, what).setup().get();
        ListView list = waitForList(types, null);
        // Each row is title|total. The totals are the asset data's event counts per top-level
        // type.
        assertEquals("Expositions| 1, Musique| 4, Sport et loisirs| 1, Théâtre| 2, ", rows(list, R.id.title, R.id.total));
        shadowOf(list).clickFirstItemContainingText("Musique");
        Intent sub = shadowOf(types).getNextStartedActivity();
        // Clicking Musique opens its subtypes, filtered on its key, 1, as parent.
        assertEquals(Integer.valueOf(1), ((TypeFilter) sub.getSerializableExtra("filter")).pkPere);

        TypeListActivity music = Robolectric.buildActivity(TypeListActivity.class, sub).setup().get();
        list = waitForList(music, null);
        // The subtypes come first, followed by an "Autres" row for music events filed under the
        // parent type itself.
        assertEquals("Jazz| 2, Musique classique| 1, Autres Musique| 1, ", rows(list, R.id.title, R.id.total));
        TextView parent = music.findViewById(R.id.button_parent);
        assertEquals("Musique", parent.getText());
        parent.performClick();
        Intent all = shadowOf(music).getNextStartedActivity();
        // The parent button opens all events whose type is one of these three ids.
        assertArrayEquals(new String[] { "1", "2", "3" }, ((EvenementFilter) all.getSerializableExtra("filter")).idTypes);

        shadowOf(list).performItemClick(0);
        Intent jazz = shadowOf(music).getNextStartedActivity();
        assertEquals("Jazz", jazz.getStringExtra("title"));
        EventListActivity events = Robolectric.buildActivity(EventListActivity.class, jazz).setup().get();
        // The Jazz row's intent carries its title and lists the two jazz events.
        assertEquals("Jazz au Rocher, Jam session, ", titles(waitForList(events, null)));
    }

    /**
     * No location known or saved; fresh asset data, with no places cached, where the Parc bordelais
     * has no coordinates.
     */
    private void noLocationAndParkWithoutCoordinates(LocationManager locations) {
        // Clearing the last known GPS fix means a screen opening now has no location.
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, null);
        // commit writes synchronously, so the next screen reads the saved center as gone.
        PreferenceManager.getDefaultSharedPreferences(ctx).edit().remove("centerLat").remove("centerLng").commit();
        AgendaDataHelperV2SQL data = new AgendaDataHelperV2SQL(ctx);
        // refresh resets the data and the helper's static caches, which undoes the previous run's
        // UPDATE. The helper is closed before the database file is opened directly.
        data.refresh();
        data.close();
        SQLiteDatabase db = SQLiteDatabase.openDatabase(ctx.getDatabasePath("agenda.sqlite").getPath(), null, 0);
        // Zero latitude and longitude mark place L004 as having no coordinates; flags 0 opens the
        // database read-write.
        db.execSQL("UPDATE ZLIEU SET ZLATITUDE = 0, ZLONGITUDE = 0 WHERE ZID = 'L004'");
        db.close();
    }

    /** A GPS fix by the Place de la Bourse, 50 m from it. */
    private static Location here() {
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(44.8410);
        here.setLongitude(-0.5700);
        return here;
    }

    /**
     * Two events with no place: 'Atelier web : la balise <p>' (pk) with only an end date, 12/01/2030,
     * and a flea market (pk + 1) with no dates.
     */
    static void insertEventsWithoutAllDates(int pk) {
        Context ctx = RuntimeEnvironment.getApplication();
        // Building and closing the helper is enough to install the database file, which is then
        // opened directly.
        new AgendaDataHelperV2SQL(ctx).close(); // installs the asset database
        SQLiteDatabase db = SQLiteDatabase.openDatabase(ctx.getDatabasePath("agenda.sqlite").getPath(), null, 0);
        // The two events get ids "100" followed by their key, e.g. key 21 gives "10021" and key 22
        // gives "10022". The four placeholders are bound in the order of the array.
        db.execSQL("INSERT INTO ZEVENEMENT (Z_PK, ZID, ZTITRE, ZRESUME, ZDATEFIN) VALUES (?, ?, 'Atelier web : la balise <p>', "
                + "'Écrire ses premières pages avec <p> et <a>.', 916095600), (?, ?, 'Vide-greniers', NULL, NULL)",
                new Object[] { pk, "100" + pk, pk + 1, "100" + (pk + 1) });
        db.close();
    }

    /**
     * Clicks a button, picks an item of the dialog it opens and validates, as a user does; returns
     * the list once it has its new content.
     */
    private static ListView choose(ListActivity activity, int button, int item) throws InterruptedException {
        // The old adapter is kept, so the wait ends only once the choice has produced a new one.
        // If it never does, the wait times out and returns the unchanged list.
        Object before = activity.getListAdapter();
        activity.findViewById(button).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(dialog).clickOnItem(item);
        // Picking an item only marks it; the positive button applies the choice.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        return waitForList(activity, before);
    }

    /** Long press on a row: the context menu opens and its one item is chosen; returns its title. */
    private static CharSequence longPress(ListView list, int position) {
        // Robolectric shows the context menu as a dialog; idling lets it open.
        list.showContextMenuForChild(list.getChildAt(position));
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        // The title is read before the item is chosen, since it is what the caller compares.
        CharSequence title = ((MenuItem) shadowOf(menu).getAdapter().getItem(0)).getTitle();
        shadowOf(menu).clickOnItem(0);
        shadowOf(Looper.getMainLooper()).idle();
        return title;
    }

    /** Waits for the query task to give the list a new adapter, and lays out its rows. */
    private static ListView waitForList(ListActivity activity, Object before) throws InterruptedException {
        ListView list = activity.getListView();
        // A null before waits for the first adapter. The loop gives up after 100 rounds of 50 ms,
        // about 5 s, and still returns the list, leaving any mismatch to the caller's assertion.
        for (int i = 0; i < 100 && list.getAdapter() == before; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return list;
    }

    private static String titles(ListView list) {
        return rows(list, R.id.title);
    }

    /** The rows' texts in the given views, "a|b, " per row. */
    private static String rows(ListView list, int... ids) {
        // populateItems lays the rows out as child views; only the rows laid out are read.
        shadowOf(list).populateItems();
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            for (int j = 0; j < ids.length; j++) {
                TextView view = list.getChildAt(i).findViewById(ids[j]);
                // A hidden view adds empty text. A row whose distance view is hidden therefore
                // reads "title|" followed by ", ".
                s.append(j > 0 ? "|" : "").append(view.getVisibility() == View.VISIBLE ? view.getText() : "");
            }
            s.append(", ");
        }
        return s.toString();
    }

    private static String html(WebView web) {
        // Only content loaded with loadDataWithBaseURL is seen here, so the page must be loaded
        // that way.
        return shadowOf(web).getLastLoadDataWithBaseURL().data;
    }

    /** The options menu item with that title, as the screen builds its menu. */
    static MenuItem menuItem(Activity activity, int title) {
        // A fresh menu is built on each call, through both create and prepare. Its titles are then
        // the ones the screen shows at that moment, such as add or remove for the selection.
        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (activity.getString(title).equals(menu.getItem(i).getTitle().toString())) {
                return menu.getItem(i);
            }
        }
        // No item with that title makes the calling test fail.
        throw new AssertionError("no menu item " + activity.getString(title));
    }
}
