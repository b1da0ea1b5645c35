/*
 * Extends the event list screen with its own options menu (search, selection, update, settings and
 * quit) and a headline layout for the list. Menu ids are offsets from the parent's MENU_MAIN.
 * MENU_SEARCH has the same value as the parent's MENU_REFRESH, but the parent's menu is not built
 * here, so the two never meet. Update checks go through ActivityUtils.checkForUpdate, and a flag
 * makes sure only one runs at a time.
 */
package fr.daldetro.agenda2;

import android.view.Menu;
import android.view.MenuItem;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EventHeadineTabListFragmentActivity extends EventListFragmentActivity {

    /**
     * With MENU_MAIN equal to Menu.FIRST (1), these ids run from 2 to 6, the same values the
     * headline list fragment uses.
     */
    private static final int MENU_SEARCH = MENU_MAIN + 1;
    private static final int MENU_SELECTION = MENU_MAIN + 2;
    private static final int MENU_SETTINGS = MENU_MAIN + 3;
    private static final int MENU_UPDATE = MENU_MAIN + 4;
    private static final int MENU_QUIT = MENU_MAIN + 5;

    private static final Logger LOG = LoggerFactory.getLogger("EventHeadineTabListFragmentActivity");

    /**
     * Set when an update check starts and cleared by each of the three callback outcomes.
     */
    private boolean mUpdating = false;

    /**
     * Does not call super, so the parent's main and refresh items are left out; returning true
     * shows the menu.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(0, MENU_SEARCH, 0, getText(R.string.menu_search)).setIcon(
                android.R.drawable.ic_menu_search);
        menu.add(0, MENU_SELECTION, 0, getText(R.string.my_selection)).setIcon(
                android.R.drawable.ic_menu_slideshow);
        menu.add(0, MENU_UPDATE, 0, getText(R.string.menu_update)).setIcon(R.drawable.ic_menu_refresh);
        menu.add(0, MENU_SETTINGS, 0, getText(R.string.menu_settings)).setIcon(
                android.R.drawable.ic_menu_preferences);
        menu.add(0, MENU_QUIT, 0, getText(R.string.menu_quit)).setIcon(
                android.R.drawable.ic_menu_close_clear_cancel);
        return true;
    }

    /**
     * Ids not listed here return false and leave the item unhandled; the parent's handling of main
     * and refresh is not reached from here.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case MENU_UPDATE:
            doUpdate();
            return true;
        case MENU_SEARCH:
            doSearch();
            return true;
        case MENU_SELECTION:
            startSelectionActivity();
            return true;
        case MENU_SETTINGS:
            doSettings();
            return true;
        case MENU_QUIT:
            doQuit();
            return true;
        }
        return false;
    }

    /**
     * A call while a check is pending does nothing. The flag is cleared only in updated, failed or
     * canceled, so if none of them is called, further updates stay blocked for this activity
     * instance.
     */
    protected void doUpdate() {
        if (!mUpdating) {
            mUpdating = true;
            ActivityUtils.checkForUpdate(this, "http://agenda.example/iphone/update.php", mAgendaDataHelper,
                                         mDrawableManager, mSettings, new UpdateCallback() {

                                            @Override
                                            public void updated() {
                                                mUpdating = false;
                                            }

                                            @Override
                                            public void failed(Exception ex) {
                                                mUpdating = false;
                                            }

                                            @Override
                                            public void canceled() {
                                                mUpdating = false;
                                            }
                                        });
        }
    }

    /**
     * The parent's initContentView passes this layout to setContentView, so it must also hold the
     * R.id.event_list_fragment container.
     */
    @Override
    protected int getEventListViewId() {
        return R.layout.event_headline_list_activity_view;
    }
}
