/*
 * Hosts the app's home screen as four tabs (headline, what, where, when), each running its own
 * embedded activity started from an AgendaIntents intent. A LocalActivityManager owns those child
 * activities; this activity forwards its create, resume, pause and destroy events to it so the
 * children follow the host's lifecycle. The options menu is not built here: on every prepare it is
 * rebuilt by the child activity of the selected tab, and item clicks are passed to that same
 * child. Settings must be loaded before analytics start, because the tracker is created from them.
 */
package fr.daldetro.agenda2;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.google.android.gms.analytics.Tracker;
import com.sbstrm.appirater.Appirater;

import java.util.Date;

public class TabWidgetCustom extends AppCompatActivity {
    /**
     * Default shared preferences, filled by initSettings; must be set before initAnalytics, which
     * hands them to the tracker.
     */
    protected SharedPreferences mSettings;

    protected Tracker mTracker;

    protected TabHost mTabHost;

    /**
     * Owns the activities shown inside the tabs, keyed by tab tag; the menu methods look children
     * up here by mCurrentTabId.
     */
    protected LocalActivityManager mLocalActivityManager;

    /**
     * Tag of the selected tab, kept in step by the tab change listener and used to find the child
     * activity whose menu is shown.
     */
    protected String mCurrentTabId;

    /**
     * Initializes the settings from the preference manager.
     */
    protected void initSettings() {
        mSettings = PreferenceManager.getDefaultSharedPreferences(this);
    }

    protected void initAnalytics() {
        mTracker = Analytics.startTracker(this, mSettings);
    }

    protected void finishAnalytics() {
        Analytics.finishTracker(this, mTracker);
    }

    protected void trackPageView(String page) {
        Analytics.trackPageView(mTracker, page);
    }

    protected void trackEvent(String category, String label, String action, long val) {
        Analytics.trackEvent(mTracker, category, label, action, val);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        Appirater.appLaunched(this);

        // Order matters: initAnalytics reads mSettings, so settings come first.
        initSettings();

        initAnalytics();

        trackPageView("home");

        setContentView(R.layout.tab_custom);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        mTabHost = (TabHost) findViewById(android.R.id.tabhost);

        // The false argument means the manager is not in single mode, so each tab's activity is
        // kept alive while other tabs are shown. dispatchCreate restores saved child state, and
        // TabHost.setup needs this manager before any tab with an intent content is added.
        mLocalActivityManager = new LocalActivityManager(this, false);
        mLocalActivityManager.dispatchCreate(savedInstanceState);
        mTabHost.setup(mLocalActivityManager);

        // Matches the tag of the first tab added below, which TabHost selects by default, so the
        // menu lookup works before any tab change.
        mCurrentTabId = getString(R.string.tab_headline);
        mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String s) {
                Log.d("TabWidgetCustom", "onTabChanged: " + s);
                mCurrentTabId = s;
                // Forces onPrepareOptionsMenu to run again so the menu is rebuilt from the newly
                // selected tab's activity.
                supportInvalidateOptionsMenu();
            }
        });
        TabWidget tw = mTabHost.getTabWidget();
        tw.setDividerDrawable(R.drawable.tab_divider);

        // Tabs appear in the order they are added; each tag is the localized label, and that same
        // string becomes the child activity's id in the manager.
        Intent i = AgendaIntents.getEventsHeadlineTabIntent(this, false, false);
        setupTab(new TextView(this), getString(R.string.tab_headline), i);

        i = AgendaIntents.getWhatIntent(this, false, false);
        setupTab(new TextView(this), getString(R.string.tab_what), i);

        i = AgendaIntents.getWhereIntent(this, false, false);
        setupTab(new TextView(this), getString(R.string.tab_where), i);

        i = AgendaIntents.getWhenIntent(this, false, false);
        setupTab(new TextView(this), getString(R.string.tab_when), i);

        setupLastUpdateHeader();

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Child activities get resume and pause only through these forwards; without them they
        // would never see lifecycle changes.
        mLocalActivityManager.dispatchResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mLocalActivityManager.dispatchPause(isFinishing());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // isFinishing tells the manager whether the children are being finished for good or only
        // destroyed for recreation.
        mLocalActivityManager.dispatchDestroy(isFinishing());
        finishAnalytics();
    }

    /**
     * Setup a new tab.
     *
     * @param view    The view returned by the tab's content factory.
     * @param tag     The tag of the tab, also shown as its label.
     * @param intent The Intent to launch for the content of the tab.
     *
     * @see TabHost.TabSpec
     */
    private void setupTab(final View view, final String tag, Intent intent) {
        // A custom indicator view replaces the default tab label so the tab uses the tabs_bg
        // layout.
        View tabview = createTabView(mTabHost.getContext(), tag);

        // The tag passed to newTabSpec is the key later given to LocalActivityManager.getActivity.
        TabHost.TabSpec tabSpec = mTabHost.newTabSpec(tag)
                .setIndicator(tabview)
                .setContent(new TabHost.TabContentFactory() {
                    @Override
                    public View createTabContent(String tag) {
                        return view;
                    }
                })
                .setContent(intent);

        mTabHost.addTab(tabSpec);
    }

    private static View createTabView(final Context context, final String text) {
        // Inflated with a null parent, since TabHost attaches the indicator itself when the tab is
        // added.
        View view =
                LayoutInflater.from(context).inflate(R.layout.tabs_bg, null);
        TextView tv = (TextView) view.findViewById(R.id.tabsText);
        tv.setText(text);
        return view;
    }

    private void setupLastUpdateHeader() {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        String lastupdatedPrefName = getString(R.string.pref_lastupdated);
        // A stored value of 0 (the default when the preference is missing) means no update has
        // been recorded yet.
        long lastUpdated = settings.getLong(lastupdatedPrefName, 0);

        TextView lastUpdatedView = (TextView) findViewById(R.id.lastupdate);
        if (lastUpdated == 0) {
            // Hidden rather than showing a 1970 date built from the zero timestamp.
            lastUpdatedView.setVisibility(View.GONE);
        } else {
            Date lastUpdatedDate = new Date(lastUpdated);
            // The Date is given straight to the resource's format string, which decides how the
            // timestamp is printed.
            String text = String.format(getResources().getString(R.string.lastupdated_info), lastUpdatedDate);
            lastUpdatedView.setText(text);
        }
    }

    public void btnSearchClick(View view) {
        ActivityUtils.search(this);
        trackEvent("TopControlBar", "Click", "Search", 0);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // The menu is rebuilt on every prepare; without clearing it, each tab change would append
        // the child's items again.
        menu.clear();
        boolean result = false;
        // Returns null if no child was started under this tag; the menu then stays empty and false
        // is returned, so it is not shown.
        Activity a = mLocalActivityManager.getActivity(mCurrentTabId);
        Log.d("TabWidgetCustom", "onPrepareOptionsMenu: " + a);
        if (a != null) {
            result = a.onCreateOptionsMenu(menu);
        }

        return result;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Forwards the click to the selected tab's child; the child's return value is not used.
        Activity a = mLocalActivityManager.getActivity(mCurrentTabId);
        Log.d("zob", "onOptionsItemSelected: " + a);
        if (a != null) {
            a.onOptionsItemSelected(item);
        }

        return false;
    }

}
