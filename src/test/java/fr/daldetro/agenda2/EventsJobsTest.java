package fr.daldetro.agenda2;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.os.Message;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import fr.daldetro.agenda.model.EvenementFilter;
import fr.daldetro.utils.SoftHashMap;

import java.lang.ref.Reference;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Issue 4's jobs, from the main screen on the asset's data (or the server stand-in's): headlines tab,
 * event list with its filters, event detail, search, my selection, images.
 */
@RunWith(RobolectricTestRunner.class)
public class EventsJobsTest {

    private final Context ctx = RuntimeEnvironment.getApplication();

    @Test
    public void headlinesTabShowsTodaysHeadlinesAndItsMenuUpdatesThem() throws Exception {
        UpdateServer.ensureRunning();
        MainSliderActivity main = openMain();
        assertEquals(1, rows(main).size()); // the asset has one headline a day
        assertEquals(ctx.getString(R.string.selection_add), toggleFromRow(main, 0));
        assertEquals(ctx.getString(R.string.selection_added), ShadowToast.getTextOfLatestToast());
        assertEquals(ctx.getString(R.string.selection_remove), toggleFromRow(main, 0));
        assertEquals(ctx.getString(R.string.selection_removed), ShadowToast.getTextOfLatestToast());
        row(main, 0).performClick();
        assertEquals(EventFragmentActivity.class.getName(), next(main).getComponent().getClassName());

        assertEquals(asList("Rechercher", "Ma sélection", "Mettre à jour", "Préférences", "Quitter"), titles(menu(main)));
        menu(main).performIdentifierAction(menu(main).getItem(3).getItemId(), 0); // Settings
        assertEquals(PreferencesActivity.class.getName(), next(main).getComponent().getClassName());
        menu(main).performIdentifierAction(menu(main).getItem(2).getItemId(), 0); // Update, from the server stand-in
        assertTrue(waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast())
                .startsWith(ctx.getString(R.string.update_successful))));

        // The server stand-in's data adds today's event, first by priority
        MainSliderActivity updated = openMain();
        assertEquals(2, rows(updated).size());
        View first = row(updated, 0);
        SimpleDateFormat day = new SimpleDateFormat("'Le' dd/MM/yyyy");
        day.setTimeZone(TimeZone.getTimeZone("Europe/Paris"));
        assertEquals(asList("Feu d'artifice sur la Garonne", "Sport et loisirs", day.format(new Date()), "Place de la Bourse"),
                asList(text(first, R.id.title), text(first, R.id.type), text(first, R.id.date), text(first, R.id.location)));
        ImageView photo = first.findViewById(R.id.icon);
        assertTrue(waitFor(() -> photo.getDrawable() != null));
        assertEquals("http://agenda.example/photos/feu.png", photo.getTag());
    }

    @Test
    public void eventListOfAPlaceChangesWithWhenWhatSortAndFilter() throws Exception {
        MainSliderActivity main = openMain();
        ((TabLayout) main.findViewById(R.id.tab_layout)).getTabAt(2).select();
        assertTrue(waitFor(() -> main.findViewById(R.id.place_list) != null
                && ((RecyclerView) main.findViewById(R.id.place_list)).getChildCount() > 0));
        RecyclerView places = main.findViewById(R.id.place_list);
        for (int i = 0; i < places.getChildCount(); i++) {
            if (text(places.getChildAt(i), R.id.title).equals("Grand-Théâtre")) {
                places.getChildAt(i).performClick();
            }
        }
        EventListFragmentActivity list = open(EventListFragmentActivity.class, next(main));
        String symphonie = "Symphonie n°9 de Beethoven", malade = "Le Malade imaginaire";
        assertEquals(asList(symphonie, malade), rows(list));
        choose(list, R.id.button_sort, ctx.getString(R.string.sort_title));
        assertEquals(asList(malade, symphonie), rows(list));
        choose(list, R.id.button_what, "Musique"); // with its child types
        assertEquals(asList(symphonie), rows(list));
        choose(list, R.id.button_what, ctx.getString(R.string.what_all));
        assertEquals(2, rows(list).size());
        choose(list, R.id.button_when, ctx.getString(R.string.when_today));
        int weekday = LocalDate.now(ZoneId.of("Europe/Paris")).getDayOfWeek().getValue();
        List<String> today = weekday == 7 ? asList(symphonie) : weekday == 1 ? asList() : asList(malade);
        assertEquals(today, rows(list));
        choose(list, R.id.button_when, ctx.getString(R.string.when_all));
        assertEquals(2, rows(list).size());

        list.findViewById(R.id.button_when).performClick();
        AlertDialog when = dialog();
        shadowOf(when).clickOnItem(4); // range: the date range dialog opens on today
        shadowOf(Looper.getMainLooper()).idle();
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        when.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(today, rows(list));

        choose(list, R.id.button_when, ctx.getString(R.string.when_all));
        assertEquals(2, rows(list).size());
        choose(list, R.id.button_filter, ctx.getString(R.string.filter_junior));
        assertEquals(asList(), rows(list));
        assertEquals(ctx.getString(R.string.events_none), text(list, android.R.id.empty));
    }

    @Test
    public void eventListAndPageKeepOneFragmentWhenRecreated() throws Exception {
        Intent all = new Intent(ctx, EventListFragmentActivity.class).putExtra("filter", new EvenementFilter());
        ActivityController<EventListFragmentActivity> controller = Robolectric.buildActivity(EventListFragmentActivity.class, all).setup();
        int count = rows(controller.get()).size();
        EventListFragmentActivity list = controller.recreate().get();
        assertEquals(asList(list.mEventsFragment), list.getSupportFragmentManager().getFragments());
        assertEquals(count, rows(list).size());

        Intent page = new Intent(ctx, EventFragmentActivity.class).putExtra("key", "4");
        EventFragmentActivity recreated = Robolectric.buildActivity(EventFragmentActivity.class, page).setup().recreate().get();
        assertEquals(asList(recreated.mEventFragment), recreated.getSupportFragmentManager().getFragments());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void eventListButtonsKeepTheirLabelsOnOneLineOnANarrowScreen() {
        EvenementFilter all = new EvenementFilter();
        all.whenType = "all";
        EventListFragmentActivity list = open(EventListFragmentActivity.class, AgendaIntents.getEventsIntent(ctx, all, true, true));
        for (int id : new int[] { R.id.button_when, R.id.button_what, R.id.button_sort, R.id.button_filter }) {
            TextView button = list.findViewById(id);
            assertEquals(button.getText().toString(), 1, button.getLineCount());
        }
    }

    @Test
    public void eventDetailShowsThePageWithItsLinksAndActions() throws Exception {
        EventListFragmentActivity found = search(openMain(), "Symphonie");
        rows(found);
        row(found, 0).performClick();
        EventFragmentActivity detail = open(EventFragmentActivity.class, next(found));
        WebView web = detail.findViewById(R.id.web_view);
        assertEquals("file:///android_asset/html/blank.html", shadowOf(web).getLastLoadDataWithBaseURL().baseUrl);
        String page = page(web);
        for (String part : new String[] { "href=\"./style.css\"", "<div class=\"titre\">Symphonie n°9 de Beethoven",
                "<img src=\"http://agenda.example/photos/orchestre.png\"", "Grand-Théâtre<br />Place de la Comédie<br />33000&nbsp;Bordeaux",
                " à 16h<br />", "<a href=\"tel:05 56 00 00 01\">", "<a href=\"mailto:billetterie@opera.example\">",
                "<a href=\"http://www.opera.example\">", "<a href=\"http://www.opera.example/billetterie/symphonie-9\">",
                "<a href=\"http://www.opera.example/saison\">", "<a href=\"http://agenda.example/documents/programme-symphonie-9.pdf\">",
                ctx.getString(R.string.as_part_of) + " Festival Bordeaux Musiques", ctx.getString(R.string.selection_add) }) {
            assertTrue(part, page.contains(part));
        }
        String css = new String(ctx.getAssets().open("html/style.css").readAllBytes(), StandardCharsets.UTF_8);
        Matcher classes = Pattern.compile("class=\"([^\"]+)\"").matcher(page);
        while (classes.find()) {
            assertTrue(classes.group(1), Pattern.compile("\\." + Pattern.quote(classes.group(1)) + "[ ,{]").matcher(css).find());
        }

        EventFragment.EventJavaScriptInterface js = bridge(web);
        js.locateOnMaps(find(page, "mbdx.locateOnMaps\\('([^']+)'\\)"));
        Intent geo = next(detail);
        assertEquals(Intent.ACTION_VIEW, geo.getAction());
        assertTrue(geo.getDataString(), geo.getDataString().matches("geo:44\\.8427\\d*,-0\\.5744\\d*"));
        js.shareEvent();
        assertShare(next(detail));
        menu(detail).performIdentifierAction(menu(detail).getItem(3).getItemId(), 0); // Share
        assertShare(next(detail));

        assertEquals(asList("Accueil", "Ma sélection", ctx.getString(R.string.selection_add), "Partager"), titles(menu(detail)));
        js.toggleSelection();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ctx.getString(R.string.selection_added), ShadowToast.getTextOfLatestToast());
        assertTrue(page(web).contains(ctx.getString(R.string.selection_remove)));
        assertEquals(ctx.getString(R.string.selection_remove), menu(detail).getItem(2).getTitle().toString());
        menu(detail).performIdentifierAction(menu(detail).getItem(2).getItemId(), 0);
        assertEquals(ctx.getString(R.string.selection_removed), ShadowToast.getTextOfLatestToast());
        assertTrue(page(web).contains(ctx.getString(R.string.selection_add)));
        assertEquals(ctx.getString(R.string.selection_add), menu(detail).getItem(2).getTitle().toString());

        js.showEvent(find(page, "mbdx.showEvent\\('(\\d+)'\\)"));
        EventFragmentActivity parent = open(EventFragmentActivity.class, next(detail));
        WebView parentWeb = parent.findViewById(R.id.web_view);
        assertTrue(page(parentWeb).contains(ctx.getString(R.string.child_events) + " Festival Bordeaux Musiques"));
        bridge(parentWeb).showEventChildren();
        EventListFragmentActivity children = open(EventListFragmentActivity.class, next(parent));
        assertEquals(new HashSet<>(asList("Symphonie n°9 de Beethoven", "Jam session")), new HashSet<>(rows(children)));
    }

    @Test
    public void eventPagesShowTheirTextAsWrittenWithPartOrNoneOfTheirDates() {
        OldListScreensTest.insertEventsWithoutAllDates(23);
        EventFragmentActivity workshop = open(EventFragmentActivity.class, new Intent(ctx, EventFragmentActivity.class).putExtra("key", "23"));
        WebView web = workshop.findViewById(R.id.web_view);
        String page = page(web);
        for (String part : new String[] { "<div class=\"titre\">Atelier web : la balise &lt;p&gt;</div>",
                "Écrire ses premières pages avec &lt;p&gt; et &lt;a&gt;.", "Jusqu'au 12/01/2030" }) {
            assertTrue(page, page.contains(part));
        }
        EventFragmentActivity fair = open(EventFragmentActivity.class, new Intent(ctx, EventFragmentActivity.class).putExtra("key", "24"));
        assertTrue(page(fair.findViewById(R.id.web_view)).contains(ctx.getString(R.string.dates_times) + " :</span></div>"));

        // No application shows geo URIs: the map link opens nothing
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        bridge(web).locateOnMaps("geo:44.8414,-0.5697");
        assertNull(next(workshop));
    }

    @Test
    public void searchOpensTheEventsWhoseTitleMatchesAndIgnoresAnEmptyKeyword() throws Exception {
        MainSliderActivity main = openMain();
        main.findViewById(R.id.btn_search).performClick();
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertNull(next(main));

        menu(main).performIdentifierAction(menu(main).getItem(0).getItemId(), 0); // Search
        ((EditText) shadowOf(dialog()).getView()).setText("jazz");
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        EventListFragmentActivity found = open(EventListFragmentActivity.class, next(main));
        assertEquals(asList("Jazz au Rocher"), rows(found));
        assertEquals("Rechercher : jazz", text(found, R.id.title_bar_text));
    }

    @Test
    public void mySelectionKeepsAnAddedEventAcrossScreensUntilItIsRemoved() throws Exception {
        MainSliderActivity main = openMain();
        String headline = rows(main).get(0);
        toggleFromRow(main, 0);
        row(main, 0).performClick();
        EventFragmentActivity detail = open(EventFragmentActivity.class, next(main)); // with its own helpers
        menu(detail).performIdentifierAction(menu(detail).getItem(1).getItemId(), 0); // My selection
        EventListFragmentActivity selection = open(EventListFragmentActivity.class, next(detail));
        assertEquals(asList(headline), rows(selection));
        assertEquals(ctx.getString(R.string.selection_remove), toggleFromRow(selection, 0));

        menu(main).performIdentifierAction(menu(main).getItem(1).getItemId(), 0); // My selection
        EventListFragmentActivity empty = open(EventListFragmentActivity.class, next(main));
        assertEquals(asList(), rows(empty));
        assertEquals(ctx.getString(R.string.events_none), text(empty, android.R.id.empty));
    }

    @Test
    public void photosAreDownloadedOnceThenReadFromTheCacheDatabase() throws Exception {
        UpdateServer.ensureRunning();
        String url = "http://agenda.example/photos/conte.png";
        assertNotNull(show(url, 33)); // downloaded from the server stand-in
        UpdateServer.stop();
        assertNotNull(show(url, 34)); // a new manager, at a size not in memory: read from the database

        EventListFragmentActivity found = search(openMain(), "Atelier");
        rows(found);
        ImageView icon = row(found, 0).findViewById(R.id.icon);
        assertTrue(waitFor(() -> icon.getDrawable() != null));
        assertEquals(url, icon.getTag());
    }

    @Test
    public void requestsForOnePhotoWhileItLoadsAreEachServedAtTheirOwnSize() throws Exception {
        UpdateServer.ensureRunning();
        String url = "http://agenda.example/photos/feu.png";
        DrawableManager manager = new DrawableManager(ctx);
        ImageView small = photoView(url), large = photoView(url), late = photoView(url);
        Field handler = DrawableManager.class.getDeclaredField("mHandler");
        handler.setAccessible(true);
        handler.set(manager, new DrawableHandler() { // a request comes as the first photo is handed over
            private boolean requested;

            @Override
            public boolean sendMessageAtTime(Message msg, long uptimeMillis) {
                if (!requested) {
                    requested = true;
                    DrawableManager.displayImage(manager, late, url, 31, 31, false);
                }
                return super.sendMessageAtTime(msg, uptimeMillis);
            }
        });
        DrawableManager.displayImage(manager, small, url, 21, 21, false);
        DrawableManager.displayImage(manager, large, url, 41, 41, false); // joins the load of the first
        assertTrue(waitFor(() -> small.getDrawable() != null && large.getDrawable() != null && late.getDrawable() != null));
        manager.close();
        assertEquals(asList(21, 41, 31), asList(width(small), width(large), width(late)));
    }

    @Test
    public void aRecycledRowShowsNoTypeForAnEventWithoutType() throws Exception {
        new AgendaDataHelperV2SQL(ctx).close(); // installs the asset database
        SQLiteDatabase db = SQLiteDatabase.openDatabase(ctx.getDatabasePath("agenda.sqlite").getPath(), null, 0);
        ContentValues event = new ContentValues();
        event.put("Z_PK", 20);
        event.put("ZID", "10020");
        event.put("ZTITRE", "Sans type");
        db.insert("ZEVENEMENT", null, event);
        db.close();
        Intent all = new Intent(ctx, EventListFragmentActivity.class).putExtra("filter", new EvenementFilter());
        EventListFragmentActivity list = open(EventListFragmentActivity.class, all);
        rows(list);
        RecyclerView rv = list.findViewById(R.id.events_recycler_view);
        for (int i = 0; i < 50; i++) {
            rv.scrollBy(0, 50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        View last = rv.getChildAt(rv.getChildCount() - 1);
        assertEquals(asList("Sans type", ""), asList(text(last, R.id.title), text(last, R.id.type)));
    }

    @Test
    public void eventsWithOnlyAStartOrOnlyAnEndDateAreListedWithIt() throws Exception {
        OldListScreensTest.insertEventsWithoutAllDates(25); // 10025 ends on 12/01/2030
        SQLiteDatabase db = SQLiteDatabase.openDatabase(ctx.getDatabasePath("agenda.sqlite").getPath(), null, 0);
        ContentValues event = new ContentValues();
        event.put("Z_PK", 21);
        event.put("ZID", "10021");
        event.put("ZTITRE", "Sans date de fin");
        event.put("ZDATEDEBUT", 928670400L); // 06/06/2030 at noon UTC, in seconds from 2001-01-01
        db.insert("ZEVENEMENT", null, event);
        db.close();
        EvenementFilter filter = new EvenementFilter();
        filter.ids = new String[] {"10021", "10025"};
        EventListFragmentActivity list = open(EventListFragmentActivity.class,
                new Intent(ctx, EventListFragmentActivity.class).putExtra("filter", filter));
        assertEquals(asList("Sans date de fin", "Atelier web : la balise <p>"), rows(list));
        assertEquals(asList("Le 06/06/2030", "Jusqu'au 12/01/2030"), asList(text(row(list, 0), R.id.date), text(row(list, 1), R.id.date)));
    }

    @Test
    public void aCachedValuePutAgainStaysWhenTheValueItReplacedIsCollected() throws Exception {
        SoftHashMap<String, String> cache = new SoftHashMap<>(1);
        cache.put("1", "ancien");
        Field hash = SoftHashMap.class.getDeclaredField("hash");
        hash.setAccessible(true);
        Reference<?> old = ((Map<?, Reference<?>>) hash.get(cache)).get("1");
        cache.put("1", "nouveau");
        old.enqueue(); // what the collector does to the replaced value, now held only softly
        cache.put("2", "autre"); // clears the collected entries first
        assertEquals("nouveau", cache.get("1"));
    }

    /** Runs the main looper and lets background work go on until the condition holds (at most 10 s). */
    private static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return condition.getAsBoolean();
    }

    private static <T extends Activity> T open(Class<T> type, Intent intent) {
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static MainSliderActivity openMain() {
        return open(MainSliderActivity.class, null);
    }

    private static Intent next(Activity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(activity).getNextStartedActivity();
    }

    /** The titles of the event rows the screen shows, once its query has ended. */
    private static List<String> rows(Activity activity) throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle(); // the dialogs' buttons answer through the looper
        waitFor(() -> activity.findViewById(R.id.button_filter).isEnabled());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        RecyclerView list = activity.findViewById(R.id.events_recycler_view);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(text(list.getChildAt(i), R.id.title));
        }
        return titles;
    }

    private static View row(Activity activity, int position) {
        return ((RecyclerView) activity.findViewById(R.id.events_recycler_view)).getChildAt(position);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Long-presses the row and picks its context menu's one item, whose label it returns. */
    private static String toggleFromRow(Activity activity, int position) {
        row(activity, position).performLongClick();
        AlertDialog menu = dialog();
        String label = menu.getListView().getAdapter().getItem(0).toString();
        shadowOf(menu).clickOnItem(0);
        return label;
    }

    /** Clicks the button, checks the dialog's items with these labels, then OK. */
    private static void choose(Activity activity, int button, String... labels) {
        activity.findViewById(button).performClick();
        AlertDialog choices = dialog();
        for (String label : labels) {
            ListAdapter items = choices.getListView().getAdapter();
            int i = 0;
            while (!items.getItem(i).toString().equals(label)) {
                i++;
            }
            shadowOf(choices).clickOnItem(i);
        }
        choices.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private static Menu menu(Activity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
    }

    private static List<String> titles(Menu menu) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            titles.add(menu.getItem(i).getTitle().toString());
        }
        return titles;
    }

    /** The toolbar's search button, the keyword, OK: the list it opens. */
    private static EventListFragmentActivity search(MainSliderActivity main, String keyword) {
        main.findViewById(R.id.btn_search).performClick();
        ((EditText) shadowOf(dialog()).getView()).setText(keyword);
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return open(EventListFragmentActivity.class, next(main));
    }

    private static String page(WebView web) {
        return shadowOf(web).getLastLoadDataWithBaseURL().data;
    }

    private static EventFragment.EventJavaScriptInterface bridge(WebView web) {
        return (EventFragment.EventJavaScriptInterface) shadowOf(web).getJavascriptInterface("mbdx");
    }

    private static String find(String text, String regex) {
        Matcher matcher = Pattern.compile(regex).matcher(text);
        assertTrue(regex, matcher.find());
        return matcher.group(1);
    }

    private static void assertShare(Intent chooser) {
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(asList(Intent.ACTION_CHOOSER, Intent.ACTION_SEND, "Symphonie n°9 de Beethoven"),
                asList(chooser.getAction(), send.getAction(), send.getStringExtra(Intent.EXTRA_SUBJECT)));
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith("classofcontent=evenement&id=10004"));
    }

    private ImageView photoView(String url) {
        ImageView view = new ImageView(ctx);
        view.setTag(url);
        return view;
    }

    private static int width(ImageView view) {
        return ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth();
    }

    /** Displays the photo at this size through a new manager, as a new screen does; its drawable, if any. */
    private Drawable show(String url, int size) throws InterruptedException {
        DrawableManager manager = new DrawableManager(ctx);
        ImageView view = photoView(url);
        DrawableManager.displayImage(manager, view, url, size, size, false);
        waitFor(() -> view.getDrawable() != null);
        manager.close();
        return view.getDrawable();
    }
}
