package fr.daldetro.agenda2;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentResultListener;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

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
 * Lists events matching an EvenementFilter, with when, what, sort and access-flag dialogs,
 * optional distances and compass bearings, and a context menu for toggling selection.
 */
public class EventListFragment extends AbstractDataRecyclerViewFragment {

    private static final Logger LOG = LoggerFactory.getLogger("EventListFragment");

    /** The context menu item identifier for toggling the selection */
    protected static final int MENU_SELECTION = Menu.FIRST;

    /**
     * Delay, in milliseconds, before a query requested through runDelayedEventListQueryTask()
     * runs.
     */
    protected static final long TASK_DELAY_MILLIS = 750L;

    protected Button whenButton;
    protected Button whatButton;
    protected Button sortButton;
    protected Button filterButton;

    /** The dialog for composing DateRange filter */
    protected DateRangeDialogFragment mDateRangeDialog;

    /** The current activity title */
    protected String mTitle;

    /** The initial filter */
    protected EvenementFilter mOriginalFilter;

    /** The current filter */
    protected EvenementFilter mCurrentFilter;

    /** The events retrieved */
    protected AgendaEvenement[] mEvents;

    /** The current compass angle (degrees) */
    protected float mCurrentAngle = 0f;

    /**
     * Wall-clock time in milliseconds of the last compass update, used for the 100 ms throttle.
     */
    private long mAngleLastUpdated;

    /** The orientation/compass sensor manager */
    protected SensorManager mSensorManager;

    /** The current position information */
    protected Location mCenter;

    /**
     * The fused location client
     */
    protected FusedLocationProviderClient mLocationClient;

    /** The current event query task */
    protected AsyncTask<EvenementFilter, Void, List<AgendaEvenement>> mEventQueryTask;

    // Registered at creation, as the fragment must; initLocation launches it.
    // The registered ActivityResultCallback gets the result of this request.
    private final ActivityResultLauncher<String> mPermissionLauncher = registerForActivityResult(
            new ActivityResultContracts.RequestPermission(),
            /* Called when a user selection is made to return the request result */
            new ActivityResultCallback<Boolean>() {
                @Override
                public void onActivityResult(Boolean isGranted) {
                    if (isGranted) {
                        initLocationAuthorized();
                    }
                }
            });

    /**
     * Set when a query was requested while another was still running. Whichever callback ends that
     * task then starts a new query.
     */
    protected boolean needsRefresh;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Allow geolocated list view if enabled in preferences.
        initLocation();

        // Fragment arguments represent the initial state
        View v;
        // mOriginalFilter is only set from the arguments, and disableButtons() and the filter
        // dialogs read it or the current filter.
        Bundle args = getArguments();

        boolean showHeader = false;
        boolean showFooter = false;

        if (args != null) {
            mTitle = args.getString("title");

            mOriginalFilter = (EvenementFilter)args.getSerializable("filter");
            try {
                // If cloning fails, both fields point to the same object. Edits made through the
                // filter dialogs then also show up in mOriginalFilter, which decides which buttons
                // disableButtons() hides.
                mCurrentFilter = (EvenementFilter)mOriginalFilter.clone();
            }
            catch (CloneNotSupportedException e) {
                // Just keep the old filter around
                mCurrentFilter = mOriginalFilter;
            }

            showHeader = AgendaIntents.getShowHeaderExtra(args);

            showFooter = AgendaIntents.getShowFooterExtra(args);
        }

        // Initialize the view (may be overridden by subclass)
        v = initFragmentView(inflater, container, showHeader, showFooter);

        // Handler used to run the query delayed
        queryTaskHandler = new UpdateTaskHandler(Looper.getMainLooper());

        // Set click listeners for when filter buttons
        initButtons(v);

        // Instantiate dialog
        initDateRangeDialog();

        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Register for context menu
        RecyclerView recyclerView = getRecyclerView();
        if (recyclerView != null) {
            registerForContextMenu(recyclerView);
        } else {
            LOG.warn("RecyclerView shouldn't be null!");
        }

