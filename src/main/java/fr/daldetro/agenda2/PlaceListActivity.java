/*
 * Lists places from a background query, gives each one a distance and bearing from a center
 * location, sorts them and shows them with a compass angle from the orientation sensor. The center
 * comes from the last known fix, from a position saved in preferences, or from a one-shot location
 * update that also saves itself to preferences. Queries run through PlaceListQueryTask with a
 * callback; asking for one while another runs cancels it, and the callback starts the new one. A
 * delayed-query handler collapses bursts of requests into one run. Tapping a place opens
 * EventListActivity filtered on that place's id.
 */
package fr.daldetro.agenda2;

import android.app.AlertDialog;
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
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import fr.daldetro.agenda.model.AgendaAdresse;
import fr.daldetro.agenda.model.AgendaLieu;
import fr.daldetro.agenda.model.EvenementFilter;
import fr.daldetro.agenda.model.LieuFilter;

import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PlaceListActivity extends AbstractDataListActivity {

	private static final Logger LOG = LoggerFactory.getLogger(PlaceListActivity.class.getSimpleName());

    // Menu
    protected static final int MENU_SELECTION = Menu.FIRST;
    protected static final int MENU_MAIN = Menu.FIRST;
    protected static final int MENU_REFRESH = Menu.FIRST + 1;
    
    // Variables
    protected LieuFilter mFilter;
    /**
     * Places in display order; list positions index straight into it. Null until a query succeeds.
     */
    protected AgendaLieu[] mPlaces;

    protected LocationManager mLocationManager;
    protected SensorManager mSensorManager;
    
    /**
     * Set when a query is requested while one is running; the running task's callback then starts
     * a fresh query.
     */
    protected boolean needsRefresh;
    /**
     * Last azimuth read from the orientation sensor, handed to each new adapter so rows start with
     * the current compass angle.
     */
    protected float mCurrentAngle = 0;
    /**
     * May stay null (no provider and nothing saved); then no distances or bearings are computed.
     */
    protected Location mCenter;

    
    // Async task
    protected AsyncTask<LieuFilter, Void, List<AgendaLieu>> mPlaceQueryTask;
    
    // UI
    protected Button sortButton;
    
    /**
     * Called when the activity is first created.
     * @param savedInstanceState If the activity is being re-initialized after 
     * previously being shut down then this Bundle contains the data it most 
     * recently supplied in onSaveInstanceState(Bundle). Note: Otherwise it is null.
     *
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);   

        // Must run before initContentView calls setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        initSettings();
        initAnalytics();
        
        // Title
        String title = getString(R.string.menu_all_places);
		setTitle(getText(R.string.app_name) + " - " + title);
		trackPageView("places");

        initDataHelpers();
        initDrawableManager();

        // Filter
        mFilter = (LieuFilter) getIntent().getSerializableExtra("filter");

        // Update task
        queryTaskHandler = new UpdateTaskHandler();

        // UI
        initContentView(AgendaIntents.getShowHeaderExtra(getIntent()), AgendaIntents.getShowFooterExtra(getIntent()));

        // Comes after initContentView because the sort button is looked up in that layout.
        initButtons();
        
        initScrollListener();
        
        // Runs before creationDone so that any center from a last fix or preferences is set before
        // query results are annotated.
        initLocation();
        
        creationDone();
        
        registerForContextMenu(getListView());
    }

    /**
     * Init sort button.
     */
    private void initButtons() {
		sortButton = (Button) findViewById(R.id.button_sort);
		
		// The button stays disabled until a query ends with at least one place (see
		// refreshButtonsState).
		disableButtons();

		sortButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// Item order matters: index 0 is title and 1 is distance, matching the cases in
				// the choice listener.
				final CharSequence[] items = new CharSequence[] {
						PlaceListActivity.this.getString(R.string.sort_title),
						PlaceListActivity.this.getString(R.string.sort_distance),
					};
				AlertDialog.Builder builder = new AlertDialog.Builder(PlaceListActivity.this);
				builder.setTitle(PlaceListActivity.this.getString(R.string.sort_dialog_title));
				builder.setPositiveButton(PlaceListActivity.this.getString(R.string.button_ok), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
			        	// OK applies whatever mFilter.sort holds now: it re-sorts mPlaces and
			        	// rebuilds the adapter so rows follow the new order.
			        	PlaceListActivity.this.sortPlaces();
			        	PlaceListActivity.this.updateListAdapter();
						try {
							dialog.dismiss();
						} catch (Exception e) {}
					}
				});

		        // Preselects the current sort: "distance" checks 1 and "title" checks 0.
		        int checked = 2;
		        if ("distance".equals(mFilter.sort)) {
		        	checked = 1;
		        } else if ("title".equals(mFilter.sort)) {
		        	checked = 0;
		        }
				// A choice only changes mFilter.sort; nothing is re-sorted until OK, and the new
				// value stays in the filter even if the dialog is closed another way.
				builder.setSingleChoiceItems(items, checked, new DialogInterface.OnClickListener() {
				    public void onClick(DialogInterface dialog, int item) {
				    	switch (item) {
				    	case 0:
				    		mFilter.sort = "title";
				    		break;
				    	case 1:
				    		mFilter.sort = "distance";
				    		break;
				    	case 2:
				    		mFilter.sort = "default";
				    		break;
				    	}
				    }
				}).show();
			}
		});
    }

    /**
     * Disable buttons UI, e.g. when update task not finished.
     */
	private void disableButtons() {
		sortButton.setEnabled(false);
	}

    /**
     * Sensor listener: set the compass direction (only if not scrolling).
     */
    private final SensorEventListener mSensorListener = new SensorEventListener() {
        public void onSensorChanged(SensorEvent event) {
        	// Compass updates are applied only while the list is not scrolling.
        	if (!mScrolling) {
	            // The values are copied because the framework may reuse the event object after
	            // this call.
	            float[] values = event.values.clone();
	            // value[0] gives the orientation on the azimuth axis
	            if (values[0] != mCurrentAngle) {
	            	mCurrentAngle = values[0];
                    ListView lst = getListView();
                    if (lst != null) {
                    	PlaceListAdapter adapter = (PlaceListAdapter) lst.getAdapter();
                        if (adapter != null) {
                            LOG.debug("sensorChanged (" + mCurrentAngle + ")");
                        	adapter.setAngle(mCurrentAngle);
                        	// Redraws visible rows with the new angle without building a new
                        	// adapter.
                        	lst.invalidateViews();
                        }
                    }
	            }
        	}
        }
        public void onAccuracyChanged(Sensor sensor, int accuracy) { /* no op */ }
    };

    /**
     * Location listener: set center position and preferences only once for
     * the activity lifecycle.
     */
    private final LocationListener mLocationListener = new LocationListener() {
        public void onLocationChanged(Location location) {
       		// The listener removes itself first, so only the first fix is used for this activity's
       		// life.
       		mLocationManager.removeUpdates(mLocationListener);
       		setCenterFromLocation(location);
       		// Stores the new center so setCenterFromSettings can use it on a later launch before a
       		// fix arrives.
       		saveLocationSettings();
        	// The places already loaded get their distances from the new center and are sorted
        	// again, then the adapter is rebuilt so rows use it; without them, the query gives its
        	// places this center when it ends.
        	if (mPlaces != null) {
        		updatePlacesGeoInfos();
        		sortPlaces();
        		updateListAdapter();
        	}
        }
		@Override
		public void onProviderDisabled(String provider) {
		}
		@Override
		public void onProviderEnabled(String provider) {
		}
		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}
    };

    /**
     * Resume sensors.
     */
    @Override
	protected void onResume() {
		super.onResume();
        // The orientation sensor is registered here and unregistered in onStop.
        Sensor sensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
        mSensorManager.registerListener(mSensorListener,
                sensor,
                SensorManager.SENSOR_DELAY_NORMAL);		
	}

    /**
     * Stop sensors.
     */
	@Override
	protected void onStop() {
		mSensorManager.unregisterListener(mSensorListener);
		super.onStop();		
	}

	/**
	 * Cleanup everything (cancel query task, close handlers). 
	 */
	@Override
    protected void onDestroy() {
    	super.onDestroy();

        // The query is cancelled before the data helpers it was given are closed; the location
        // updates still requested are removed.
        cancelPlaceListQueryTask();
        // Location updates are requested only when no last fix existed; this removes them if still
        // pending.
        mLocationManager.removeUpdates(mLocationListener);
		finishAnalytics();
		closeDataHelpers();
    	closeDrawableManager();
    }

    /**
     * Init location manager and compass sensors.
     */
	private void initLocation() {
        mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        
        Criteria criteria = new Criteria();
        // A fine, low-power provider is preferred; altitude and bearing from the provider are not
        // needed.
        criteria.setAccuracy(Criteria.ACCURACY_FINE);
        criteria.setAltitudeRequired(false);
        criteria.setBearingRequired(false);
        criteria.setCostAllowed(true);
        criteria.setPowerRequirement(Criteria.POWER_LOW);

        // Retrieve a reference to the Location Manager and acquire
        // the system location service
        mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // Only enabled providers are considered, so null means no usable provider right now.
        String provider = mLocationManager.getBestProvider(criteria, true);
        if (provider == null) {
       		// No provider: the center stays null and places get no distances.
       		setCenterFromLocation(null);
        } else {
	        Location lastLocation = mLocationManager.getLastKnownLocation(provider);
	        if (lastLocation == null) {
	       		// No fix yet: use the saved center (possibly null) meanwhile, and ask for updates
	       		// every 1000 ms with no minimum distance; mLocationListener replaces the center on
	       		// the first one.
	       		setCenterFromSettings();
	       		mLocationManager.requestLocationUpdates(provider, 1000L, 0, mLocationListener);
	        } else {
	       		// A last known fix is used as is and no updates are requested.
	       		setCenterFromLocation(lastLocation);
	        }
        }        
	}

    /**
     * Init content view (layout, header and footer).
     * @param showHeader 
     * @param showFooter 
     */
    protected void initContentView(boolean showHeader, boolean showFooter) {
    	// Specify our layout for the screen
    	setContentView(R.layout.place_list_view);
    	
        // Choosable buttons for the header view (only if needed)
        showHeader(showHeader);
        
        // Choosable buttons for the footer view (only if needed)
        showFooter(showFooter);
    }

    /**
     * Finish the initialization of Activity.
     */
    protected void creationDone() {
        // Starts the first query; the search subclass overrides this to skip it.
        runPlaceListQueryTask();
    }

	protected void cancelPlaceListQueryTask() {
    	// Cancelling and clearing the field lets the next run start a fresh task.
    	if (mPlaceQueryTask != null) {
    		mPlaceQueryTask.cancel(true);
    		mPlaceQueryTask = null;
    	}
    }

    protected void runPlaceListQueryTask() {
        // No task running: start one. A task running: cancel it and flag needsRefresh, so its
        // onCancel callback starts the new query.
        if (mPlaceQueryTask == null) {
        	executePlaceListQueryTask();
        	needsRefresh = false;
        } else {
        	mPlaceQueryTask.cancel(true);
        	needsRefresh = true;
        }
    }

    /**
     * Run the PlaceListQueryTask to query the places inside a thread.
     */
	protected void executePlaceListQueryTask() {
	    // Progress is shown and buttons are disabled for the query; each callback branch undoes
	    // both.
	    setProgressBarIndeterminateVisibility(true);
	    
	    disableButtons();
	    
        mPlaceQueryTask = new PlaceListQueryTask(mAgendaDataHelper, new PlaceQueryCallback() {
			@Override
			public void onSuccess(List<AgendaLieu> places) {
				// A null result leaves the previous places and adapter untouched.
				if (updatePlaces(places)) {
					updateListAdapter();
				}
				PlaceListActivity.this.setProgressBarIndeterminateVisibility(false);
				refreshButtonsState();
				// The field is cleared before the rerun check, so runPlaceListQueryTask starts a
				// new task instead of cancelling again.
				mPlaceQueryTask = null;
				
	    		if (needsRefresh) {
	    			runPlaceListQueryTask();
	    			needsRefresh = false;
	    		}
			}
			@Override
			public void onFailure(int code) {
				// On failure the previous places stay displayed; only a toast reports it.
				Toast.makeText(PlaceListActivity.this, "Query failed.", Toast.LENGTH_LONG).show();
				PlaceListActivity.this.setProgressBarIndeterminateVisibility(false);
				refreshButtonsState();
				mPlaceQueryTask = null;

	    		if (needsRefresh) {
	    			runPlaceListQueryTask();
	    			needsRefresh = false;
	    		}
			}
			@Override
			public void onCancel() {
				PlaceListActivity.this.setProgressBarIndeterminateVisibility(false);
				refreshButtonsState();
				mPlaceQueryTask = null;			
				
	    		if (needsRefresh) {
	    			runPlaceListQueryTask();
	    			needsRefresh = false;
	    		}
			}
        }).execute((LieuFilter[]) null);

        
	}

    /**
     * Refresh state of buttons depending on database or update state.
     */
	protected void refreshButtonsState() {
		// Sorting is offered only when at least one place is loaded.
		boolean hasData = ( (mPlaces != null) && (mPlaces.length > 0) );
		sortButton.setEnabled(hasData);		
	}
	
	/**
	 * Returns false only for a null list; an empty list still replaces mPlaces with an empty
	 * array.
	 */
	private boolean updatePlaces(List<AgendaLieu> places) {
		boolean updated = false;
        if (places != null) {
        	mPlaces = places.toArray(new AgendaLieu[places.size()]);
        	updatePlacesGeoInfos();
        	sortPlaces();
        	updated = true;
        }
        return updated;
	}
	
	private void updatePlacesGeoInfos() {
        // Without a center, distances and bearings are left as they were.
        if (mCenter != null) {
			// One Location copied from the center is reused for every place, with only its
			// coordinates changed.
			Location PlaceLoc = new Location(mCenter);
			for (AgendaLieu place : mPlaces) {
				if (place != null) {
					AgendaAdresse address = place.getAdresse();
					if (address != null) {
						double PlaceLat = address.getLatitude();
						double PlaceLong = address.getLongitude();
						// A zero in either coordinate counts as missing: latitude 48.85 with
						// longitude 0 gets Float.MAX_VALUE, the largest float, and no bearing.
						if ( (PlaceLat == 0) || (PlaceLong == 0) ) {
							// no coordinates, so never close
							place.setDistance(Float.MAX_VALUE);
						} else {
							try {
								PlaceLoc.setLatitude(PlaceLat);
								PlaceLoc.setLongitude(PlaceLong);
								place.setDistance(mCenter.distanceTo(PlaceLoc));
								place.setBearing(mCenter.bearingTo(PlaceLoc));
							} catch (Exception e) {
								place.setDistance(Float.MAX_VALUE);
							}
						}
					} else {
						// no coordinates, so never close
						place.setDistance(Float.MAX_VALUE);
					}
				}
			}
        } 
	}
  
    /**
     * Sort places.
     */
	protected void sortPlaces() {
    	// Any other sort value, such as "default", keeps the order the query returned.
    	if ("distance".equals(mFilter.sort)) {
    		Arrays.sort(mPlaces, new PlaceDistanceComparator());
    	} else if ("title".equals(mFilter.sort)) {
    		Arrays.sort(mPlaces, new PlaceTitleComparator());
        }
	}

    /**
     * Set the list adapter with the current places, center and angle.
     */
	protected void updateListAdapter() {
		// A new adapter is built each time from the current places, center and angle.
		setListAdapter(new PlaceListAdapter(this, mAgendaDataHelper, mDrawableManager, mPlaces, mCenter, mCurrentAngle));		
	}

    /**
     * Called when the scrolling has stopped.
     */
    @Override
    protected void onScrollIdle(AbsListView view) {
    	// no op
	}
    
	@Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        doView(position);
    }

	/**
	 * Show related events.
	 * @param position
	 */
	protected void doView(int position) {
		// Valid because the adapter is always built from mPlaces in its current order.
		AgendaLieu place = mPlaces[position];
		
		Intent intent = new Intent(PlaceListActivity.this,  EventListActivity.class);
		EvenementFilter filter = new EvenementFilter();
		filter.idLieu = place.getId();
		intent.putExtra("filter", filter);
		intent.putExtra("title", place.getNom()); 

        startActivity(intent);
        
        // The label joins id and name, such as "12-" followed by the place name.
        trackEvent("Places", "Click", place.getId() + "-" + place.getNom(), 0);
	}
	
    /**
     * Set center location.
     * @param location
     */
	private void setCenterFromLocation(Location location) {
		mCenter = location;
	}

	/**
	 * Retrieve location from previous settings.
	 */
	private void setCenterFromSettings() {
        Location location = null;
        // Coordinates are saved as integer microdegrees; 0 is the default when nothing was saved.
        int centerLat = mSettings.getInt("centerLat", 0);
        int centerLng = mSettings.getInt("centerLng", 0);
        // Both zero means nothing saved and the center becomes null; otherwise 48856600 becomes
        // 48.8566 degrees.
        if ( (centerLat != 0) || (centerLng != 0) ) {
        	double latitude = (double) centerLat / 1E6;
        	double longitude = (double) centerLng / 1E6;
            // A Location with no provider name, holding only the saved coordinates.
            location = new Location((String) null);
            location.setLatitude(latitude);
            location.setLongitude(longitude);
        }
        setCenterFromLocation(location);
	}
	
	/**
	 * Save location for next iterations.
	 */
	private void saveLocationSettings() {
        SharedPreferences.Editor ed = mSettings.edit();
        if (mCenter != null) {
            // Degrees times one million, truncated toward zero by the int cast: 48.85661 becomes
            // 48856610.
            int centerLat = (int) (mCenter.getLatitude() * 1E6);
            int centerLng = (int) (mCenter.getLongitude() * 1E6);
            ed.putInt("centerLat", centerLat);
            ed.putInt("centerLng", centerLng);
        }
        // Commits even when no center was set; then nothing is written.
        ed.commit();
	}	

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
    }
	
	@Override
    public boolean onContextItemSelected(MenuItem item) {
	    return super.onContextItemSelected(item);
    }

	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	// MENU_MAIN and MENU_REFRESH are the only items added; onOptionsItemSelected matches their
    	// ids.
    	menu.add(Menu.NONE, MENU_MAIN, Menu.NONE, getText(R.string.menu_main)).setIcon(R.drawable.ic_menu_home);
    	menu.add(Menu.NONE, MENU_REFRESH, Menu.NONE, getText(R.string.menu_refresh)).setIcon(R.drawable.ic_menu_refresh);
    	return true;
    }

	@Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
		switch (menuItem.getItemId()) {
		case MENU_MAIN:
    		doMain();
    		return true;
		case MENU_REFRESH:
    		doRefresh();
    		return true;
		}
		// Unknown ids return false so the framework keeps handling the selection.
		return false;
	}

	private void doMain() {
        startMainActivity();
		trackEvent("Types", "Select", "Main", 0);		
	}

	private void doRefresh() {
		trackEvent("Places", "Select", "Refresh", 0);		
	}

	/**
	 * Delayed query task.
	 */
	protected static final long TASK_DELAY_MILLIS = 750;
	protected class UpdateTaskHandler extends Handler {
		public void handleMessage(Message msg) {
			// Debounce: only the message whose time matches the latest request runs. Calls at 1000
			// and 1200 ms set the target to 1750 then 1950; the 1750 message fails the check and
			// only the 1950 one runs a query.
			if (msg.getWhen() >= nextQueryTaskTime) {
				runPlaceListQueryTask();
			}
		}
	}
	
	private Handler queryTaskHandler;
	private long nextQueryTaskTime = 0;

	protected void runDelayedPlaceListQueryTask() {
			// Each call pushes the target 750 ms past now and posts a message for that exact time.
			nextQueryTaskTime = SystemClock.uptimeMillis() + TASK_DELAY_MILLIS;
			Message msg = queryTaskHandler.obtainMessage();
			queryTaskHandler.sendMessageAtTime(msg, nextQueryTaskTime);
	}
	
	protected void cancelDelayedPlaceListQueryTask() {
		// With the target at Long.MAX_VALUE every pending message fails the time check, so none of
		// them starts a query.
		nextQueryTaskTime = Long.MAX_VALUE;
	}

}
