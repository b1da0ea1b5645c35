/*
 * Shows the app's home screen: a list of eight entries that each open another screen, plus an
 * options menu for search, refresh, settings and quit. onCreate opens the settings, analytics,
 * data helpers and drawable manager, and onDestroy closes them. Refresh passes the data helper,
 * drawable manager and settings to ActivityUtils.checkForUpdate. The mRefreshing flag, cleared by
 * the update callback, keeps a second check from starting while one runs. Back quits the app,
 * including on API levels without onBackPressed.
 */
package fr.daldetro.agenda2;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ListView;

import fr.daldetro.agenda.model.EvenementFilter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MainActivity extends AbstractDataListActivity {

	private static final Logger LOG = LoggerFactory.getLogger(MainActivity.class.getSimpleName());

	/**
	 * Option ids are offsets from Menu.FIRST; onOptionsItemSelected dispatches on these same
	 * values, so they must stay distinct.
	 */
	private static final int MENU_SEARCH = Menu.FIRST + 1;
	private static final int MENU_SETTINGS = Menu.FIRST + 2;
	private static final int MENU_REFRESH = Menu.FIRST + 3;
	private static final int MENU_QUIT = Menu.FIRST + 4;

	/**
	 * True from the start of an update check until its callback reports updated, failed or
	 * canceled.
	 */
	private boolean mRefreshing = false;
	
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

        // Window features must be requested before setContentView below, or the framework rejects
        // them.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

        // Settings and analytics are set up before the page view is tracked; analytics is finished
        // again in onDestroy.
        initSettings();
        initAnalytics();

        String title = getString(R.string.menu_main);
		setTitle(getText(R.string.app_name) + " - " + title);

        trackPageView("main");

        // These helpers stay open for the activity's life: doUpdate passes them to the update
        // check, and onDestroy closes them.
        initDataHelpers();
        initDrawableManager();
        
        Resources res = getResources();

        // The array order fixes the list positions that onListItemClick switches on (0 = head
        // events ... 7 = custom tabs), so reordering entries means updating that switch too.
        MenuListItem mainMenu[] = new MenuListItem[] {
            new MenuListItem(getText(R.string.menu_head_events), res.getDrawable(android.R.drawable.ic_menu_recent_history), true),
            new MenuListItem(getText(R.string.menu_when), res.getDrawable(android.R.drawable.ic_menu_today), true),
            new MenuListItem(getText(R.string.menu_what), res.getDrawable(android.R.drawable.ic_menu_view), true),
            new MenuListItem(getText(R.string.menu_where), res.getDrawable(android.R.drawable.ic_menu_compass), true),
            new MenuListItem(getText(R.string.menu_search), res.getDrawable(android.R.drawable.ic_menu_search), true),
            new MenuListItem(getText(R.string.menu_selected_events), res.getDrawable(android.R.drawable.ic_menu_slideshow), true),
            new MenuListItem("Tabs", res.getDrawable(android.R.drawable.ic_menu_search), true),
            new MenuListItem("Tabs Custom", res.getDrawable(android.R.drawable.ic_menu_search), true)

        };          
        // The above layout contains a list id "android:list"     
        // which will be given the automatic default ListView.        
        setContentView(R.layout.main_list_view);        
        // MenuListAdapter renders the entries into the default list declared by the layout.
        setListAdapter(new MenuListAdapter(this, mainMenu));
	}

    @Override
    protected void onDestroy() {
    	super.onDestroy();
        finishAnalytics();
    	closeDataHelpers();
    	closeDrawableManager();
    }
	
	@Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // Each position maps to one entry of mainMenu; any other position does nothing.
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
        case 6:
            doTab();
        	break;
        case 7:
            doTabCustom();
        	break;
        }
	}
	
    private void doTab() {
        Intent intent = new Intent(MainActivity.this,  TabWidgetCustom.class);
        startActivity(intent);
	}
	
    private void doTabCustom() {
        Intent intent = new Intent(MainActivity.this,  TabWidgetCustom.class);
        startActivity(intent);
	}
	
	private void doHeadEvents() {
		Intent intent = AgendaIntents.getHeadEventsIntent(this, true, true);
        startActivity(intent);
	}
    /**
     * Sends an empty EvenementFilter under the "filter" extra key, the key the list screens read
     * their filter from.
     */
    private void doAllEvents() {
        Intent intent = new Intent(MainActivity.this,  EventListActivity.class);     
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

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	// Items appear in the order added; their ids are the ones matched in
    	// onOptionsItemSelected.
    	menu.add(Menu.NONE, MENU_SEARCH, Menu.NONE, getText(R.string.menu_search)).setIcon(android.R.drawable.ic_menu_search);
    	menu.add(Menu.NONE, MENU_REFRESH, Menu.NONE, getText(R.string.menu_refresh)).setIcon(R.drawable.ic_menu_refresh);
    	menu.add(Menu.NONE, MENU_SETTINGS, Menu.NONE, getText(R.string.menu_settings)).setIcon(android.R.drawable.ic_menu_preferences);
    	menu.add(Menu.NONE, MENU_QUIT, Menu.NONE, getText(R.string.menu_quit)).setIcon(android.R.drawable.ic_menu_close_clear_cancel);
    	return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
		// Unknown ids return false so the framework can go on handling the selection.
		switch (menuItem.getItemId()) {
		case MENU_SETTINGS:
    		doSettings();
    		return true;
		case MENU_SEARCH:
    		doSearch();
    		return true;
		case MENU_REFRESH:
            doUpdate();
    		return true;
		case MENU_QUIT:
            doQuit();
    		return true;
		}
		return false;
	}

	private void doUpdate() {
		// The analytics event is sent before the check starts, even if one is already running and
		// this request is then ignored.
		trackEvent("MainContextMenu", "Select", "Refresh", 0);		
		doUpdate("http://agenda.example/iphone/update.php");
	}

    /**
     * Check for updates.
     */
    protected void doUpdate(String updateUrl) {
        // Only one check at a time: a refresh request while mRefreshing is true is dropped, not
        // queued.
        if (!mRefreshing) {
        	mRefreshing = true;
            // Each of the three outcomes clears the flag, so a new check can start only after one
            // of them has been reported.
            ActivityUtils.checkForUpdate(this, updateUrl, mAgendaDataHelper, mDrawableManager, mSettings, new UpdateCallback() {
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

    

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)  {
        // Build.VERSION.SDK holds the API level as a string, so it is parsed to compare against
        // version codes.
        int sdkVersion = Integer.valueOf(Build.VERSION.SDK).intValue();
        // Before ECLAIR the framework never calls onBackPressed, so the first non-repeated back
        // key press is routed to it here; the event still goes on to super.
        if ((sdkVersion < Build.VERSION_CODES.ECLAIR) && (keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
            onBackPressed();
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Back pressed quits the application.
     */
	@Override
	public void onBackPressed() {
		// Quitting replaces the default back behaviour of just finishing this screen.
		doQuit();
	}
	
}