        // Trigger task to display main query
        runEventListQueryTask();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Initialize the orientation sensor
        Sensor orientationSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
        // Registered here and released in onPause(), so the sensor only runs while the fragment is
        // visible.
        mSensorManager.registerListener(mSensorListener, orientationSensor, SensorManager.SENSOR_DELAY_NORMAL);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Release the orientation sensor
        mSensorManager.unregisterListener(mSensorListener);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Cancels a pending query so it does not keep running after the fragment is destroyed.
        cancelEventListQueryTask();
    }

    /**
     * Initializes the sensor manager and, if geolocation is enabled, the location access.
     */
    private void initLocation() {
        // Try to get access to the current location tracker
        mSensorManager = (SensorManager)getActivity().getSystemService(Context.SENSOR_SERVICE);

        // If geolocation is disabled, do not ask for access at all (in order to avoid systematic
        // triggering of dialog).
        if (mSettings.getBoolean(getString(R.string.pref_geolocation), false)) {

            // Check if permissions to access location is granted already
            // If you do have the permission, carry on with the normal flow of your app.
            if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                // Without a granted permission or the preference, mLocationClient stays null and
                // no distances are computed.
                initLocationAuthorized();
            } else {
                // You can directly ask for the permission.
                mPermissionLauncher.launch(Manifest.permission.ACCESS_FINE_LOCATION);
            }
        }
    }

    /**
     * Once the location permission is granted, retrieves the last known location.
     */
    private void initLocationAuthorized() {
        // Build the client starting from a context
        mLocationClient = LocationServices.getFusedLocationProviderClient(getContext());

        // The last known location can be null when there has been no fix yet. In that case mCenter
        // stays unset.
        mLocationClient.getLastLocation()
                .addOnSuccessListener(new OnSuccessListener<Location>() {
                    @Override
                    public void onSuccess(Location location) {
                        // GPS location available
                        if (location != null) {
                            // Set up sensor center
                            setCenterFromLocation(location);
                        }
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        // GPS location not available
                        LOG.debug("LastLocation", "Error trying to get last GPS location");
                    }
                });
    }

    private void initButtons(View v) {
        // Init buttons according to current filter
        whenButton = v.findViewById(R.id.button_when);
        whatButton = v.findViewById(R.id.button_what);
        sortButton = v.findViewById(R.id.button_sort);
        filterButton = v.findViewById(R.id.button_filter);

        disableButtons();

        // Catch button clicks

        whenButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Track the click
                trackEvent(
                        "Events", "Click", "FilterByDate", 0L);

                Context ctx = getContext();

                final CharSequence[] items = {
                        ctx.getString(R.string.when_today),
                        ctx.getString(R.string.when_tomorrow),
                        ctx.getString(R.string.when_weekend),
                        ctx.getString(R.string.when_next7days),
                        ctx.getString(R.string.when_range),
                        ctx.getString(R.string.when_all),
                };

                // Compute item int
                int value = 0;
                // The indices must match the order of items and the cases in the selection
                // listener. Any other whenType, null included, selects "all" (index 5).
                if ("today".equals(mCurrentFilter.whenType)) {
                    value = 0;
                } else if ("tomorrow".equals(mCurrentFilter.whenType)) {
                    value = 1;
                } else if ("weekend".equals(mCurrentFilter.whenType)) {
                    value = 2;
                } else if ("next7days".equals(mCurrentFilter.whenType)) {
                    value = 3;
                } else if ("range".equals(mCurrentFilter.whenType)) {
                    value = 4;
                } else {
                    value = 5;
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
                builder.setTitle(ctx.getString(R.string.when_dialog_title));
                builder.setPositiveButton(getString(R.string.button_ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {
                        // Run query with new when
                        runEventListQueryTask();
                        try {
                            dialog.dismiss();
                        }
                        catch (Exception e) {
                            // Might be already dismissed?
                        }
                    }
                });
                // The filter is changed as soon as an item is picked. The query only runs on OK,
                // so closing the dialog any other way keeps the change without refreshing the
                // list.
                builder.setSingleChoiceItems(items, value, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch(which) {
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
                                // Picking "range" does not touch the filter yet. whenType and when
                                // change only when the date range dialog returns a non-null
                                // interval through the listener set in initDateRangeDialog().
                                FragmentManager fragmentManager = getParentFragmentManager();
                                Bundle args = new Bundle();
                                args.putSerializable("dateRange", mCurrentFilter.when);
                                mDateRangeDialog.setArguments(args);
                                mDateRangeDialog.show(fragmentManager, "Dialog");
                                break;

                            case 5:
                                mCurrentFilter.whenType = "all";
                                mCurrentFilter.when = AgendaUtils.getTimeInterval("all");
                                break;
                        }
                    }
                });
                builder.show();
            }
        });

        whatButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Track the click
                trackEvent(
                        "Events", "Click", "FilterByType", 0L);

                Context ctx = getContext();

                // Generate list of what items to select from
                final List<AgendaType> types = mAgendaDataHelper.getTypes();

                // Index 0 is "All" and index i holds types.get(i - 1), so the selection listener
                // subtracts one. A what value that matches no type leaves "All" checked.
                final CharSequence[] items = new CharSequence[types.size() + 1];

                // Start with "All" item at position 0
                int value = 0;
                int pos = 1;
                items[0] = ctx.getString(R.string.what_all);

                // Next add a generated item for each type
                for (AgendaType type: types) {
                    // Compute item int
                    int typeId = type.getId();
                    if (mCurrentFilter.what == typeId) {
                        value = pos;
                    }

                    // Compute usable type label
                    String typeLabel = type.getLibelles().get(0).getValue();
                    // Uses the first label of each type, so every type needs at least one entry in
                    // getLibelles().
                    items[pos++] = typeLabel;
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
                builder.setTitle(ctx.getString(R.string.what_dialog_title));
                builder.setPositiveButton(getString(R.string.button_ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {
                        // Run query with new what
                        runEventListQueryTask();
                        try {
                            dialog.dismiss();
                        }
                        catch (Exception e) {
                            // Might be already dismissed?
                        }
                    }
                });
                builder.setSingleChoiceItems(items, value, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {

                        if (0 != item) {
                            AgendaType type = types.get(item - 1);

                            mCurrentFilter.what = type.getId();
                        } else {
                            // A what value of 0 means no type restriction.
                            mCurrentFilter.what = 0;
                        }
                    }
                });
                builder.show();
            }
        });

        sortButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Track the click
                trackEvent("Events", "Click", "Sort", 0L);

                Context ctx = getContext();

                final CharSequence[] items = {
                        ctx.getString(R.string.sort_date),
                        ctx.getString(R.string.sort_title),
                        ctx.getString(R.string.sort_distance),
                };

                AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
                builder.setTitle(ctx.getString(R.string.sort_dialog_title));
                builder.setPositiveButton(getString(R.string.button_ok), new DialogInterface.OnClickListener() {
                    // Sorting changes only the order of events already loaded, so no new query is
                    // run.
                    public void onClick(DialogInterface dialog, int item) {
                        // Re-sort the current events with the new sort
                        sortEvents();
                        updateListAdapter();
                        try {
                            dialog.dismiss();
                        }
                        catch (Exception e) {
                            // Might be already dismissed?
                        }
                    }
                });

                // Compute item int
                int value = 3;
                // Any sort other than the three offered keeps 3. No item exists at that index, and
                // it stands for the "default" sort handled as case 3 below.
                if ("distance".equals(mCurrentFilter.sort)) {
                    value = 2;
                } else if ("title".equals(mCurrentFilter.sort)) {
                    value = 1;
                } else if ("date".equals(mCurrentFilter.sort)) {
                    value = 0;
                }

                builder.setSingleChoiceItems(items, value, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch(which) {
                            case 0:
                                mCurrentFilter.sort = "date";
                                break;

                            case 1:
                                mCurrentFilter.sort = "title";
                                break;

                            case 2:
                                mCurrentFilter.sort = "distance";
                                break;

                            // Currently not offered as an item: default (unspecified) sort
                            case 3:
                                mCurrentFilter.sort = "default";
                                break;
                        }
                    }
                });
                builder.show();
            }
        });

        filterButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Track the click
                trackEvent("Events", "Click", "FilterByAccess", 0L);

                Context ctx = getContext();

                final CharSequence[] items = {
                        ctx.getString(R.string.filter_accessibility),
                        ctx.getString(R.string.filter_free),
                        ctx.getString(R.string.filter_junior),
                };

                AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
                builder.setTitle(ctx.getString(R.string.filter_dialog_title));

                // Compute checked states
                final boolean[] checked = new boolean[] {
                        mCurrentFilter.accesHandicapes,
                        mCurrentFilter.entreeLibre,
                        mCurrentFilter.publicJuniors,
                };

                // The checked array, items and the switch cases below use the same order:
                // accessibility, free entry, juniors.
                builder.setPositiveButton(getString(R.string.button_ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {
                        // Run query with new filter flags
                        runEventListQueryTask();
                        try {
                            dialog.dismiss();
                        }
                        catch (Exception e) {
                            // Might be already dismissed?
                        }
                    }
                });
                builder.setMultiChoiceItems(items, checked, new DialogInterface.OnMultiChoiceClickListener() {
                    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                        switch(which) {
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
                });
                builder.show();
            }
        });
    }

    private void disableButtons() {
        // Disable buttons (will be enabled after query completion)
        whenButton.setEnabled(false);
        whatButton.setEnabled(false);
        sortButton.setEnabled(false);
        filterButton.setEnabled(false);

        // Hide when/what buttons, if filter specifies them
        // TODO In some cases, the entire top bar won't be used...
        // Would be nicer to hide it, but it simplifies alignment madness
        if (mOriginalFilter.une || (mOriginalFilter.when != null)) {
            // Reads mOriginalFilter, not the current filter. A when or type fixed by the fragment
            // arguments hides that button for the whole life of the fragment, and
            // refreshButtonsState() only enables buttons, it never shows them.
            whenButton.setVisibility(View.GONE);
        }

        if ((mOriginalFilter.idTypes != null) && (mOriginalFilter.idTypes.length > 0)) {
            whatButton.setVisibility(View.GONE);
        }
    }

    protected void initDateRangeDialog() {
        // Instantiate a dialog instance we will re-use later to update initial range
        mDateRangeDialog = new DateRangeDialogFragment();

        // Set a callback instance
        FragmentManager fragmentManager = getParentFragmentManager();
        fragmentManager.setFragmentResultListener("dateRangeDialog", this, new FragmentResultListener() {
            @Override
            public void onFragmentResult(String requestKey, Bundle result) {
                TimeInterval when = (TimeInterval) result.getSerializable("dateRange");
                if (when != null) {
                    mCurrentFilter.whenType = "range";
                    mCurrentFilter.when = when;
                }
            }
        });
    }

    protected View initFragmentView(LayoutInflater inflater, ViewGroup container, boolean showHeader, boolean showFooter) {
        View v = inflater.inflate(R.layout.event_list_fragment_view, container, /*attachToRoot=*/false);

        // Show or hide the header layout
        showHeader(v, showHeader);

        // Show or hide the footer layout
        showFooter(v, showFooter);

        // Replace label at top with specified title, or default
        showTitleBar(v, mTitle);

        return v;
    }

    protected void refreshButtonsState() {
        boolean haveEvents = ((mEvents != null) && (mEvents.length > 0));

        // Enable buttons; sorting only makes sense with events
        whenButton.setEnabled(true);
        whatButton.setEnabled(true);
        // Sorting is disabled for a null or empty result. The other buttons stay usable so the
        // filter can be widened.
        sortButton.setEnabled(haveEvents);
        filterButton.setEnabled(true);
    }

    protected void cancelEventListQueryTask() {
        // Cancel the query task and set its reference null
        if (mEventQueryTask != null) {
            // Unlike runEventListQueryTask(), this drops the reference at once, so a callback
            // arriving later does not start a refresh query.
            mEventQueryTask.cancel(true);
            mEventQueryTask = null;
        }
    }

    protected void runEventListQueryTask() {
        // Only continue if no task is in progress
        if (mEventQueryTask == null) {
            executeEventListQueryTask();
            // Reset after starting so that an earlier cancel request does not start a second query
            // when this new task completes.
            needsRefresh = false;
        } else {
            // Cancel the task and request refresh after it has actually stopped
            mEventQueryTask.cancel(true);
            // A running task is never replaced at once. It is cancelled here, and its onCancel,
            // onSuccess or onFailure callback starts the new query once mEventQueryTask has been
            // cleared.
            needsRefresh = true;
        }
    }

    protected void executeEventListQueryTask() {
        FragmentActivity activity = getActivity();

        // Show progress bar while the task is running
        activity.setProgressBarIndeterminateVisibility(true);
        disableButtons();

        // Create, assign and launch task using current filter
        EventQueryCallback callback = new EventQueryCallback() {
            public void onSuccess(List<AgendaEvenement> events) {
                // Update events
                if (updateEvents(events)) {
                    // Update the list adapter
                    updateListAdapter();
                }
                activity.setProgressBarIndeterminateVisibility(false);
                refreshButtonsState();
                // Must be cleared before the needsRefresh check. Otherwise runEventListQueryTask()
                // would see a running task and cancel it again instead of starting the next query.
                mEventQueryTask = null;

                // Run a new query if it is required
                if (needsRefresh) {
                    runEventListQueryTask();
                    needsRefresh = false;
                }
            }

            public void onFailure(int errorType) {
                Toast.makeText(getContext(), "Query failed.", Toast.LENGTH_LONG).show();
                activity.setProgressBarIndeterminateVisibility(false);
                refreshButtonsState();
                mEventQueryTask = null;

                // Run a new query if it is required
                if (needsRefresh) {
                    runEventListQueryTask();
                    needsRefresh = false;
                }
            }

            @Override
            public void onCancel() {
                activity.setProgressBarIndeterminateVisibility(false);
                refreshButtonsState();
                mEventQueryTask = null;

                // Run a new query if it is required
                if (needsRefresh) {
                    runEventListQueryTask();
                    needsRefresh = false;
                }
            }
        };

        mEventQueryTask = new EventListQueryTask(mAgendaDataHelper, callback);
        // The task receives mCurrentFilter, the same object the dialogs edit.
        mEventQueryTask.execute(mCurrentFilter);
    }

    private boolean updateEvents(List<AgendaEvenement> events) {
        boolean result;

        // Quick sanity check to handle task failure
        if (events == null) {
            // A null list means the query failed. mEvents and the adapter then keep the previous
            // results.
            result = false;
        }
        else {
            // Recreate events array using task result
            mEvents = new AgendaEvenement[events.size()];
            events.toArray(mEvents);

            // Distances have to be filled in before sortEvents(), because the distance sort reads
            // them.
            updateEventsGeoInfo();

            // Sort events using current filter
            sortEvents();

            result = true;
        }

        return result;
    }

    private void updateEventsGeoInfo() {
        // Compute distance and bearing of each event place from the current center
        for (AgendaEvenement event: mEvents) {
            AgendaLieu lieu = initEventLieu(event);
            // Geo info is cleared on every pass, so a place that is skipped below never keeps a
            // distance computed from an earlier center.
            if (lieu != null) {
                //  Default distance information to something invalid
                lieu.setGeoInfo(null);

                // Skip case where we don't have the center yet.
                if (mCenter == null) {
                    continue;
                }

                // Check if we have an address
                AgendaAdresse adresse = lieu.getAdresse();
                if (adresse == null) {
                    continue;
                }

                // Skip default position, even if that's not the most optimal way to handle this
                double latitude = adresse.getLatitude();
                double longitude = adresse.getLongitude();
                // A coordinate of exactly 0 is treated as "no position". A place on the equator or
                // on the prime meridian therefore never gets a distance.
                if ((latitude == 0) || (longitude == 0)) {
                    continue;
                }

                // Update position information
                try {
                    AgendaLieu.GeoInfo geoInfo = new AgendaLieu.GeoInfo();
                    // Starting from a copy of mCenter keeps its other fields. Only the coordinates
                    // are replaced by the place's own.
                    Location lieuLoc = new Location(mCenter);
                    lieuLoc.setLatitude(latitude);
                    lieuLoc.setLongitude(longitude);
                    // Location.distanceTo() gives metres and bearingTo() gives degrees east of
                    // true north. Any exception leaves the place with no geo info.
                    geoInfo.setDistance(mCenter.distanceTo(lieuLoc));
                    geoInfo.setBearing(mCenter.bearingTo(lieuLoc));
                    lieu.setGeoInfo(geoInfo);
                }
                catch (Exception ex) {
                    // Ignored: the place keeps no geo information
                }
            }
        }
    }

    private AgendaLieu initEventLieu(AgendaEvenement event) {
        AgendaLieu lieu = event.getLieu();

        // Load the lieu if the event doesn't have it yet
        if (lieu == null) {
            String idLieu = event.getIdLieu();
            if (!TextUtils.isEmpty(idLieu)) {
                // Loads the place on first use and stores it on the event, so later passes reuse
                // it. An empty or null idLieu leaves the place null.
                lieu = mAgendaDataHelper.getLieu(idLieu);
                event.setLieu(lieu);
            }
        }

        return lieu;
    }

    protected void sortEvents() {
        // Any other sort value, "default" included, keeps the order the query returned.
        // Arrays.sort on objects is stable, so equal keys keep their relative order.
        if ("distance".equals(mCurrentFilter.sort)) {
            Arrays.sort(mEvents, new EventDistanceComparator());
        } else if ("title".equals(mCurrentFilter.sort)) {
            Arrays.sort(mEvents, new EventTitleComparator());
        } else if ("date".equals(mCurrentFilter.sort)) {
            Arrays.sort(mEvents, new EventDateComparator());
        }
    }

    protected void updateListAdapter() {
        RecyclerView recyclerView = getRecyclerView();
        // Builds a new adapter each time. mEvents must be non-null here, which holds after a
        // successful updateEvents() and whenever the sort button is enabled.
        if (recyclerView != null) {
            // Handle the geolocation/compass here for now
            recyclerView.setAdapter(new EventListAdapter(getActivity(),
                    this,
                    this,
                    mAgendaDataHelper,
                    mDrawableManager,
                    mEvents, mCenter, mCurrentAngle));

            // Show an appropriate message if task returns no events
            TextView emptyText = getView().findViewById(android.R.id.empty);
            if (emptyText != null) {
                // The text is cleared when there are events, so an old "no events" message does
                // not stay behind the list.
                String text = ((mEvents.length == 0)?
                        getString(R.string.events_none)
                        : "");
                emptyText.setText(text);
            }
        } else {
            LOG.warn("RecyclerView shouldn't be null!");
        }
    }

    @Override
    public void onScrollIdle(ViewGroup list) {
        super.onScrollIdle(list);

        // Load missing icons of the visible items
        int childCount = list.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = list.getChildAt(i);
            ImageView icon = child.findViewById(R.id.icon);
            // Only refresh icons that don't have an image
            if ((icon.getDrawable() == null) &&
                    (icon.getTag() != null)) {
                // The icon tag holds the image URL. Only icons that have a URL but no drawable yet
                // are loaded, at 64 by 64.
                String url = (String) icon.getTag();
                DrawableManager.displayImage(mDrawableManager, icon, url, 64, 64, false);
            }
        }
    }

    /**
     * Runs on the main looper, so queries triggered by delayed messages start on the UI thread.
     */
    protected class UpdateTaskHandler extends Handler {
        public UpdateTaskHandler(Looper loop) {
            super(loop);
        }

        @Override
        public void handleMessage(Message msg) {
            // Debounce rule: every call to runDelayedEventListQueryTask() posts a message and
            // moves nextQueryTaskTime later, so only the newest message passes this check. With
            // calls at 1000 and 1300 ms uptime, messages are due at 1750 and 2050; the 1750 one
            // finds nextQueryTaskTime at 2050 and does nothing, and the 2050 one runs the query.
            if (msg.getWhen() >= nextQueryTaskTime) {
                runEventListQueryTask();
            }
        }
    }

    protected void runDelayedEventListQueryTask() {
        // Uses uptimeMillis because sendMessageAtTime() and Message.getWhen() use the same clock.
        // Changing one clock without the other breaks the comparison in handleMessage().
        nextQueryTaskTime = SystemClock.uptimeMillis() + TASK_DELAY_MILLIS;
        Message msg = queryTaskHandler.obtainMessage();
        queryTaskHandler.sendMessageAtTime(msg, nextQueryTaskTime);
    }

    protected void cancelDelayedEventListQueryTask() {
        // Pending messages stay queued, but none can reach Long.MAX_VALUE, so handleMessage()
        // skips all of them. The next runDelayedEventListQueryTask() call sets a real time again.
        nextQueryTaskTime = Long.MAX_VALUE;
    }

    //////////////////////
    // List item events //
    //////////////////////
    @Override
    public void onListItemClick(int position) {
        doView(position);
    }

    @Override
    protected int getRecyclerViewId() {
        return R.id.events_recycler_view;
    }

    protected void doView(final int position) {
        // Start an activity for displaying an event
        AgendaEvenement event = mEvents[position];

        Intent intent = new Intent(getContext(), EventFragmentActivity.class);
        // The event detail screen receives the primary key as a string under "key".
        intent.putExtra("key", event.getPK().toString());
        startActivity(intent);
    }

    private Handler queryTaskHandler;

    private long nextQueryTaskTime = 0L;

    //////////////////////////////
    // Orientation sensor admin //
    //////////////////////////////

    /** The compass sensor listener */
    private final SensorEventListener mSensorListener = new SensorEventListener() {
        public void onSensorChanged(SensorEvent event) {
            // Skip update if in the middle of a scroll
            if (isScrolling()) {
                return;
            }

            // Only update once at most every 100 ms
            // (just in case it might be expensive to redraw for any reason)
            if (System.currentTimeMillis() <= mAngleLastUpdated + 100) {
                // Throttled to one update every 100 ms of wall-clock time. With the last update at
                // 5000, readings up to 5100 are ignored.
                return;
            }

            // The event object may be reused by the framework, so its values are cloned before
            // they are read.
            mAngleLastUpdated = System.currentTimeMillis();
            //We clone the sensor reading
            float[] values=event.values.clone();

            //values[0]: azimuth, rotation around the Z axis (0<=azimuth<360).
            //0 = North, 90 = East, 180 = South, 270 = West

            if (values[0]!=mCurrentAngle){
                // Refresh angles
                mCurrentAngle = values[0];

                // Refresh the displayed geo information
                RecyclerView recyclerView = getRecyclerView();
                // Only the compass angle changed, so the existing adapter is refreshed instead of
                // building a new one.
                if (recyclerView != null) {
                    EventListAdapter adapter = (EventListAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        LOG.debug("sensorChanged (" + mCurrentAngle + ")");
                        adapter.refreshGeoInfos(mEvents, mCenter, mCurrentAngle);
                    }
                }
            }
        }
        public void onAccuracyChanged(Sensor s,int a){}
    };

    /**
     * Set up location information from the given location.
     *
     * @param result the current position information
     */
    private void setCenterFromLocation(Location result) {
        // A null location is accepted. The next updateEventsGeoInfo() pass then clears every
        // distance.
        mCenter = result;

        // Update adapter to show new distance information according to GPS location
        RecyclerView recyclerView = getRecyclerView();
        if (recyclerView != null) {
            EventListAdapter adapter = (EventListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                LOG.debug("Location changed (" + mCenter + ")");
                // Distances are only recomputed here when an adapter exists. Before the first
                // query completes, updateEvents() computes them instead.
                updateEventsGeoInfo();

                // Resort when using distance sorting
                if ((mCurrentFilter != null) &&
                        ("distance".equals(mCurrentFilter.sort))) {
                    // Only the distance sort depends on the center, so other sort orders are kept
                    // as they are.
                    sortEvents();
                }
                adapter.refreshGeoInfos(mEvents, mCenter, mCurrentAngle);
            }
        }
    }

    /**
     * Set up location information from settings.
     */
    private void setCenterFromSettings() {
        // Coordinates are stored as integer millionths of a degree. For example, 44.837789 is
        // stored as 44837789. ±180 degrees is 180000000, which fits in an int.
        int latInt = mSettings.getInt("centerLat", 0);
        int lngInt = mSettings.getInt("centerLng", 0);

        // Special case for default position: use null
        if ((latInt == 0) && (lngInt == 0)) {
            // The pair (0, 0) stored in settings means that no center has been saved.
            setCenterFromLocation(null);
        } else {
            // Compute default position from integer coordinates
            double lat = latInt / 1e6;
            double lng = lngInt / 1e6;
            Location loc = new Location((String) null);
            loc.setLatitude(lat);
            loc.setLongitude(lng);

            setCenterFromLocation(loc);
        }
    }

    /**
     * Save location information to settings.
     */
    private void saveLocationSettings() {
        // Save settings for future runs
        SharedPreferences.Editor ed = mSettings.edit();

        Location loc = mCenter;
        if (loc != null) {
            // Converted center position to integers
            int lat = (int) (loc.getLatitude() * 1e6);
            // The cast truncates toward zero, so anything finer than one millionth of a degree is
            // lost. For example, 44.8377891 is saved as 44837789.
            int lng = (int) (loc.getLongitude() * 1e6);

            ed.putInt("centerLat", lat);
            ed.putInt("centerLng", lng);
        }

        // commit() writes synchronously. With no center, the previously stored coordinates are
        // left unchanged.
        ed.commit();
    }

    //////////////////
    // Context menu //
    //////////////////
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        // Retrieve associated recycler view item position
        EventListAdapter adapter = (EventListAdapter)getRecyclerView().getAdapter();
        // The position comes from the item that was last long-pressed in the adapter and indexes
        // mEvents directly.
        int position = adapter.getLongClickPosition();

        // Check event details to know what to display
        AgendaEvenement event = mEvents[position];
        // The selection flag is refreshed from user data only when the details load. Otherwise the
        // flag already on the event is used.
        if (mAgendaDataHelper.loadEventDetails(event)) {
            event.setSelected(mUserDataHelper.exists(event.getId()));
        }

        if (event.isSelected()) {
            menu.add(0, MENU_SELECTION, 0, R.string.selection_remove);
        } else {
            menu.add(0, MENU_SELECTION, 0, R.string.selection_add);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case MENU_SELECTION:
                // Retrieve associated recycler view item position
                EventListAdapter adapter = (EventListAdapter)getRecyclerView().getAdapter();
                int position = adapter.getLongClickPosition();

                // Retrieve corresponding event and toggle selection
                AgendaEvenement event = mEvents[position];
                SelectionUtils.toggleSelection(getContext(), event, mUserDataHelper);
                return true;
        }

        // Other items are left to their owner.
        return super.onContextItemSelected(item);
    }
}
