/*
 * Shows a list of agenda events matching a filter passed in the launching intent, and lets the
 * user narrow it with four dialog buttons (date, type, sort order, access flags). onCreate copies
 * the intent filter into mCurrentFilter, builds the views, finds a reference location, then starts
 * the first background query. The dialogs edit mCurrentFilter in place, and their OK button either
 * requeries or, for sorting, re-sorts the loaded array. At most one query runs at a time: a new
 * request cancels the running one, and its callback restarts the query. Each result becomes
 * mEvents, gets distance and bearing from mCenter, is sorted, and is wrapped in a fresh adapter,
 * while the orientation sensor pushes the heading into that adapter.
 */
package fr.daldetro.agenda2;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import fr.daldetro.agenda.model.AgendaAdresse;
import fr.daldetro.agenda.model.AgendaEvenement;
import fr.daldetro.agenda.model.AgendaLieu;
import fr.daldetro.agenda.model.AgendaType;
import fr.daldetro.agenda.model.EvenementFilter;
import fr.daldetro.agenda.model.TimeInterval;

import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The events list view
 */
public class EventListActivity
        extends AbstractDataListActivity {
    private static final Logger LOG = LoggerFactory.getLogger(EventListActivity.class.getSimpleName());
    /**
     * Item id of the add/remove selection entry in the context menu; MENU_MAIN and MENU_REFRESH
     * are the options menu ids.
     */
    protected static final int MENU_SELECTION = Menu.FIRST;
    protected static final int MENU_MAIN = Menu.FIRST;
    protected static final int MENU_REFRESH = Menu.FIRST + 1;
    /**
     * Delay used by runDelayedEventListQueryTask; each new call inside this window pushes the
     * deadline back, so only the last call in a burst starts a query.
     */
    protected static final long TASK_DELAY_MILLIS = 750L;

    /**
     * Taken from the "title" intent extra; when it is null, showTitleBar hides the title bar.
     */
    protected String mTitle;
    /**
     * Reference point for event distances and bearings; null when no provider, saved position or
     * fix is available.
     */
    protected Location mCenter;
    /**
     * Last heading reported by the orientation sensor, handed to each new adapter and to the
     * current one on change.
     */
    protected float mCurrentAngle = 0.0f;

    /**
     * Filter exactly as received in the intent; disableButtons reads it to decide which buttons
     * are hidden.
     */
    protected EvenementFilter mOriginalFilter;
    /**
     * Working copy edited by the dialogs and passed to every query and to sortEvents.
     */
    protected EvenementFilter mCurrentFilter;

    protected Button whenButton;
    protected Button whatButton;
    protected Button sortButton;
    protected Button filterButton;

    /**
     * Events from the last successful query, sorted in place; list positions index straight into
     * it. It is null until a query succeeds.
     */
    protected AgendaEvenement[] mEvents;

    /**
     * Uptime deadline of the latest delayed query request; Long.MAX_VALUE makes every pending
     * delayed message a no-op.
     */
    private long nextQueryTaskTime = 0L;

    private Handler queryTaskHandler;

    /**
     * Non-null only while a query is running; each callback and cancelEventListQueryTask set it
     * back to null.
     */
    protected AsyncTask<EvenementFilter, Void, List<AgendaEvenement>> mEventQueryTask;
    /**
     * Set when a query is requested while another runs, so that the ending task's callback starts
     * one more query with the latest filter.
     */
    protected boolean needsRefresh;

    protected LocationManager mLocationManager;
    protected SensorManager mSensorManager;

    protected DateRangeDialog mDateRangeDialog;


    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before any content is set, which happens later in
        // initContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Init the helpers
        initSettings();
        initAnalytics();

        final String titleHint = getString(R.string.menu_all_events);
        setTitle(getText(R.string.app_name) + " - " + titleHint);
        trackPageView("events");
        initDataHelpers();
        initDrawableManager();

        mTitle = getIntent().getStringExtra("title");
        // The intent must carry this extra, because clone is called on it directly just below.
        mOriginalFilter = (EvenementFilter) getIntent().getSerializableExtra("filter");

        try {
            // A copy lets the dialogs change the working filter while the intent filter keeps
            // deciding which buttons stay hidden.
            mCurrentFilter = (EvenementFilter) mOriginalFilter.clone();
        }
        catch (CloneNotSupportedException cnse) {
            // Without a copy, both fields point to the same object, so dialog edits also reach
            // mOriginalFilter.
            mCurrentFilter = mOriginalFilter;
        }

        // Created in onCreate, on the UI thread, so the delayed query requests are handled on that
        // thread.
        queryTaskHandler = new UpdateTaskHandler();

        // The layout must be set first, because initButtons and showTitleBar look up views in it.
        initContentView(AgendaIntents.getShowHeaderExtra(getIntent()), AgendaIntents.getShowFooterExtra(getIntent()));
        initButtons();
        initScrollListener();
        // Also obtains mSensorManager, which onResume needs to register the orientation listener.
        initLocation();
        // Starts the first query; its callback is what first enables the buttons.
        creationDone();
        registerForContextMenu(getListView());
        mDateRangeDialog = new DateRangeDialog(this);
    }


    /**
     * Builds the four filter dialogs. Each one edits mCurrentFilter as soon as an item is chosen;
     * only the OK button applies the edit by requerying or, for sorting, by re-sorting.
     */
    private void initButtons() {
        whenButton = findViewById(R.id.button_when);
        whatButton = findViewById(R.id.button_what);
        sortButton = findViewById(R.id.button_sort);
        filterButton = findViewById(R.id.button_filter);
        // The buttons stay disabled until the first query callback runs refreshButtonsState.
        disableButtons();

        whenButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                // Track analytics event : user selected "when" buttons
                trackEvent("Events", "Click", "FilterByDate", 0);

                final Context ctx = EventListActivity.this;

                final String when_today = ctx.getString(R.string.when_today);
                final String when_tomorrow = ctx.getString(R.string.when_tomorrow);
                final String when_weekend = ctx.getString(R.string.when_weekend);
                final String when_next7days = ctx.getString(R.string.when_next7days);
                final String when_range = ctx.getString(R.string.when_range);
                final String when_all = ctx.getString(R.string.when_all);

                // The item order must match the index mapping below and the cases of the choice
                // listener.
                final CharSequence[] items =
                        {when_today, when_tomorrow, when_weekend, when_next7days, when_range, when_all};


                AlertDialog.Builder builder = new AlertDialog.Builder(ctx);

                CharSequence filterDialogTitle = ctx.getString(R.string.when_dialog_title);
                builder.setTitle(filterDialogTitle);
                // Picking an item only edits the filter; OK runs the query with it. The dismiss
                // call is wrapped so any exception from it is ignored.
                builder.setPositiveButton(getString(R.string.button_ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        runEventListQueryTask();
                        try {
                            dialog.dismiss();
                        }
                        catch (Exception ignored) {
                        }
                    }
                });


                // Maps the current whenType to its row; "all", null and any unknown value select
                // the last row. For example "weekend" selects row 2.
                int checkedItem;
                if ("today".equals(mCurrentFilter.whenType)) {
                    checkedItem = 0;
                }
                else if ("tomorrow".equals(mCurrentFilter.whenType)) {
                    checkedItem = 1;
                }
                else if ("weekend".equals(mCurrentFilter.whenType)) {
                    checkedItem = 2;
                }
                else if ("next7days".equals(mCurrentFilter.whenType)) {
                    checkedItem = 3;
                }
                else if ("range".equals(mCurrentFilter.whenType)) {
                    checkedItem = 4;
                }
                else {
                    checkedItem = 5;
                }

                // Each fixed period sets the label and its computed interval together, so the
                // query always receives both.
                builder.setSingleChoiceItems(items, checkedItem, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {
                        switch (item) {
                            case 0:
                                mCurrentFilter.whenType = "today";
                                mCurrentFilter.when = AgendaUtils.getTimeInterval("today");
                                break;
                            case 1:
                                mCurrentFilter.whenType = "tomorrow";
                                mCurrentFilter.when = AgendaUtils.getTimeInterval("tomorrow");
                                break;
                            case 2:
                                mCurrentFilter.whenType = "weekend";
                                mCurrentFilter.when = AgendaUtils.getTimeInterval("weekend");
                                break;
                            case 3:
                                mCurrentFilter.whenType = "next7days";
                                mCurrentFilter.when = AgendaUtils.getTimeInterval("next7days");
                                break;
                            case 4:
                                // The range dialog starts from the current interval; the filter
                                // changes only in onValidate, and cancelling leaves it as it was.
                                mDateRangeDialog.show(mCurrentFilter.when,
                                        new DateRangeDialogCallback() {
                                            public void onCancel() {
                                            }

                                            public void onValidate(final TimeInterval newRange) {
                                                mCurrentFilter.whenType = "range";
                                                mCurrentFilter.when = newRange;
                                            }
                                        });
                                break;
                            case 5:
                                mCurrentFilter.whenType = "all";
                                mCurrentFilter.when = AgendaUtils.getTimeInterval("all");
                                break;
                        }
                    }
                }).show();
            }
        });


        whatButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // user selected the "what" button
                trackEvent("Events", "Click", "FilterByType", 0);

                final Context ctx = EventListActivity.this;

                // Row 0 is "all", so the type at list index k appears at row k + 1; the listener
                // undoes this with item - 1.
                final List<AgendaType> types = mAgendaDataHelper.getTypes();

                // Stays 0 ("all") when no type id equals mCurrentFilter.what. For example, if it
                // matches the second type, checkedItem becomes 2.
                int checkedItem = 0;

                CharSequence[] items = new String[types.size() + 1];
                int i = 0;
                items[i++] = ctx.getString(R.string.what_all);
                for (AgendaType type : types) {
                    if (mCurrentFilter.what == type.getId()) {
                        checkedItem = i;
                    }
                    // Each type is shown by the value of its first label.
                    items[i++] = type.getLibelles().get(0).getValue();
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(EventListActivity.this);
                CharSequence filterDialogTitle = ctx.getString(R.string.what_dialog_title);
                builder.setTitle(filterDialogTitle);
                builder.setPositiveButton(getString(R.string.button_ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        runEventListQueryTask();
                        try {
                            dialog.dismiss();
                        }
                        catch (Exception ex) {
                        }
                    }
                });

                builder.setSingleChoiceItems(items, checkedItem, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {
                        switch (item) {
                            case 0:
                                // A what value of 0 stands for the "all" row.
                                mCurrentFilter.what = 0;
                                break;
                            default:
                                AgendaType type = types.get(item - 1);
                                mCurrentFilter.what = type.getId();
                                break;
                        }
                    }
                }).show();
            }
        });


        sortButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // user selected the "sort" button
                trackEvent("Events", "Click", "Sort", 0);

                final Context ctx = EventListActivity.this;

                final String sort_date = ctx.getString(R.string.sort_date);
                final String sort_title = ctx.getString(R.string.sort_title);
                final String sort_distance = ctx.getString(R.string.sort_distance);

                final CharSequence[] items = {sort_date, sort_title, sort_distance};

                AlertDialog.Builder builder = new AlertDialog.Builder(EventListActivity.this);
                CharSequence filterDialogTitle = ctx.getString(R.string.sort_dialog_title);
                builder.setTitle(filterDialogTitle);
                builder.setPositiveButton(getString(R.string.button_ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Sorting needs no new query: the loaded array is re-sorted and a new
                        // adapter built. The sort button is enabled only when mEvents holds
                        // events, which sortEvents relies on.
                        sortEvents();
                        updateListAdapter();
                        try {
                            dialog.dismiss();
                        }
                        catch (Exception ex) {
                        }
                    }
                });

                // Row indices follow the items array: date 0, title 1, distance 2.
                int checkedItem;
                if ("distance".equals(mCurrentFilter.sort)) {
                    checkedItem = 2;
                }
                else if ("title".equals(mCurrentFilter.sort)) {
                    checkedItem = 1;
                }
                else if ("date".equals(mCurrentFilter.sort)) {
                    checkedItem = 0;
                }
                else {
                    checkedItem = 3;
                }

                builder.setSingleChoiceItems(items, checkedItem, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int item) {
                        switch (item) {
                            case 0:
                                mCurrentFilter.sort = "date";
                                break;
                            case 1:
                                mCurrentFilter.sort = "title";
                                break;
                            case 2:
                                mCurrentFilter.sort = "distance";
                                break;
                            case 3:
                                mCurrentFilter.sort = "default";
                                break;
                        }
                    }
                }).show();
            }
        });

        filterButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // user selected the "filter" button
                trackEvent("Events", "Click", "FilterByAccess", 0);

                final Context ctx = EventListActivity.this;

                final String accessibility = ctx.getString(R.string.filter_accessibility);
                final String free = ctx.getString(R.string.filter_free);
                final String junior = ctx.getString(R.string.filter_junior);
                final CharSequence[] items = {accessibility, free, junior};


                AlertDialog.Builder builder = new AlertDialog.Builder(EventListActivity.this);
                CharSequence filterDialogTitle = ctx.getString(R.string.filter_dialog_title);
                builder.setTitle(filterDialogTitle);

                // Initial checks are read from the filter in the same order as items and as the
                // cases of the listener below.
                final boolean[] checkedItems =
                        new boolean[]{mCurrentFilter.accesHandicapes,
                                mCurrentFilter.entreeLibre,
                                mCurrentFilter.publicJuniors};

                builder.setPositiveButton(getString(R.string.button_ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        runEventListQueryTask();
                        try {
                            dialog.dismiss();
                        }
                        catch (Exception ex) {
                        }
                    }
                });

                builder.setMultiChoiceItems(items, checkedItems, new DialogInterface.OnMultiChoiceClickListener() {

                    // Each toggle is written straight into the filter; the query runs only when OK
                    // is pressed.
                    public void onClick(DialogInterface dialog, int item, boolean isChecked) {
                        switch (item) {
                            case 0:
                                mCurrentFilter.accesHandicapes = isChecked;
                                break;
                            case 1:
                                mCurrentFilter.entreeLibre = isChecked;
                                break;
                            case 2:
                                mCurrentFilter.publicJuniors = isChecked;
                                break;
                        }
                    }
                }).show();
            }
        });
    }


    /**
     * Called at creation and before every query. Every button is disabled while a query runs.
     * Visibility depends only on mOriginalFilter: the date button is hidden when the intent filter
     * is flagged "une" or already fixes an interval, and the type button when it already restricts
     * type ids. Nothing sets them visible again.
     */
    private void disableButtons() {
        whenButton.setEnabled(false);
        whatButton.setEnabled(false);
        sortButton.setEnabled(false);
        filterButton.setEnabled(false);
        if (mOriginalFilter.une || (mOriginalFilter.when != null)) {
            whenButton.setVisibility(View.GONE);
        }
        if (mOriginalFilter.idTypes != null && mOriginalFilter.idTypes.length > 0) {
            whatButton.setVisibility(View.GONE);
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Listens to the orientation sensor while the activity is shown; onStop removes the
        // listener.
        Sensor sensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
        mSensorManager.registerListener(mSensorListener, sensor, SensorManager.SENSOR_DELAY_NORMAL);
    }


    @Override
    protected void onStop() {
        mSensorManager.unregisterListener(mSensorListener);
        super.onStop();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Any running query is cancelled and its reference cleared when the activity is destroyed,
        // with no refresh to follow, and the location updates still requested are removed.
        cancelEventListQueryTask();
        mLocationManager.removeUpdates(mLocationListener);
        finishAnalytics();
        closeDataHelpers();
        closeDrawableManager();
    }


    private void initLocation() {
        // Acquire a reference to the system Sensor Manager
        mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);

        // Define the criteria how to select the location provider (fine accuracy, low power)
        Criteria criteria = new Criteria();
        criteria.setAccuracy(Criteria.ACCURACY_FINE);
        criteria.setAltitudeRequired(false);
        criteria.setBearingRequired(false);
        criteria.setCostAllowed(true);
        criteria.setPowerRequirement(Criteria.POWER_LOW);

        mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        // Try to get last known location from the provider manager
        String providerName = mLocationManager.getBestProvider(criteria, true);
        if (providerName == null) {
            setCenterFromLocation(null);
        }
        else {
            try {
                Location lastKnownLocation = mLocationManager.getLastKnownLocation(providerName);
                // With no cached fix, the saved center is used for now and updates are requested
                // every second with no minimum distance. The listener removes itself on the first
                // fix, so only one fix is used.
                if (lastKnownLocation == null) {
                    // if no last known location, get last settings saved, but request a fresh location
                    setCenterFromSettings();
                    mLocationManager.requestLocationUpdates(providerName, 1000, 0, mLocationListener);
                }
                else {
                    setCenterFromLocation(lastKnownLocation);
                }
            }
            catch(SecurityException se) {
                // ignore security exception
            }
        }
    }


    // ---------------------------------------------------
    //
    // User Interface
    //
    // ---------------------------------------------------

    /**
     * Initialize the content view
     */
    protected void initContentView(final boolean showHeader, final boolean showFooter) {
        setContentView(R.layout.event_list_view);
        showHeader(showHeader);
        showFooter(showFooter);
        // Runs after setContentView so the title bar views exist.
        showTitleBar();
    }


    /**
     * Does nothing if the layout has no title bar; otherwise shows it with mTitle, or hides it
     * when no title was passed.
     */
    private void showTitleBar() {
        View titleBarLayout = findViewById(R.id.title_bar_layout);
        if (titleBarLayout != null) {
            if (mTitle == null) {
                titleBarLayout.setVisibility(View.GONE);
            }
            else {
                TextView title = findViewById(R.id.title_bar_text);
                title.setText(mTitle);
                titleBarLayout.setVisibility(View.VISIBLE);
            }
        }
    }


    // ---------------------------------------------------
    //
    // Data Handling
    //
    // ---------------------------------------------------

    /**
     * Refresh the button state depending on events
     */
    protected void refreshButtonsState() {
        // Re-enables the buttons after a query ends. Sort needs at least one loaded event, because
        // its OK button sorts mEvents directly. Buttons hidden by disableButtons stay hidden.
        final boolean hasEvents = (mEvents != null && mEvents.length > 0);
        whenButton.setEnabled(true);
        whatButton.setEnabled(true);
        sortButton.setEnabled(hasEvents);
        filterButton.setEnabled(true);
    }


    /**
     * Initialization that should be done as soon as UI elements have been created
     */
    protected void creationDone() {
        runEventListQueryTask();
    }


    /**
     * Cancel the current list query task
     */
    protected void cancelEventListQueryTask() {
        // Passing true lets AsyncTask interrupt the worker thread. Clearing needsRefresh keeps a
        // late callback from starting another query.
        if (mEventQueryTask != null) {
            mEventQueryTask.cancel(true);
            mEventQueryTask = null;
        }
        needsRefresh = false;
    }


    /**
     * Run a new query task
     */
    protected void runEventListQueryTask() {
        // When no query runs, one starts at once. Otherwise the running one is cancelled and
        // needsRefresh is set, so its onCancel callback (or onSuccess/onFailure if it already
        // finished) starts a fresh query with the current filter. For example, pressing OK twice
        // quickly gives start, cancel, restart; any number of requests made during one run
        // collapse into a single rerun.
        if (mEventQueryTask == null) {
            executeEventListQueryTask();
            needsRefresh = false;
        }
        else {
            mEventQueryTask.cancel(true);
            needsRefresh = true;
        }
    }


    /**
     * Run a query task
     */
    protected void executeEventListQueryTask() {
        setProgressBarIndeterminateVisibility(true);
        // Blocks new filter changes while the query runs.
        disableButtons();

        // All three callbacks end the same way: hide the progress bar, re-enable the buttons,
        // clear the task field, and rerun if a request came in meanwhile. The field must be null
        // before runEventListQueryTask is called so it takes the start branch.
        mEventQueryTask = new EventListQueryTask(mAgendaDataHelper, new EventQueryCallback() {
            public void onSuccess(List<AgendaEvenement> list) {
                // A null list leaves the previous events and adapter in place.
                if (updateEvents(list)) {
                    updateListAdapter();
                }
                setProgressBarIndeterminateVisibility(false);
                refreshButtonsState();
                mEventQueryTask = null;
                if (needsRefresh) {
                    runEventListQueryTask();
                    needsRefresh = false;
                }
            }

            // The failure code is not used; the toast text is fixed.
            public void onFailure(final int code) {
                String message = "Query failed.";
                Toast.makeText(EventListActivity.this, message, Toast.LENGTH_LONG).show();
                setProgressBarIndeterminateVisibility(false);
                refreshButtonsState();
                mEventQueryTask = null;
                if (needsRefresh) {
                    runEventListQueryTask();
                    needsRefresh = false;
                }
            }

            // A cancelled query leaves mEvents and the adapter untouched.
            public void onCancel() {
                setProgressBarIndeterminateVisibility(false);
                refreshButtonsState();
                mEventQueryTask = null;
                if (needsRefresh) {
                    runEventListQueryTask();
                    needsRefresh = false;
                }
            }
        }).execute(mCurrentFilter);
    }


    /**
     * Update the current list of events
     */
    private boolean updateEvents(final List<AgendaEvenement> events) {
        // Returns false only for a null list. An empty list still replaces mEvents and returns
        // true, so the adapter is rebuilt and shows the "no events" text.
        boolean updated;
        if (events == null) {
            updated = false;
        }
        else {
            mEvents = events.toArray(new AgendaEvenement[events.size()]);
            updateEventsGeoInfos();
            sortEvents();
            updated = true;
        }
        return updated;
    }


    /**
     * Update the distance & bearing for all events using the current center.
     */
    private void updateEventsGeoInfos() {
        // Float.MAX_VALUE in a place's distance means "no known distance".
        Location eventLoc;
        if (mCenter == null) {
            eventLoc = null;
        }
        else {
            // A copy of the center is reused as a holder for each event's coordinates, so mCenter
            // itself is never overwritten.
            eventLoc = new Location(mCenter);
        }

        for (AgendaEvenement event : mEvents) {
            // Events without a place, not even one loadable by id, are skipped.
            AgendaLieu lieu = initEventLieu(event);
            if (lieu != null) {
                // without a center, places already flagged without a distance are skipped
                if (eventLoc != null || lieu.getDistance() != Float.MAX_VALUE) {

                    // update distance or not, depending if we already have a center
                    if (eventLoc == null) {
                        lieu.setDistance(Float.MAX_VALUE);
                    }
                    else {
                        AgendaAdresse adresse = lieu.getAdresse();
                        if (adresse == null) {
                            lieu.setDistance(Float.MAX_VALUE);
                        }
                        else {
                            final double eventLat = adresse.getLatitude();
                            final double eventLng = adresse.getLongitude();

                            // A coordinate of exactly 0.0 counts as missing, so a place on the
                            // equator or the prime meridian gets no distance. For example (48.85,
                            // 0.0) is treated as unknown.
                            if (eventLat == 0.0 || eventLng == 0.0) {
                                lieu.setDistance(Float.MAX_VALUE);
                            }
                            else {
                                try {
                                    eventLoc.setLatitude(eventLat);
                                    eventLoc.setLongitude(eventLng);
                                    // distanceTo gives metres and bearingTo gives degrees east of
                                    // true north, both from the center to the event.
                                    lieu.setDistance(mCenter.distanceTo(eventLoc));
                                    lieu.setBearing(mCenter.bearingTo(eventLoc));
                                }
                                catch (Exception e) {
                                    // On any exception the distance is marked unknown, and the
                                    // bearing keeps whatever it held before.
                                    lieu.setDistance(Float.MAX_VALUE);
                                }
                            }
                        }
                    }
                }
            }
        }
    }


    /**
     * Check if we need to retrieve the lieu details in order to get its address details
     */
    private AgendaLieu initEventLieu(final AgendaEvenement event) {
        // Places not embedded in the event are loaded by id and stored on the event, so later
        // passes, such as after a location update, do not look them up again. A null or empty id
        // returns null.
        AgendaLieu lieu = event.getLieu();
        if (lieu == null) {
            final String idLieu = event.getIdLieu();
            if (!TextUtils.isEmpty(idLieu)) {
                lieu = mAgendaDataHelper.getLieu(idLieu);
                event.setLieu(lieu);
            }
        }

        return lieu;
    }


    /**
     * Sort events
     */
    protected void sortEvents() {
        // Sorts mEvents in place, so callers must ensure it is non-null. "default", null and any
        // other value keep the order returned by the query.
        if ("distance".equals(mCurrentFilter.sort)) {
            Arrays.sort(mEvents, new EventDistanceComparator());
        }
        else if ("title".equals(mCurrentFilter.sort)) {
            Arrays.sort(mEvents, new EventTitleComparator());
        }
        else if ("date".equals(mCurrentFilter.sort)) {
            Arrays.sort(mEvents, new EventDateComparator());
        }
    }


    /**
     * Update the adapter when the list of events or the center has changed
     */
    protected void updateListAdapter() {
        // A new adapter is built each time from the current events, center and heading, so the
        // list reflects all three.
        setListAdapter(new EventListAdapter(this, mAgendaDataHelper, mDrawableManager, mEvents, mCenter, mCurrentAngle));

        final TextView emptyList = findViewById(android.R.id.empty);
        // The "none" text is set only for an empty result; while mEvents is still null it is left
        // as the layout defines it.
        if (emptyList != null && mEvents != null && mEvents.length == 0) {
            emptyList.setText(getString(R.string.events_none));
        }
    }


    /**
     * Called when the scroll is idle
     * (override the parent method)
     */
    @Override
    protected void onScrollIdle(final AbsListView view) {
        // Update image if none shown and something is pending
        final int count = view.getChildCount();
        // Only visible rows are checked: an icon with no drawable whose tag holds a URL string
        // gets its image loaded at 64 by 64.
        for (int i = 0; i < count; i++) {
            ImageView iconImage = view.getChildAt(i).findViewById(R.id.icon);
            if (iconImage.getDrawable() == null) {
                if (iconImage.getTag() != null) {
                    final String imageUrl = (String) iconImage.getTag();
                    DrawableManager.displayImage(mDrawableManager, iconImage, imageUrl, 64, 64, false);
                }
            }
        }
    }


    /**
     * Click on list item
     */
    @Override
    protected void onListItemClick(final ListView l, final View v, final int position, final long id) {
        doView(position);
    }


    protected void doView(final int position) {
        // The position indexes mEvents directly, which works because the adapter is built from
        // that same array.
        final AgendaEvenement event = mEvents[position];
        final Intent intent = new Intent(this, EventActivity.class);
        // The event's primary key is passed as a string under "key".
        intent.putExtra("key", event.getPK().toString());
        startActivity(intent);
    }

    // ---------------------------------------------------
    //
    // Geolocalisation
    //
    // ---------------------------------------------------

    /**
     * Update the current situation, and make sure we don't get notified of next onLocationChanged()
     */
    private final LocationListener mLocationListener = new LocationListener() {
        public void onLocationChanged(Location location) {
            try {
                // Removing the listener first makes only the first fix count; the center is then
                // saved for later launches.
                mLocationManager.removeUpdates(mLocationListener);
                setCenterFromLocation(location);
                saveLocationSettings();
                // The events already loaded get their distances from this center and are sorted
                // again; without them, the query gives its events this center when it ends.
                if (mEvents != null) {
                    updateEventsGeoInfos();
                    sortEvents();
                    updateListAdapter();
                }
            }
            catch (SecurityException se) {
                // ignore security exception
            }
        }


        public void onStatusChanged(String provider, int status, Bundle extras) {
            // Nothing to do
        }

        public void onProviderEnabled(String provider) {
            // Nothing to do
        }

        public void onProviderDisabled(String provider) {
        }
    };


    /**
     * Update the list orientation when the device heading changes (ignored while scrolling)
     */
    private final SensorEventListener mSensorListener = new SensorEventListener() {
        // Skipped while the list scrolls. values[0] is the azimuth in degrees. The values are
        // cloned before use because the array belongs to the sensor event.
        public void onSensorChanged(SensorEvent event) {
            if (!mScrolling) {
                float[] values = event.values.clone();
                // only update if the heading has changed
                if (values[0] != mCurrentAngle) {
                    mCurrentAngle = values[0];
                    ListView listView = getListView();
                    if (listView != null) {
                        EventListAdapter adapter = (EventListAdapter) listView.getAdapter();
                        if (adapter != null) {
                            LOG.debug("sensorChanged (" + mCurrentAngle + ")");
                            // The current adapter is given the new angle and the rows are redrawn,
                            // rather than building a new adapter.
                            adapter.setAngle(mCurrentAngle);
                            listView.invalidateViews();
                        }
                    }
                }
            }
        }


        public void onAccuracyChanged(Sensor sensor, int accuracy) {
            // Nothing to do
        }
    };


    private void setCenterFromLocation(final Location currentLocation) {
        mCenter = currentLocation;
    }


    private void setCenterFromSettings() {
        // Init the new center
        final int centerLat = mSettings.getInt("centerLat", 0);
        final int centerLng = mSettings.getInt("centerLng", 0);
        Location tempLocation;

        if (centerLat == 0 && centerLng == 0) {
            tempLocation = null;
        }
        else {
            // For example, a stored 48856600 becomes 48.8566 degrees.
            final double lat = centerLat / 1E6;
            final double lng = centerLng / 1E6;
            // The location has no provider name; it only carries the saved coordinates.
            tempLocation = new Location((String) null);
            tempLocation.setLatitude(lat);
            tempLocation.setLongitude(lng);
        }

        setCenterFromLocation(tempLocation);
    }


    /**
     * Writes the center as microdegrees, for setCenterFromSettings to read back on a later launch.
     * With no center, nothing is written.
     */
    private void saveLocationSettings() {
        final SharedPreferences.Editor ed = mSettings.edit();
        if (mCenter != null) {
            // The cast truncates toward zero; for example 2.3522219 is stored as 2352221.
            final int centerLat = (int) (mCenter.getLatitude() * 1E6);
            final int centerLng = (int) (mCenter.getLongitude() * 1E6);
            ed.putInt("centerLat", centerLat);
            ed.putInt("centerLng", centerLng);
        }

        // commit writes synchronously on the calling thread.
        ed.commit();
    }


    // ---------------------------------------------------
    //
    // Contextual Menu
    //
    // ---------------------------------------------------

    @Override
    public void onCreateContextMenu(final ContextMenu menu, final View v, final ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        // The position indexes mEvents, which holds the list rows in the same order.
        final AgendaEvenement event = mEvents[info.position];
        // When the details load, the selected flag is refreshed from the user data, so the menu
        // offers remove or add to match.
        if (mAgendaDataHelper.loadEventDetails(event)) {
            event.setSelected(mUserDataHelper.exists(event.getId()));
        }
        if (event.isSelected()) {
            menu.add(0, MENU_SELECTION, 0, R.string.selection_remove);
        }
        else {
            menu.add(0, MENU_SELECTION, 0, R.string.selection_add);
        }
    }


    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case MENU_SELECTION:
                final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
                final AgendaEvenement event = mEvents[info.position];
                // Adds the event to the user selection or removes it, using the selected flag set
                // when the menu was built.
                SelectionUtils.toggleSelection(this, event, mUserDataHelper);
                break;
            default:
                // do nothing
        }
        // True is returned for every item, including unknown ones.
        return true;
    }

    // ---------------------------------------------------
    //
    // Option Menu
    //
    // ---------------------------------------------------

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        menu.add(0, MENU_MAIN, 0, getText(R.string.menu_main)).setIcon(R.drawable.ic_menu_home);
        menu.add(0, MENU_REFRESH, 0, getText(R.string.menu_refresh)).setIcon(R.drawable.ic_menu_refresh);
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case MENU_MAIN:
                doMain();
                break;
            case MENU_REFRESH:
                doRefresh();
                break;
            default:
                // Unknown items return false so the system can still handle them.
                handled = false;
        }
        return handled;
    }


    protected void doMain() {
        startMainActivity();
        trackEvent("Events", "Select", "Main", 0);
    }


    protected void doRefresh() {
        // Goes through the same path as the dialogs, so a refresh during a query becomes a rerun
        // once it ends.
        runEventListQueryTask();
        trackEvent("Events", "Select", "Refresh", 0);
    }


    // ---------------------------------------------------
    //
    // Dialogs
    //
    // ---------------------------------------------------

    @Override
    protected Dialog onCreateDialog(final int id) {
        // Every dialog id is handed to the date range dialog.
        return mDateRangeDialog.onCreateDialog(id);
    }


    // ---------------------------------------------------
    //
    // Query Task Handling
    //
    // ---------------------------------------------------
    protected void runDelayedEventListQueryTask() {
        // Each call moves the deadline and posts a message for that exact time. For example, calls
        // at 1000 and 1300 ms give deadlines 1750 and 2050: the 1750 message is ignored because
        // 1750 < 2050, and the 2050 message starts the query.
        nextQueryTaskTime = SystemClock.uptimeMillis() + TASK_DELAY_MILLIS;
        Message msg = queryTaskHandler.obtainMessage();
        queryTaskHandler.sendMessageAtTime(msg, nextQueryTaskTime);
    }


    protected void cancelDelayedEventListQueryTask() {
        // Pending messages stay queued, but none can reach this deadline, so none starts a query.
        nextQueryTaskTime = Long.MAX_VALUE;
    }


    /**
     * class used to run back end update task
     */
    protected class UpdateTaskHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            // getWhen is the uptime the message was scheduled for, which equals the deadline set
            // when it was posted.
            long now = msg.getWhen();
            if (now >= nextQueryTaskTime) {
                runEventListQueryTask();
            }
        }

    }

}
