/*
 * A developer home screen that lists the app's sections as a tappable menu and opens each
 * section's screen when its row is tapped. onCreate builds the MenuListItem array in a fixed
 * order, and onListItemClick maps row positions back onto that order. An options menu adds search,
 * refresh, settings and quit. Refresh runs an update check guarded by the mRefreshing flag, and
 * the back key quits the app instead of closing only this screen.
 */
package fr.daldetro.agenda2;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;

import fr.daldetro.agenda.model.EvenementFilter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MainDevActivity extends AbstractDataRecyclerViewActivity {

	private static final Logger LOG = LoggerFactory.getLogger("MainDevActivity") ;


	// Menu de l'options menu
	private static final int MENU_SEARCH = Menu.FIRST + 1;
	private static final int MENU_SETTINGS = Menu.FIRST + 2;
	private static final int MENU_REFRESH = Menu.FIRST + 3;
	private static final int MENU_QUIT = Menu.FIRST + 4;

    /**
     * True from the moment an update check starts until one of its callbacks reports the end, so
     * that a second Refresh tap in between is ignored.
     */
    private boolean mRefreshing = false;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before content is added, otherwise the framework
		// throws: super.onCreate already looks up the toolbar, which installs AppCompat's decor.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

		super.onCreate(savedInstanceState);

		initSettings();
		initAnalytics();

		String menuMain = getString(R.string.menu_main);
		setTitle(getText(R.string.app_name) + " - " + menuMain);

		trackPageView("main");

		initDataHelpers();
		initDrawableManager();

		Resources resources = this.getResources();
		MenuListItem menuEvenements = new MenuListItem(getText(R.string.menu_head_events), resources.getDrawable(android.R.drawable.ic_menu_recent_history), true);
		MenuListItem menuQuand = new MenuListItem(getText(R.string.menu_when), resources.getDrawable(android.R.drawable.ic_menu_today), true);
		MenuListItem menuQuoi = new MenuListItem(getText(R.string.menu_what), resources.getDrawable(android.R.drawable.ic_menu_view), true);
		MenuListItem menuOu = new MenuListItem(getText(R.string.menu_where), resources.getDrawable(android.R.drawable.ic_menu_compass), true);
		MenuListItem menuRechercher = new MenuListItem(getText(R.string.menu_search), resources.getDrawable(android.R.drawable.ic_menu_search), true);
		MenuListItem menuSelection = new MenuListItem(getText(R.string.menu_selected_events), resources.getDrawable(android.R.drawable.ic_menu_slideshow), true);


		MenuListItem itemTabs = new MenuListItem("Tabs", resources.getDrawable(android.R.drawable.ic_menu_search), true);
		MenuListItem itemTabsCustom = new MenuListItem("Tabs Custom", resources.getDrawable(android.R.drawable.ic_menu_search), true);

        // The order of this array fixes the positions that onListItemClick receives: index 0 is
        // head events, 5 is the selection and 6 and 7 are the two tab rows.
        MenuListItem[] items = new MenuListItem[]{
                menuEvenements,
                menuQuand,
                menuQuoi,
                menuOu,
                menuRechercher,
                menuSelection,
                itemTabs,
                itemTabsCustom};

		// The layout must be set first, because initRecyclerView looks up R.id.main_menu_list
		// inside it.
		setContentView(R.layout.main_list_view);

		initRecyclerView(R.id.main_menu_list);
		// The activity is passed both as context and as click listener, so row taps come back to
		// onListItemClick with the row's index.
		mRecyclerView.setAdapter(new MenuListAdapter(this, this, items));
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		finishAnalytics();
		closeDataHelpers();
		closeDrawableManager();
	}

	@Override
	public void onListItemClick(int position) {
		// Each case must stay in step with the items array built in onCreate; a position with no
		// case, such as a negative one, does nothing.
		switch (position) {
			case 0:
				doHeadEvents();
				break;

			case 1:
				doWhen();
				break;

			case 2:
				doWhat();
				break;

			case 3:
				doWhere();
				break;

			case 4:
				doSearch();
				break;
			case 5:
				startSelectionActivity();
				break;
			// Rows 6 and 7 both open TabWidgetCustom.
			case 6:
			case 7:
				startActivity(new Intent(this, TabWidgetCustom.class));
				break;
		}
	}

	private void doHeadEvents() {
        // The two true flags are passed unchanged to AgendaIntents, which builds the head-events
        // screen's intent.
        Intent intent = AgendaIntents.getHeadEventsIntent(this, true, true);
        startActivity(intent);
	}

    private void doAllEvents() {
        Intent intent = new Intent(this, EventListFragmentActivity.class);

        EvenementFilter filter = new EvenementFilter();
		intent.putExtra("filter", filter);

		startActivity(intent);
	}

	private void doWhat() {
        Intent intent = AgendaIntents.getWhatIntent(this, true, true);
        startActivity(intent);
	}

	private void doWhere() {
        Intent intent = AgendaIntents.getWhereIntent(this, true, true);
		startActivity(intent);
	}

	private void doWhen() {
        Intent intent = AgendaIntents.getWhenIntent(this, true, true);
		startActivity(intent);
	}

	// ///////////////////////////////////////////////////////////////////////////////
	// Menu
	// ///////////////////////////////////////////////////////////////////////////////

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Every item uses group 0 and order 0, so they keep the order in which they are added;
		// their ids are the MENU_ constants that onOptionsItemSelected switches on.
		menu.add(0, MENU_SEARCH, 0, getText(R.string.menu_search)).setIcon(android.R.drawable.ic_menu_search);
		menu.add(0, MENU_REFRESH, 0, getText(R.string.menu_refresh)).setIcon(R.drawable.ic_menu_refresh);
		menu.add(0, MENU_SETTINGS, 0, getText(R.string.menu_settings)).setIcon(android.R.drawable.ic_menu_preferences);
		menu.add(0, MENU_QUIT, 0, getText(R.string.menu_quit)).setIcon(android.R.drawable.ic_menu_close_clear_cancel);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Starts as true and becomes false only for ids this activity did not add, so unknown
		// items are reported as not consumed.
		boolean handled = true;
        int id = item.getItemId();
        switch (id) {
            case MENU_SEARCH:
                doSearch();
                break;
            case MENU_SETTINGS:
                doSettings();
                break;
            case MENU_REFRESH:
                doUpdate();
                break;
            case MENU_QUIT:
                doQuit();
                break;
            default:
                handled = false;
                break;
        }
        return handled;
	}

	private void doUpdate() {
		this.trackEvent("MainContextMenu", "Select", "Refresh", 0L);
		doUpdate("http://agenda.example/iphone/update.php");
	}

	protected void doUpdate(String url) {
        // With a check still running, the call returns at once and starts no second request.
        if (!mRefreshing) {
            mRefreshing = true;
            // Every one of the three callbacks clears the flag, so a check that succeeds, fails or
            // is canceled all let the next Refresh start a new one.
            ActivityUtils.checkForUpdate(this, url, mAgendaDataHelper, mDrawableManager, mSettings, new UpdateCallback() {
                @Override
                public void updated() {
                    mRefreshing = false;
                }

                @Override
                public void failed(Exception e) {
                    mRefreshing = false;
                }

                @Override
                public void canceled() {
                    mRefreshing = false;
                }
            });
        }
	}

	// ///////////////////////////////////////////////////////////////////////
	// Back Button
	// ///////////////////////////////////////////////////////////////////////

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Older platforms have no onBackPressed dispatch, so route the back key manually
        if (Integer.valueOf(Build.VERSION.SDK).intValue() < Build.VERSION_CODES.ECLAIR) {
			// A repeat count of 0 reacts only to the first key-down event, so holding the key does
			// not quit more than once.
			if (keyCode == KeyEvent.KEYCODE_BACK
					&& event.getRepeatCount() == 0) {
				onBackPressed();
			}
		}

		// The event is still passed to the base class, so on older platforms the back key reaches
		// both doQuit and the default handling.
		return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onBackPressed() {
        // Back quits through doQuit rather than just finishing this activity.
        doQuit();
    }

}
