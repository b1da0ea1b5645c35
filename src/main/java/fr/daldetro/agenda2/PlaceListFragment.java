/*
 * Shows the list of places, lets the user reorder it by title or by distance, and opens a place's
 * events when a row is tapped. Loading goes through a PlaceListQueryTask whose callback turns the
 * result into the mPlaces array, fills in each place's distance and bearing from mCenter, sorts
 * the array by mFilter.sort and rebuilds the RecyclerView adapter. mCenter comes from the last
 * known device location when the geolocation setting is on and permission is granted, and the
 * orientation sensor feeds mCurrentAngle; both push fresh geo data into the current adapter
 * without reloading. Only one query runs at a time: a refresh during a query cancels it, and the
 * query is run again once the cancel is reported.
 */
package fr.daldetro.agenda2;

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
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

import fr.daldetro.agenda.model.AgendaAdresse;
import fr.daldetro.agenda.model.AgendaLieu;
import fr.daldetro.agenda.model.EvenementFilter;
import fr.daldetro.agenda.model.LieuFilter;

import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PlaceListFragment extends AbstractDataRecyclerViewFragment {
	private static final Logger LOG = LoggerFactory.getLogger("PlaceListFragment");

	/**
	 * Menu item ids; a host that declares the same values, as PlaceListFragmentActivity does,
	 * receives these items in its own menu handler.
	 */
	protected static final int MENU_MAIN = Menu.FIRST;
	protected static final int MENU_REFRESH = Menu.FIRST + 1;

	protected Button sortButton;

	/**
	 * Holds the sort choice ("title", "distance" or any other value); onCreateView creates an
	 * empty one when no filter argument is given, so it is not null after that.
	 */
	protected LieuFilter mFilter;
	/**
	 * Places in display order; adapter row positions index into this array. Null until the first
	 * successful query.
	 */
	protected AgendaLieu[] mPlaces;

    /**
     * Set when a refresh is asked for while a query runs; the callback that ends that query then
     * starts one more.
     */
    protected boolean needsRefresh;

	protected FusedLocationProviderClient mLocationClient;
	/**
	 * Reference point for distances and bearings; stays null when geolocation is off, permission
	 * is refused or no last location is known, and then no place gets geo info.
	 */
	protected Location mCenter;
	protected SensorManager mSensorManager;

	/**
	 * Time in milliseconds of the last accepted sensor reading, used to drop readings that arrive
	 * within 100 ms of it.
	 */
	private long mAngleLastUpdated;
	/**
	 * Last accepted orientation value, handed to every adapter the fragment builds or refreshes.
	 */
	protected float mCurrentAngle = 0.0f;

	/**
	 * The query in flight, or null when none runs; the callbacks reset it to null before checking
	 * for a rerun.
	 */
	protected AsyncTask<LieuFilter, Void, List<AgendaLieu>> mPlaceQueryTask;

	// Registered at creation, as the fragment must; initLocation launches it.
	// The registered ActivityResultCallback gets the result of this request.
	private final ActivityResultLauncher<String> mPermissionLauncher = registerForActivityResult(
			new ActivityResultContracts.RequestPermission(),
			new ActivityResultCallback<Boolean>() {
				@Override
				public void onActivityResult(Boolean isGranted) {
					// A refusal does nothing, so the places are listed without distances.
					if (isGranted) {
						// Permission is granted. Continue the action or workflow in your app.
						initLocationAuthorized();
					}
				}
			}
	);

	public PlaceListFragment() {
		super();
	}

	@Override
	public void onAttach(@NonNull Context context) {
		super.onAttach(context);
	}
	
	// Create the screen display and handle button events
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		// Lets onCreateOptionsMenu add the Main and Refresh items.
		setHasOptionsMenu(true);
		
		// Also obtains the sensor manager that onResume uses, so this must run before the fragment
		// resumes.
		initLocation();

		boolean showHeader = false;
		boolean showFooter = false;
		Bundle arguments = this.getArguments();
		if (arguments != null) {
			mFilter = (LieuFilter) arguments
					.getSerializable("filter");

			// Without arguments, header and footer both stay hidden.
			showHeader = AgendaIntents.getShowHeaderExtra(this.getArguments());
			showFooter = AgendaIntents.getShowFooterExtra(this.getArguments());
		}
		// Without a filter the places get an empty one, which the sort needs.
		if (mFilter == null) {
			mFilter = new LieuFilter();
		}

		View view = this.initFragmentView(inflater, container, showHeader, showFooter);
		
		initButtons(view);

		return view;
	}

	@Override
	public void onViewCreated(@NonNull final View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		this.getActivity().invalidateOptionsMenu();
		// The query starts only once the view exists, because its callback writes into the
		// RecyclerView and the sort button.
		this.runPlaceListQueryTask();
	}

	private void initButtons(@NonNull View v) {
		sortButton = v.findViewById(R.id.button_sort);

		// The button stays disabled until a query reports back and refreshButtonsState finds
		// places.
		disableButtons();
		
		sortButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Context ctx = getContext();

				// Item 0 is title and item 1 is distance; the index-to-sort mapping below follows
				// this order.
				CharSequence[] items = {ctx.getString(R.string.sort_title),
						ctx.getString(R.string.sort_distance)};
				AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
				builder.setTitle(ctx.getString(R.string.sort_dialog_title));
				// Picking an item only records it in mFilter.sort; the list is reordered and its
				// adapter rebuilt when OK is pressed.
				builder.setPositiveButton(PlaceListFragment.this.getString(R.string.button_ok),
						new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						PlaceListFragment.this.sortPlaces();
						PlaceListFragment.this.updateListAdapter();

						try {
							dialog.dismiss();
						} catch (Exception ee) {
						}
					}
				});
				int selected = "distance".equals(mFilter.sort)
						? 1
						: "title".equals(mFilter.sort)
								? 0
								: 2;
				builder.setSingleChoiceItems(items, selected, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int value) {
						// Because mFilter is kept, the choice also applies to later queries, which
						// sort in updatePlaces.
						switch (value) {
						case 0:
							mFilter.sort = "title";
							break;
						case 1:
							mFilter.sort = "distance";
							break;
						case 2:
							mFilter.sort = "default";
							break;
						default:
							break;
						}
					}
				});
				builder.show();
			}
		});
	}

	private void disableButtons() {
		sortButton.setEnabled(false);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// TYPE_ORIENTATION readings carry the azimuth in values[0], which the listener below
		// stores as mCurrentAngle.
		Sensor sensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
		mSensorManager.registerListener(mSensorListener, sensor, SensorManager.SENSOR_DELAY_NORMAL);
	}

	@Override
	public void onPause() {
		super.onPause();
		
		// Pairs with the registration in onResume, so no readings arrive while the fragment is
		// paused.
		mSensorManager.unregisterListener(mSensorListener);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();

		// A query that is still running is cancelled, and its reference is dropped.
		this.cancelPlaceListQueryTask();
	}

	private void initLocation() {
		mSensorManager = (SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);

		// The setting defaults to false, so when it is absent no location is requested and mCenter
		// stays null.
		boolean geolocation = mSettings.getBoolean(this.getString(R.string.pref_geolocation), false);

		if (geolocation) {
			// With the permission already granted, the location is fetched at once; otherwise the
			// launcher asks, and its callback fetches the location on approval.
			if (ContextCompat.checkSelfPermission(this.getContext(), android.Manifest.permission.ACCESS_FINE_LOCATION)
					== PackageManager.PERMISSION_GRANTED) {
				initLocationAuthorized();
			} else {
				// You can directly ask for the permission.
				mPermissionLauncher.launch(android.Manifest.permission.ACCESS_FINE_LOCATION);
			}
		}
	}

	private void initLocationAuthorized() {
		// Get the location
		mLocationClient = LocationServices.getFusedLocationProviderClient(getContext());

		// Only the cached last location is asked for; a null result, which the API gives when none
		// is known, leaves mCenter unchanged.
		mLocationClient.getLastLocation()
				.addOnSuccessListener(new OnSuccessListener<Location>() {
					@Override
					public void onSuccess(Location location) {
						if (location != null) {
							PlaceListFragment.this.setCenterFromLocation(location);
						}
					}
				})
				.addOnFailureListener(new OnFailureListener() {
					@Override
					public void onFailure(@NonNull Exception ex) {
						LOG.debug("LastLocation", "Error trying to get last GPS location");
					}
				});
	}

	protected View initFragmentView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, boolean showHeader, boolean showFooter) {
		// Create the screen
		View view = inflater.inflate(R.layout.place_list_fragment_view, container, false);

		this.showHeader(view, showHeader);
		this.showFooter(view, showFooter);

		return view;
	}

	protected void refreshButtonsState() {
		// Sorting is offered only when at least one place is loaded; a null or empty array
		// disables it.
		boolean enabled = mPlaces != null && mPlaces.length > 0;

		sortButton.setEnabled(enabled);
	}
	
	protected void cancelPlaceListQueryTask() {
		if (mPlaceQueryTask != null) {
			mPlaceQueryTask.cancel(true);
			mPlaceQueryTask = null;
		}
	}

	public void runPlaceListQueryTask() {
		// With no query running, a new one starts. Otherwise the running one is cancelled and
		// needsRefresh is set; its onCancel callback clears mPlaceQueryTask and calls this method
		// again, which then takes the first branch and starts the new query.
		if (mPlaceQueryTask == null) {
			this.executePlaceListQueryTask();
			needsRefresh = false;
		} else {
			mPlaceQueryTask.cancel(true);
			needsRefresh = true;
		}
	}

	protected void executePlaceListQueryTask() {
		final FragmentActivity activity = this.getActivity();
		// The activity's progress indicator shows while the query runs; each of the three
		// callbacks turns it off.
		activity.setProgressBarIndeterminateVisibility(true);
		
		disableButtons();

		mPlaceQueryTask = new PlaceListQueryTask(mAgendaDataHelper,
				new PlaceQueryCallback() {
			@Override
			public void onSuccess(List<AgendaLieu> places) {
				// A null list returns false, which leaves the old places and adapter as they were.
				boolean updated = PlaceListFragment.this.updatePlaces(places);
				if (updated) {
					PlaceListFragment.this.updateListAdapter();
				}

				activity.setProgressBarIndeterminateVisibility(false);
				PlaceListFragment.this.refreshButtonsState();
				
				// Cleared before the rerun check, so runPlaceListQueryTask starts a new task
				// instead of cancelling this finished one.
				mPlaceQueryTask = null;
				if (PlaceListFragment.this.needsRefresh) {
					PlaceListFragment.this.runPlaceListQueryTask();
					PlaceListFragment.this.needsRefresh = false;
				}
			}

			@Override
			public void onFailure(int error) {
				Toast.makeText(PlaceListFragment.this.getContext(), "Query failed.", Toast.LENGTH_LONG).show();

				activity.setProgressBarIndeterminateVisibility(false);
				PlaceListFragment.this.refreshButtonsState();
				
				mPlaceQueryTask = null;
				if (PlaceListFragment.this.needsRefresh) {
					PlaceListFragment.this.runPlaceListQueryTask();
					PlaceListFragment.this.needsRefresh = false;
				}
			}
			
			@Override
			public void onCancel() {
				activity.setProgressBarIndeterminateVisibility(false);
				PlaceListFragment.this.refreshButtonsState();
				
				mPlaceQueryTask = null;
				if (PlaceListFragment.this.needsRefresh) {
					PlaceListFragment.this.runPlaceListQueryTask();
					PlaceListFragment.this.needsRefresh = false;
				}
			}
		});
		// The task ignores its filter parameters, so null is passed; mFilter only affects the sort
		// applied afterwards.
		mPlaceQueryTask.execute((LieuFilter[]) null);
	}

	/**
	 * Returns false for a null list without touching mPlaces; otherwise it replaces mPlaces, then
	 * refreshes the geo info before sorting.
	 */
	private boolean updatePlaces(List<AgendaLieu> places) {
		boolean ok = places != null;
		if (ok) {
			mPlaces = places.toArray(new AgendaLieu[places.size()]);
			this.updatePlacesGeoInfos();
			this.sortPlaces();
		}

		return ok;
	}
	
	private void updatePlacesGeoInfos() {
		// Each place first loses its old geo info, so a missing center or address leaves it with
		// none instead of a stale value.
		for (AgendaLieu lieu: mPlaces) {
			lieu.setGeoInfo(null);

			if (mCenter != null) {
				AgendaAdresse adresse = lieu.getAdresse();
				if (adresse != null) {
					double lat = adresse.getLatitude();
					double lng = adresse.getLongitude();

					// A zero latitude or longitude is taken as an address without coordinates, and
					// the place gets no geo info.
					if (lat != 0 && lng != 0) {
						try {
							AgendaLieu.GeoInfo geoInfos = new AgendaLieu.GeoInfo();
							// The copy keeps the center's provider; only its coordinates are
							// replaced by the place's.
							Location loc = new Location(mCenter);
							loc.setLatitude(lat);
							loc.setLongitude(lng);

							// distanceTo gives meters and bearingTo gives degrees east of true
							// north, both measured from the center to the place.
							geoInfos.setDistance(mCenter.distanceTo(loc));
							geoInfos.setBearing(mCenter.bearingTo(loc));

							lieu.setGeoInfo(geoInfos);
						} catch (Exception e) {
						}
					}
				}
			}
		}
	}

	protected void sortPlaces() {
		// A sort value other than "distance" or "title" leaves the array in its current order;
		// after a new query, that is the order the data helper returned.
		if (mFilter != null) {
			if ("distance".equals(mFilter.sort)) {
				Arrays.sort(mPlaces, new PlaceDistanceComparator());
			} else if ("title".equals(mFilter.sort)) {
				Arrays.sort(mPlaces, new PlaceTitleComparator());
			}
		}
	}
	
	protected void updateListAdapter() {
		RecyclerView lv = this.getRecyclerView();
		if (lv != null) {
			// A new adapter is built on each call from the current places, center and angle; later
			// changes to the center or angle go through refreshGeoInfos on this adapter instead.
			lv.setAdapter(new PlaceListAdapter(
					this.getActivity(),
					this,
					mAgendaDataHelper,
					mDrawableManager, mPlaces, mCenter, mCurrentAngle));
		} else {
			LOG.warn("RecyclerView shouldn't be null!");
		}
	}

	@Override
	protected int getRecyclerViewId() {
		return R.id.place_list;
	}

	@Override
	public void onListItemClick(int position) {
		this.doView(position);
	}

	protected void doView(int position) {
		// The position indexes mPlaces in its current sorted order, which is the same array the
		// adapter shows.
		AgendaLieu lieu = mPlaces[position];

		Intent intent = new Intent(getContext(), EventListFragmentActivity.class);
		// The event list is filtered by this place's id and titled with its name.
		EvenementFilter filter = new EvenementFilter();
		filter.idLieu = lieu.getId();
		intent.putExtra("filter", filter);
		intent.putExtra("title", lieu.getNom());

		this.startActivity(intent);
	
		this.trackEvent("Places", "Click", lieu.getId() + "-" + lieu.getNom(), 0);
	}
	
	private void setCenterFromLocation(Location loc) {
		// The center is stored even when there is no adapter yet; the next query then uses it in
		// updatePlaces.
		mCenter = loc;
		
		RecyclerView lv = this.getRecyclerView();
		if (lv != null) {
			PlaceListAdapter adapter = (PlaceListAdapter) lv.getAdapter();
			if (adapter != null) {
				LOG.debug("Location changed (" + mCenter + ")");
				this.updatePlacesGeoInfos();
				// Only a distance sort depends on the center, so any other order is kept.
				if (mFilter != null
						&& "distance".equals(mFilter.sort)) {
					this.sortPlaces();
				}
				
				adapter.refreshGeoInfos(mPlaces, mCenter, mCurrentAngle);
			}
		}
	}

	private void setCenterFromSettings() {
		// Coordinates are stored as integer millionths of a degree, so 48856600 becomes 48.8566. A
		// stored pair of zeros means no center, and null is passed on, which clears every place's
		// geo info once an adapter exists.
		int centerLat = mSettings.getInt(PreferencesActivity.CENTER_LAT, 0);
		int centerLng = mSettings.getInt(PreferencesActivity.CENTER_LNG, 0);
		Location loc = null;
		if (centerLat != 0 || centerLng != 0) {
			double latitude = (double) centerLat / 1000000;
			double longitude = (double) centerLng / 1000000;
			loc = new Location((String) null);
			loc.setLatitude(latitude);
			loc.setLongitude(longitude);
		}
		
		this.setCenterFromLocation(loc);
	}

	private void saveLocationSettings() {		
		SharedPreferences.Editor editor = mSettings.edit();
		
		if (mCenter != null) {
			// Scales degrees to millionths and truncates toward zero, so 2.3522219 becomes
			// 2352221. Without a center nothing is written, and the previous values stay.
			int centerLat = (int) (mCenter.getLatitude() * 1000000);
			int centerLng = (int) (mCenter.getLongitude() * 1000000);

			editor.putInt(PreferencesActivity.CENTER_LAT, centerLat);
			editor.putInt(PreferencesActivity.CENTER_LNG, centerLng);
		}

		editor.apply();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		menu.add(Menu.NONE, MENU_MAIN, Menu.NONE, this.getText(R.string.menu_main))
				.setIcon(R.drawable.ic_menu_home);

		menu.add(Menu.NONE, MENU_REFRESH, Menu.NONE, this.getText(R.string.menu_refresh))
				.setIcon(R.drawable.ic_menu_refresh);
	}

	@Override
	public boolean onOptionsItemSelected(@NonNull MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		case MENU_MAIN:
			this.doMain();
			return true;
		case MENU_REFRESH:
			this.doRefresh();
			return true;
		default:
			return false;
		}
	}

	protected void doRefresh() {
		this.trackEvent("Places", "Select", "Refresh", 0);

		this.runPlaceListQueryTask();
	}

	private final SensorEventListener mSensorListener = new SensorEventListener() {
		@Override
		public void onSensorChanged(SensorEvent event) {
			// Readings that arrive during a scroll are dropped.
			if (isScrolling()) {
				return;
			}

			// limit responsiveness
			if (System.currentTimeMillis() <= mAngleLastUpdated + 100) {
				return;
			}

			mAngleLastUpdated = System.currentTimeMillis();
			float[] tab = event.values.clone();

			// The adapter is refreshed only when the azimuth has changed, using the places and
			// center as they are now.
			if (tab[0] != mCurrentAngle) {
				mCurrentAngle = tab[0];

				RecyclerView lv = PlaceListFragment.this.getRecyclerView();
				if (lv != null) {
					PlaceListAdapter adapter = (PlaceListAdapter) lv.getAdapter();
					if (adapter != null) {
						LOG.debug("sensorChanged (" + mCurrentAngle + ")");
						adapter.refreshGeoInfos(mPlaces, mCenter, mCurrentAngle);
					}
				}
			}
		}

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}
	};
}
