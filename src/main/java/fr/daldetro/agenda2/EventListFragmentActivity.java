/*
 * Shows an EventListFragment set up from the launching intent, copying the title, filter and
 * header and footer flags into the fragment's arguments. initContentView sets the layout named by
 * getEventListViewId, so subclasses can change the layout but keep the container. It also sets the
 * window title and records a page view. The options menu offers the main screen and a refresh that
 * reruns the fragment's query.
 */
package fr.daldetro.agenda2;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import fr.daldetro.agenda.model.EvenementFilter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EventListFragmentActivity extends AbstractDataActivity {

    /**
     * Menu.FIRST is 1, so main is 1 and refresh is 2; subclasses derive further ids from
     * MENU_MAIN.
     */
    protected static final int MENU_MAIN = Menu.FIRST;
    protected static final int MENU_REFRESH = MENU_MAIN + 1;

    private static final Logger LOG = LoggerFactory.getLogger("EventListFragmentActivity");

    /**
     * Set in initContentView, either to the restored fragment or to a new one; doRefresh checks it
     * for null.
     */
    protected EventListFragment mEventsFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void initContentView() {
        super.initContentView();

        setContentView(getEventListViewId());

        String defaultTitle = getString(R.string.menu_all_events);
        final Intent intent = getIntent();
        final String title = intent.getStringExtra("title");
        String headerTitle = title != null ? title : defaultTitle;

        // Example: with no "title" extra, the window title is the app name, then " - ", then the
        // all-events label.
        final String leadingTitle = getText(R.string.app_name) + " - ";
        setTitle(leadingTitle + headerTitle);

        // Recorded before the restored-fragment check, so it runs on every layout setup, recreates
        // included.
        trackPageView("events");
        // After a recreate the fragment manager has restored the fragment: keep it, add no other.
        mEventsFragment = (EventListFragment) getSupportFragmentManager().findFragmentById(R.id.event_list_fragment);
        if (mEventsFragment != null) {
            return;
        }
        // The filter is null when the intent has none and is passed through as it is. The raw
        // title, not the defaulted one, goes into the arguments, so the fragment gets null when no
        // title was given.
        final EvenementFilter filter = (EvenementFilter)intent.getSerializableExtra("filter");
        final boolean showHeaderExtra = AgendaIntents.getShowHeaderExtra(intent);
        final boolean showFooterExtra = AgendaIntents.getShowFooterExtra(intent);

        mEventsFragment = new EventListFragment();

        Bundle args = new Bundle();
        args.putString("title", title);
        args.putSerializable("filter", filter);
        AgendaIntents.setShowHeaderExtra(args, showHeaderExtra);
        AgendaIntents.setShowFooterExtra(args, showFooterExtra);
        mEventsFragment.setArguments(args);

        getSupportFragmentManager()
                .beginTransaction()
                .setReorderingAllowed(true)
                .add(R.id.event_list_fragment, mEventsFragment)
                .commit();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(0, MENU_MAIN, 0, getText(R.string.menu_main)).setIcon(R.drawable.ic_menu_home);
        menu.add(0, MENU_REFRESH, 0, getText(R.string.menu_refresh)).setIcon(R.drawable.ic_menu_refresh);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Ids not listed here return false, so the item is passed on unhandled.
        switch (item.getItemId()) {
            case MENU_MAIN:
                doMain();
                return true;
            case MENU_REFRESH:
                doRefresh();
                return true;
        }
        return false;
    }

    @Override
    protected void doMain() {
        startMainActivity();
        // Tracked after the main activity is started; 0L is the event value.
        trackEvent("Events", "Select", "Main", 0L);
    }

    protected void doRefresh() {
        // Tracked even when no fragment exists, and in that case nothing is queried.
        trackEvent("Events", "Select", "Refresh", 0L);

        if (mEventsFragment != null) {
            mEventsFragment.runEventListQueryTask();
        }
    }

    /**
     * Overridden by subclasses to use another layout, and any layout returned must contain
     * R.id.event_list_fragment.
     */
    protected int getEventListViewId() {
        return R.layout.event_list_activity_view;
    }
}
