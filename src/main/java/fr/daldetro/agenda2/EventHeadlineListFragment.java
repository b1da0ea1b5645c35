/*
 * An event list fragment that builds a default filter when it is created with no arguments:
 * today's une events, with the header and footer hidden. It also adds its own options menu for
 * search, selection, update, settings and quit. onCreateView turns the menu on and onViewCreated
 * asks the activity to rebuild it, so the items appear once the view exists.
 */
package fr.daldetro.agenda2;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import fr.daldetro.agenda.model.EvenementFilter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EventHeadlineListFragment extends EventListFragment {

    /**
     * Fixed ids 2 to 6; they equal the ids the headline tab activity derives from Menu.FIRST (1),
     * so both handlers see the same id for the same item.
     */
    private static final int MENU_SEARCH = 2;
    private static final int MENU_SELECTION = 3;
    private static final int MENU_SETTINGS = 4;
    private static final int MENU_UPDATE = 5;
    private static final int MENU_QUIT = 6;

    @SuppressWarnings("unused")
    private static final Logger LOG = LoggerFactory.getLogger("EventHeadlineListFragment");

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Bundle extras = getArguments();
        // Only an absent or empty bundle triggers the default; supplied arguments are kept as
        // given, even if they hold no filter.
        if (extras == null || extras.isEmpty()) {
            final EvenementFilter filter = new EvenementFilter();
            filter.une = true;
            // whenType keeps the "today" label and when holds the interval AgendaUtils computes
            // for it.
            filter.whenType = "today";
            filter.when = AgendaUtils.getTimeInterval("today");

            final Bundle args = new Bundle();
            args.putSerializable("filter", filter);
            AgendaIntents.setShowHeaderExtra(args, false);
            AgendaIntents.setShowFooterExtra(args, false);

            setArguments(args);
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View view = super.onCreateView(inflater, container, savedInstanceState);
        // Without this, the fragment's onCreateOptionsMenu and onOptionsItemSelected are never
        // called.
        setHasOptionsMenu(true);
        return view;
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Rebuilds the activity's menu right away so the fragment's newly enabled items show.
        getActivity().invalidateOptionsMenu();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.add(0, MENU_SEARCH, 0, getText(R.string.menu_search)).setIcon(
                android.R.drawable.ic_menu_search);
        menu.add(0, MENU_SELECTION, 0, getText(R.string.my_selection)).setIcon(
                android.R.drawable.ic_menu_slideshow);
        menu.add(0, MENU_UPDATE, 0, getText(R.string.menu_update)).setIcon(R.drawable.ic_menu_refresh);
        menu.add(0, MENU_SETTINGS, 0, getText(R.string.menu_settings)).setIcon(
                android.R.drawable.ic_menu_preferences);
        menu.add(0, MENU_QUIT, 0, getText(R.string.menu_quit)).setIcon(
                android.R.drawable.ic_menu_close_clear_cancel);

        // The items are added before super runs, so any items super adds come after them.
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Ids not listed here return false, so the item is passed on unhandled.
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
}
