/*
 * Shows six date shortcuts in a list and opens the events screen filtered to the picked period. A
 * click position maps to a type name, and AgendaUtils turns that name into an interval. The
 * interval goes into an EvenementFilter passed by intent, and the click is then logged as a
 * tracking event. The custom range instead shows a DateRangeDialogFragment and waits for its
 * result on the parent fragment manager, where initDateRangeDialog has registered a listener that
 * builds the title and launches with the chosen interval.
 */
package fr.daldetro.agenda2;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentResultListener;
import androidx.recyclerview.widget.RecyclerView;

import fr.daldetro.agenda.model.EvenementFilter;
import fr.daldetro.agenda.model.TimeInterval;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DatesFragment extends AbstractDataRecyclerViewFragment {

    private static final Logger LOG = LoggerFactory.getLogger("DatesFragment");

    /**
     * Positions in the list built in onViewCreated; onListItemClick switches on them.
     */
    protected static final int WHEN_TODAY_IDX = 0;

    protected static final int WHEN_TOMORROW_IDX = 1;

    protected static final int WHEN_WEEKEND_IDX = 2;

    protected static final int WHEN_7DAYS_IDX = 3;

    protected static final int WHEN_RANGE = 4;

    /**
     * The last entry; for "all" AgendaUtils gives no interval.
     */
    protected static final int WHEN_ALL_IDX = 5;

    protected DateRangeDialogFragment mDateRangeDialog;

    private final boolean mShowHeader = true;

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        setHasOptionsMenu (true);

        // Without arguments both the header and the footer stay hidden.
        Bundle args = getArguments();
        final boolean showHeader;
        final boolean showFooter;
        if (args == null) {
            showHeader = false;
            showFooter = false;
        } else {
            showHeader = AgendaIntents.getShowHeaderExtra(args);
            showFooter = AgendaIntents.getShowFooterExtra(args);
        }
        View v = initFragmentView(inflater, container, showHeader, showFooter);
        // Registering here, before any click, ensures the listener exists when the dialog posts.
        // Each new view makes a new dialog instance and re-registers, which replaces the listener
        // for this key.
        initDateRangeDialog();
        return v;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        getActivity().invalidateOptionsMenu();

        RecyclerView rv = getRecyclerView();
        if (rv != null) {
            registerForContextMenu(rv);

            // Each entry's position is the index its constant names, so adding or reordering
            // entries means changing the constants too.
            MenuListItem datesMenuItems[] = {
                new MenuListItem(getText(R.string.when_today), null, true),
                new MenuListItem(getText(R.string.when_tomorrow), null, true),
                new MenuListItem(getText(R.string.when_weekend), null, true),
                new MenuListItem(getText(R.string.when_next7days), null, true),
                new MenuListItem(getText(R.string.when_range), null, true),
                new MenuListItem(getText(R.string.when_all), null, true),
            };
            MenuListAdapter datesAdapter = new MenuListAdapter(getContext(), this,
                datesMenuItems, R.layout.date_list_item);
            rv.setAdapter(datesAdapter);
        } else {
            LOG.warn("RecyclerView shouldn't be null");
        }
    }

    protected View initFragmentView(LayoutInflater inflater, ViewGroup container, boolean showHeader, boolean showFooter) {
        View v = inflater.inflate(R.layout.date_list_fragment_view, container, false);
        showHeader(v, showHeader);
        showFooter(v, showFooter);
        return v;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onListItemClick(int position) {
        switch(position) {
        case WHEN_TODAY_IDX:
            startWhenEventsActivity("today", getString(R.string.when_today), true);
            break;
        case WHEN_TOMORROW_IDX:
            startWhenEventsActivity("tomorrow", getString(R.string.when_tomorrow), true);
            break;
        case WHEN_WEEKEND_IDX:
            startWhenEventsActivity("weekend", getString(R.string.when_weekend), true);
            break;
        case WHEN_7DAYS_IDX:
            startWhenEventsActivity("next7days", getString(R.string.when_next7days), true);
            break;
        case WHEN_RANGE:
            FragmentManager fm = getParentFragmentManager();
            Bundle args = new Bundle();
            // A null range makes the dialog start both dates at today.
            args.putSerializable(DateRangeDialogFragment.DATE_RANGE, null);
            mDateRangeDialog.setArguments(args);
            // The dialog is shown on the parent fragment manager, the same one the result listener
            // is on, so the posted result reaches it.
            mDateRangeDialog.show(fm, "Dialog");
            break;
        case WHEN_ALL_IDX:
            // Both the interval and the title are null here, so no title extra is set.
            startWhenEventsActivity("all", null, true);
            break;
        default:
            break;
        }
    }

    private void startWhenEventsActivity(String whenType, String title, boolean dateShortcut) {
        TimeInterval ti = AgendaUtils.getTimeInterval(whenType);
        startWhenEventsActivity(whenType, ti, title, dateShortcut);
    }

    /**
     * The tracking event is sent after the activity is started, labelled with the type and with
     * value 0.
     */
    private void startWhenEventsActivity(String whenType, TimeInterval ti, String title, boolean dateShortcut) {
        EvenementFilter filter = new EvenementFilter();
        filter.whenType = whenType;
        filter.when = ti;
        startEventsActivity(filter, title, dateShortcut);
        trackEvent("Dates", "Click", whenType, 0L);
    }

    private void startEventsActivity(EvenementFilter filter, String title, boolean dateShortcut) {
        Intent intent = AgendaIntents.getEventsIntent(getContext(), filter, dateShortcut, true);
        // A null title is left out of the intent.
        if (title != null)
            intent.putExtra("title", title);
        startActivity(intent);
    }

    protected void initDateRangeDialog() {
        mDateRangeDialog = new DateRangeDialogFragment();
        // Tying the listener to this fragment's lifecycle delivers results only while the fragment
        // is at least started and drops the listener when the fragment is destroyed.
        getParentFragmentManager().setFragmentResultListener(DateRangeDialogFragment.DATE_RANGE_DIALOG, this, new FragmentResultListener() {
            @Override
            public void onFragmentResult(@NonNull String requestKey, @NonNull Bundle bundle) {
                final TimeInterval ti = (TimeInterval) bundle.getSerializable(DateRangeDialogFragment.DATE_RANGE);
                // A cancelled dialog posts no interval, so nothing is started.
                if (ti != null) {
                    Resources res = getResources();
                    String dateFormatStr = res.getString(R.string.date_format_short);
                    DateFormat dfs = new SimpleDateFormat(dateFormatStr);
                    dfs.setTimeZone(AgendaUtils.TZ);
                    // The end excludes its own day, so the title shows the day of the millisecond
                    // before it (a 23-hour day too). For example 3 May to 6 May is titled 3 May - 5 May.
                    String title = dfs.format(new Date(ti.start)) + " - " + dfs.format(new Date(ti.end - 1));
                    startWhenEventsActivity("range", ti, title, true);
                }
            }
        });
    }

    /* Creates the menu items */
    private static final int MENU_MAIN = Menu.FIRST;

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        // Menu.FIRST is also the id the hosting activity handles as Main.
        menu.add(Menu.NONE, MENU_MAIN, Menu.NONE, getText(R.string.menu_main))
            .setIcon(R.drawable.ic_menu_home);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Other ids return false so the activity or other fragments can handle them.
        switch (item.getItemId()) {
        case MENU_MAIN:
            doMain();
            return true;
        }
        return false;
    }

    @Override
    protected int getRecyclerViewId() {
        // Names date_list as this fragment's list view.
        return R.id.date_list;
    }
}
