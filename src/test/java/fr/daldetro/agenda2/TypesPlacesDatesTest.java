/*
 * Exercises the What, Where and When lists against the asset database, both in the main slider and
 * in their own host activities. Tests click rows, sort dialogs, toolbar menus and date pickers,
 * and read back the intents these start. The lists fill from background queries, so filledList and
 * waitUntil poll with short sleeps and main-looper idles, for about five seconds at most. Rows are
 * read back as strings: title and count, plus locality and any visible distance for places.
 * Location tests set a last known GPS fix, an orientation sensor and the permission answer before
 * reading distances.
 */
package fr.daldetro.agenda2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import fr.daldetro.agenda.model.EvenementFilter;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

/** The What, Where and When tabs of the main screen and the screens they open, on the asset database. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h900dp")
public class TypesPlacesDatesTest {

    /**
     * The Robolectric application, used for preferences, system services, permissions and intents.
     */
    private final Application mApp = RuntimeEnvironment.getApplication();

    @Before
    public void assetData() {
        // The helper's caches are static: drop what an earlier test in this JVM read from the server's data.
        new AgendaDataHelperV2SQL(RuntimeEnvironment.getApplication()).refresh();
    }

    @Test
    public void typesTabDrillsDownToSubTypesAndTheirEvents() throws Exception {
        // Position 1 is the What tab.
        try (ActivityController<MainSliderActivity> main = openTab(1)) {
            RecyclerView types = filledList(main.get(), R.id.type_list);
            // Each row reads as the type name joined directly to its event count, as typeRows
            // builds it.
            assertEquals(Arrays.asList("Expositions 1", "Musique 4", "Sport et loisirs 1", "Théâtre 2"), typeRows(types));
            // After sorting with the first choice, the list is looked up again and Musique must be
            // second.
            sort(types, 0);
            assertEquals("Musique 4", typeRows(filledList(main.get(), R.id.type_list)).get(1));

            // Row 1 is Musique, which has sub-types, so its click starts another
            // TypeListFragmentActivity. That intent is then used to build the sub-type screen.
            types.getChildAt(1).performClick();
            Intent sub = shadowOf(main.get()).getNextStartedActivity();
            try (ActivityController<TypeListFragmentActivity> music = Robolectric.buildActivity(TypeListFragmentActivity.class, sub).setup()) {
                RecyclerView children = filledList(music.get(), R.id.type_list);
                assertEquals(Arrays.asList("Jazz 2", "Musique classique 1", "Autres Musique 1"), typeRows(children));
                // The host screen's toolbar must hold exactly the home and refresh items.
                assertEquals(Arrays.asList("Accueil", "Rafraîchir"), menuTitles(music.get()));

                music.get().findViewById(R.id.button_parent).performClick();
                // The parent button opens the events of all Musique sub-types, type ids 1, 2 and
                // 3.
                assertEvents(music.get(), "Musique", "1", "2", "3");
                // Child 2 is "Autres Musique" (type id 1); child 0 is "Jazz" (type id 2).
                children.getChildAt(2).performClick();
                assertEvents(music.get(), "Autres Musique", "1");
                children.getChildAt(0).performClick();
                assertEvents(music.get(), "Jazz", "2");

                // Refresh is detected by a new adapter being set on the same RecyclerView, so the
                // old adapter is kept for comparison.
                RecyclerView.Adapter<?> before = children.getAdapter();
                clickMenu(music.get(), "Rafraîchir");
                waitUntil(() -> children.getAdapter() != before);
                assertEquals("Jazz 2", typeRows(filledList(music.get(), R.id.type_list)).get(0));
            }
        }
    }

    @Test
    public void placesTabShowsDistancesAndCompassFromTheLastKnownLocation() throws Exception {
        // With geolocation on, the places list requests the location permission and shows
        // distances once it is granted.
        PreferenceManager.getDefaultSharedPreferences(mApp).edit().putBoolean("geolocation", true).commit();
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(44.8378); // place Pey-Berland
        here.setLongitude(-0.5792);
        // Distances are measured from this shadow last-known GPS fix, which stays fixed for the
        // whole test.
        shadowOf((LocationManager) mApp.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        SensorManager sensors = (SensorManager) mApp.getSystemService(Context.SENSOR_SERVICE);
        // An orientation sensor is added to the shadow manager so readings can be sent to whatever
        // listens to it.
        Sensor orientation = ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION);
        shadowOf(sensors).addSensor(orientation);

        try (ActivityController<MainSliderActivity> main = openTab(2)) {
            answerLocationRequest(main.get(), true);
            RecyclerView places = filledList(main.get(), R.id.place_list);
            // Distances show at once, before any orientation reading.
            assertEquals(Arrays.asList("CAPC musée d'art contemporain 1 Bordeaux 1.5 km", "Grand-Théâtre 2 Bordeaux 663 m",
                    "Le Rocher de Palmer 2 Cenon 4.4 km", "Parc bordelais 1 Bordeaux 2.5 km", "Place de la Bourse 2 Bordeaux 851 m"),
                    placeRows(places));
            CompassView compass = places.getChildAt(1).findViewById(R.id.compass);
            assertEquals(View.VISIBLE, compass.getVisibility());
            // The compass angle is read by reflection before any sensor event, to serve as the
            // heading-zero value.
            float north = ReflectionHelpers.getField(compass, "angle");
            // A reading with azimuth 30 in values[0].
            shadowOf(sensors).sendSensorEventToListeners(
                    SensorEventBuilder.newBuilder().setSensor(orientation).setValues(new float[] {30f, 0f, 0f}).build());
            idle();
            // The compass must turn back by the heading: north - 30 within 0.01. The view is
            // looked up again in case the row was rebound.
            assertEquals(north - 30f, (float) ReflectionHelpers.getField(places.getChildAt(1).findViewById(R.id.compass), "angle"), 0.01f);

            // Sort choice 1 orders by distance: 663 m first, 4.4 km last.
            sort(places, 1);
            places = filledList(main.get(), R.id.place_list);
            assertEquals("Grand-Théâtre 2 Bordeaux 663 m", placeRows(places).get(0));
            assertEquals("Le Rocher de Palmer 2 Cenon 4.4 km", placeRows(places).get(4));
            // After the distance sort, row 1 is Place de la Bourse (851 m); its filter must carry
            // place id "5".
            places.getChildAt(1).performClick();
            Intent events = shadowOf(main.get()).getNextStartedActivity();
            assertEquals("Place de la Bourse", events.getStringExtra("title"));
            assertEquals("5", ((EvenementFilter) events.getSerializableExtra("filter")).idLieu);
        }
    }

    @Test
    public void hostActivitiesWorkWithoutLocationAndShowTheirMenuOnce() throws Exception {
        // Geolocation is on but the permission is refused below, so rows must show no distance
        // part.
        PreferenceManager.getDefaultSharedPreferences(mApp).edit().putBoolean("geolocation", true).commit();
        Intent where = AgendaIntents.getWhereIntent(mApp, true, true);
        try (ActivityController<PlaceListFragmentActivity> placesScreen = Robolectric.buildActivity(PlaceListFragmentActivity.class, where).setup()) {
            answerLocationRequest(placesScreen.get(), false);
            RecyclerView places = filledList(placesScreen.get(), R.id.place_list);
            assertEquals("Grand-Théâtre 2 Bordeaux", placeRows(places).get(1));
            // The menu must list each item once; a second copy of either item would fail this
            // comparison.
            assertEquals(Arrays.asList("Accueil", "Rafraîchir"), menuTitles(placesScreen.get()));
            RecyclerView.Adapter<?> before = places.getAdapter();
            clickMenu(placesScreen.get(), "Rafraîchir");
            waitUntil(() -> places.getAdapter() != before);
            // After refresh the same five places are listed.
            assertEquals(5, placeRows(places).size());
        }
        Intent when = AgendaIntents.getWhenIntent(mApp, true, true);
        try (ActivityController<DatesFragmentActivity> datesScreen = Robolectric.buildActivity(DatesFragmentActivity.class, when).setup()) {
            filledList(datesScreen.get(), R.id.date_list);
            // The dates host offers only the home item.
            assertEquals(Arrays.asList("Accueil"), menuTitles(datesScreen.get()));
        }
    }

    @Test
    public void hostActivitiesWithoutAFilterSortAndKeepOneListWhenRecreated() throws Exception {
        // A bare intent with no filter extras.
        try (ActivityController<TypeListFragmentActivity> typesScreen = Robolectric.buildActivity(TypeListFragmentActivity.class,
                new Intent(mApp, TypeListFragmentActivity.class)).setup()) {
            sort(filledList(typesScreen.get(), R.id.type_list), 0);
            assertEquals(Arrays.asList("Expositions 1", "Musique 4", "Sport et loisirs 1", "Théâtre 2"),
                    typeRows(filledList(typesScreen.get(), R.id.type_list)));

            // After recreate, the fragment manager must hold exactly the fragment the new activity
            // keeps. A restored copy alongside a newly added one would make two entries and fail.
            TypeListFragmentActivity recreated = typesScreen.recreate().get();
            assertEquals(Arrays.asList(recreated.mTypesFragment), recreated.getSupportFragmentManager().getFragments());
        }
        try (ActivityController<DatesFragmentActivity> datesScreen = Robolectric.buildActivity(DatesFragmentActivity.class,
                new Intent(mApp, DatesFragmentActivity.class)).setup()) {
            DatesFragmentActivity recreated = datesScreen.recreate().get();
            assertEquals(Arrays.asList(recreated.mDatesFragment), recreated.getSupportFragmentManager().getFragments());
        }
        try (ActivityController<PlaceListFragmentActivity> placesScreen = Robolectric.buildActivity(PlaceListFragmentActivity.class,
                new Intent(mApp, PlaceListFragmentActivity.class)).setup()) {
            sort(filledList(placesScreen.get(), R.id.place_list), 0);
            assertEquals("CAPC musée d'art contemporain 1 Bordeaux", placeRows(filledList(placesScreen.get(), R.id.place_list)).get(0));

            PlaceListFragmentActivity recreated = placesScreen.recreate().get();
            assertEquals(Arrays.asList(recreated.mPlacesFragment), recreated.getSupportFragmentManager().getFragments());
            // The recreated places screen still loads all five places.
            assertEquals(5, placeRows(filledList(recreated, R.id.place_list)).size());
        }
    }

    @Test
    public void datesTabOpensTheEventsOfEachIntervalAndOfAChosenRange() throws Exception {
        // Position 3 is the When tab.
        try (ActivityController<MainSliderActivity> main = openTab(3)) {
            RecyclerView dates = filledList(main.get(), R.id.date_list);
            String[] whenTypes = { "today", "tomorrow", "weekend", "next7days", "range", "all" };
            List<String> labels = Arrays.asList("Aujourd'hui", "Demain", "Ce week-end", "Les 7 prochains jours", "Choisir les dates", "Toutes les dates");
            // Index 4 is skipped here: the range row opens a dialog and is tested below.
            for (int i : new int[] { 0, 1, 2, 3, 5 }) {
                assertEquals(labels.get(i), text(dates.getChildAt(i), R.id.text));
                dates.getChildAt(i).performClick();
                Intent events = shadowOf(main.get()).getNextStartedActivity();
                assertEquals(EventListFragmentActivity.class.getName(), events.getComponent().getClassName());
                assertEquals(i == 5 ? null : labels.get(i), events.getStringExtra("title")); // "all" has no title
                assertEquals(whenTypes[i], ((EvenementFilter) events.getSerializableExtra("filter")).whenType);
            }

            dates.getChildAt(4).performClick();
            idle();
            AlertDialog range = ShadowAlertDialog.getLatestAlertDialog();
            // Expected dates are formatted in AgendaUtils.TZ, the zone the title is expected to
            // use.
            SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy");
            format.setTimeZone(AgendaUtils.TZ);
            Calendar day = Calendar.getInstance(AgendaUtils.TZ);
            // Only the end date is picked, so the range is expected to start today.
            String start = format.format(day.getTime());
            // The range ends on the next day the clocks go forward (last Sunday of March), a 23-hour day.
            do {
                // Moves forward one day at a time until a March Sunday on the 25th or later, which
                // is always the last Sunday of March. The search starts from tomorrow, so if today
                // is that Sunday, next year's is used.
                day.add(Calendar.DAY_OF_MONTH, 1);
            } while (day.get(Calendar.DAY_OF_WEEK) != Calendar.SUNDAY || day.get(Calendar.MONTH) != Calendar.MARCH
                    || day.get(Calendar.DAY_OF_MONTH) < 25);
            range.findViewById(R.id.endDateDisplay).performClick();
            DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
            // Calendar months are zero-based like the picker's, so MONTH passes straight through.
            picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
            picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
            idle();
            String end = format.format(day.getTime());
            // The dialog's end field must show the picked day before OK is pressed.
            assertEquals(end, ((TextView) range.findViewById(R.id.endDateDisplay)).getText().toString());
            range.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            idle();

            Intent events = shadowOf(main.get()).getNextStartedActivity();
            assertEquals("range", ((EvenementFilter) events.getSerializableExtra("filter")).whenType);
            try (ActivityController<EventListFragmentActivity> list = Robolectric.buildActivity(EventListFragmentActivity.class, events).setup()) {
                filledList(list.get(), R.id.events_recycler_view);
                // The event list's title bar must show start and end joined by " - ". This checks
                // that the short last day does not shift the end date.
                assertEquals(start + " - " + end, ((TextView) list.get().findViewById(R.id.title_bar_text)).getText().toString());
            }
        }
    }

    /**
     * Builds the main slider and selects the tab at position, then idles so the tab's page is
     * created; the caller closes the controller.
     */
    private ActivityController<MainSliderActivity> openTab(int position) {
        ActivityController<MainSliderActivity> main = Robolectric.buildActivity(MainSliderActivity.class).setup();
        ((TabLayout) main.get().findViewById(R.id.tab_layout)).getTabAt(position).select();
        idle();
        return main;
    }

    /** Grants or refuses the permission the location launcher asked for, as the system dialog would. */
    private void answerLocationRequest(Activity activity, boolean grant) {
        idle();
        // The request code comes from the screen's own last permission request, so its callback
        // recognises the answer.
        int code = shadowOf(activity).getLastRequestedPermission().requestCode;
        String[] fine = { Manifest.permission.ACCESS_FINE_LOCATION };
        if (grant) {
            // The shadow application's permission state is set too, so later permission checks
            // agree with the result passed to the callback.
            shadowOf(mApp).grantPermissions(fine);
        } else {
            shadowOf(mApp).denyPermissions(fine);
        }
        activity.onRequestPermissionsResult(code, fine,
                new int[] { grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED });
        idle();
    }

    /** Opens the Sort dialog above this list, picks a choice and presses OK. */
    private static void sort(RecyclerView list, int choice) {
        ((View) list.getParent()).findViewById(R.id.button_sort).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // clickOnItem picks the choice in the dialog's list, and OK applies it.
        shadowOf(dialog).clickOnItem(choice);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /**
     * Checks the intent started last: the event list with this title and exactly these type ids,
     * in this order.
     */
    private static void assertEvents(Activity activity, String title, String... typeIds) {
        Intent events = shadowOf(activity).getNextStartedActivity();
        assertEquals(EventListFragmentActivity.class.getName(), events.getComponent().getClassName());
        assertEquals(title, events.getStringExtra("title"));
        assertArrayEquals(typeIds, ((EvenementFilter) events.getSerializableExtra("filter")).idTypes);
    }

    /**
     * Only attached child views are read, so every row must fit on screen to be compared.
     */
    private static List<String> typeRows(RecyclerView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(text(list.getChildAt(i), R.id.title) + text(list.getChildAt(i), R.id.total));
        }
        return rows;
    }

    /** Title, count and locality of each place, then its distance when one shows. */
    private static List<String> placeRows(RecyclerView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // The distance is trimmed and prefixed with one space only when its view is visible,
            // so a refused or absent location leaves rows without a distance part.
            String distance = row.findViewById(R.id.distance).getVisibility() == View.VISIBLE ? " " + text(row, R.id.distance).trim() : "";
            rows.add(text(row, R.id.title) + text(row, R.id.total) + " " + text(row, R.id.location) + distance);
        }
        return rows;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static List<String> menuTitles(Activity activity) {
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            titles.add(menu.getItem(i).getTitle().toString());
        }
        return titles;
    }

    private static void clickMenu(Activity activity, String title) {
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        for (int i = 0; i < menu.size(); i++) {
            if (title.equals(menu.getItem(i).getTitle().toString())) {
                // The loop does not stop at the first match, so every item with this title runs,
                // each through performIdentifierAction as if selected.
                menu.performIdentifierAction(menu.getItem(i).getItemId(), 0);
            }
        }
    }

    /** Waits for the list's background query to fill it. */
    private static RecyclerView filledList(Activity activity, int id) throws InterruptedException {
        // Waits until the view exists, has an adapter and has at least one child row; an empty
        // list makes the wait time out.
        waitUntil(() -> {
            RecyclerView list = activity.findViewById(id);
            return list != null && list.getAdapter() != null && list.getChildCount() > 0;
        });
        // The view is looked up again after waiting.
        return activity.findViewById(id);
    }

    private static void waitUntil(BooleanSupplier done) throws InterruptedException {
        // At most 250 rounds, each a 20 ms sleep plus a 20 ms idle, about five seconds of real
        // time. The final assertion fails if the condition never held.
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private static void idle() {
        // idleFor advances the looper clock by 20 ms and runs what falls due, so posts delayed by
        // up to that much run as well.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }
}
