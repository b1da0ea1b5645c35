/*
 * Hosts a TypeListFragment. It sets the window title from the intent's title extra or from a
 * default, and passes the intent's filter and header and footer flags to the fragment as
 * arguments. The fragment adds the Main and Refresh menu items, and this activity handles them;
 * Refresh runs the fragment's query again.
 */
package fr.daldetro.agenda2;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.fragment.app.FragmentManager;

import fr.daldetro.agenda.model.TypeFilter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TypeListFragmentActivity extends AbstractDataActivity {

	private static final Logger LOG = LoggerFactory.getLogger("TypeListFragmentActivity");

	protected static final int MENU_MAIN = Menu.FIRST;
	protected static final int MENU_REFRESH = Menu.FIRST + 1;

	protected TypeListFragment mTypesFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void initContentView() {
		super.initContentView();
		setContentView(R.layout.type_list_activity_view);

		final String defaultTitle = getString(R.string.menu_all_types);
		final String title = getIntent().getStringExtra("title");
		// Without a title extra, the title is the app name, " - " and the all-types string.
		final String realTitle = (title != null) ? title : defaultTitle;
		setTitle(getText(R.string.app_name) + " - " + realTitle);
		trackPageView("types");

		final TypeFilter filter = (TypeFilter) getIntent().getSerializableExtra("filter");
		final boolean showHeader = AgendaIntents.getShowHeaderExtra(getIntent());
		final boolean showFooter = AgendaIntents.getShowFooterExtra(getIntent());

		final FragmentManager fragmentManager = getSupportFragmentManager();
		// After a recreate the fragment manager has restored the fragment: keep it, add no other.
		mTypesFragment = (TypeListFragment) fragmentManager.findFragmentById(R.id.type_list_fragment);
		// Returning early also skips building the arguments, because the restored fragment keeps
		// the ones it already had.
		if (mTypesFragment != null) {
			return;
		}
		mTypesFragment = new TypeListFragment();

		final Bundle bundle = new Bundle();
		// A null title or filter is stored as it is; the fragment then creates an empty filter.
		bundle.putString("title", title);
		bundle.putSerializable("filter", filter);
		AgendaIntents.setShowHeaderExtra(bundle, showHeader);
		AgendaIntents.setShowFooterExtra(bundle, showFooter);

		mTypesFragment.setArguments(bundle);

		fragmentManager.beginTransaction()
				.setReorderingAllowed(true)
				.add(R.id.type_list_fragment, mTypesFragment)
				.commit();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The fragment adds Main and Refresh to this menu; they are handled below.
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			// The ids match the fragment's constants. The activity receives the selection first
			// and returns true, so the fragment's handler is not reached for these items.
			case MENU_MAIN:
				doMain();
				return true;
			case MENU_REFRESH:
				doRefresh();
				return true;
			default:
				break;
		}
		return false;
	}

	protected void doRefresh() {
		trackEvent("Types", "Select", "Refresh", 0);
		// This is null until initContentView has run.
		if (mTypesFragment != null) {
			mTypesFragment.runTypeListQueryTask();
		}
	}
}
