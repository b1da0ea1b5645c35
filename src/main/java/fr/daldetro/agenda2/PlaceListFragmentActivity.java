/*
 * Hosts a PlaceListFragment and titles the screen with the app name and either the intent's title
 * or the default all-places label. The intent's filter and its header and footer flags are copied
 * into the fragment's arguments, and the fragment is added only when the fragment manager has not
 * already restored one. The Main and Refresh items that the fragment adds are handled here, and
 * Refresh reruns the fragment's query.
 */
package fr.daldetro.agenda2;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;

import fr.daldetro.agenda.model.LieuFilter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PlaceListFragmentActivity extends AbstractDataActivity {
	private static final Logger LOG = LoggerFactory.getLogger("PlaceListFragmentActivity");

	/**
	 * Same values as the fragment's ids, so the items it adds reach the cases below.
	 */
	protected static final int MENU_MAIN = Menu.FIRST;
	protected static final int MENU_REFRESH = Menu.FIRST + 1;

	protected PlaceListFragment mPlacesFragment;

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void initContentView() {
		super.initContentView();

		this.setContentView(R.layout.place_list_activity_view);

		String defaultTitle = this.getString(R.string.menu_all_places);

		String title = getIntent().getStringExtra("title");
		this.setTitle(this.getText(R.string.app_name) + " - " + (title != null ? title : defaultTitle));

		this.trackPageView("places");

		// After a recreate the fragment manager has restored the fragment: keep it, add no other.
		this.mPlacesFragment = (PlaceListFragment) this.getSupportFragmentManager().findFragmentById(R.id.place_list_fragment);
		if (mPlacesFragment != null) {
			return;
		}

		// A missing filter extra reaches the fragment as null, and the fragment then creates an
		// empty one.
		LieuFilter filter = (LieuFilter) getIntent().getSerializableExtra(
				"filter");

		boolean showHeader = AgendaIntents.getShowHeaderExtra(this.getIntent());
		boolean showFooter = AgendaIntents.getShowFooterExtra(this.getIntent());

		FragmentManager fm = this.getSupportFragmentManager();
		this.mPlacesFragment = new PlaceListFragment();
		Bundle arguments = new Bundle();
		arguments.putString("title", title);
		arguments.putSerializable("filter", filter);
		AgendaIntents.setShowHeaderExtra(arguments, showHeader);
		AgendaIntents.setShowFooterExtra(arguments, showFooter);
		mPlacesFragment.setArguments(arguments);

		// The fragment goes into the place_list_fragment container, the same id that the lookup
		// above searches.
		fm.beginTransaction()
				.setReorderingAllowed(true)
				.add(R.id.place_list_fragment, mPlacesFragment)
				.commit();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The fragment adds Main and Refresh to this menu; they are handled below.
		return true;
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

		// Until the fragment is created or restored, there is nothing to refresh.
		if (mPlacesFragment != null) {
			mPlacesFragment.runPlaceListQueryTask();
		}
	}
}
