/*
 * List screen with an options menu for search, selection, update, settings and quit, each passed
 * to an inherited action. Update runs ActivityUtils.checkForUpdate with the inherited data helper,
 * drawable manager and settings. A flag makes sure only one check runs at a time.
 */
package fr.daldetro.agenda2;

import android.view.Menu;
import android.view.MenuItem;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EventHeadineTabListActivity extends EventListActivity {

	private static final Logger LOG = LoggerFactory.getLogger(EventHeadineTabListActivity.class
			.getSimpleName());

	private static final int MENU_SEARCH = Menu.FIRST + 1;
	private static final int MENU_SELECTION = Menu.FIRST + 2;
	private static final int MENU_SETTINGS = Menu.FIRST + 3;
	private static final int MENU_UPDATE = Menu.FIRST + 4;
	private static final int MENU_QUIT = Menu.FIRST + 5;

	/**
	 * Set while an update check is running. Every callback outcome, whether success, failure or
	 * cancel, clears it so that a later menu tap can start another check.
	 */
	private boolean mUpdating = false;

	/**
	 * All items use order 0, so they appear in the order they are added, not by id.
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, MENU_SEARCH, 0, getText(R.string.menu_search)).setIcon(
				android.R.drawable.ic_menu_search);
		menu.add(0, MENU_SELECTION, 0, getText(R.string.my_selection)).setIcon(
				android.R.drawable.ic_menu_slideshow);
		menu.add(0, MENU_UPDATE, 0, getText(R.string.menu_update))
				.setIcon(R.drawable.ic_menu_refresh);
		menu.add(0, MENU_SETTINGS, 0, getText(R.string.menu_settings)).setIcon(
				android.R.drawable.ic_menu_preferences);
		menu.add(0, MENU_QUIT, 0, getText(R.string.menu_quit)).setIcon(
				android.R.drawable.ic_menu_close_clear_cancel);

		return true;
	}

	/**
	 * Returns false for any id not listed, leaving it unhandled.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
		case MENU_SETTINGS:
			doSettings();
			handled = true;
			break;
		case MENU_QUIT:
			doQuit();
			handled = true;
			break;
		case MENU_SEARCH:
			doSearch();
			handled = true;
			break;
		case MENU_SELECTION:
			startSelectionActivity();
			handled = true;
			break;
		case MENU_UPDATE:
			doUpdate();
			handled = true;
			break;
		}

		return handled;
	}

	protected void doUpdate() {
		// A second tap while a check is running does nothing.
		if (!mUpdating) {
			mUpdating = true;
			ActivityUtils.checkForUpdate(EventHeadineTabListActivity.this,
					"http://agenda.example/iphone/update.php", mAgendaDataHelper, mDrawableManager, mSettings,
					new UpdateCallback() {

						@Override
						public void updated() {
							mUpdating = false;
						}

						@Override
						public void failed(Exception e) {
							mUpdating = false;
						}

						@Override
						public void canceled() {
							mUpdating = false;
						}

					});
		}
	}
}
