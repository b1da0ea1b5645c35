/*
 * Hosts a DatesFragment in the dates_fragment container, records a "dates" page view and passes
 * the intent's show-header flag into the fragment's arguments. A fragment restored after
 * recreation keeps its earlier arguments, because no new fragment is added. The Main menu item,
 * which the fragment adds with id Menu.FIRST, is handled here.
 */
package fr.daldetro.agenda2;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.fragment.app.FragmentManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DatesFragmentActivity extends AbstractDataActivity {

    private static final Logger LOG = LoggerFactory.getLogger("DatesFragmentActivity");

    protected DatesFragment mDatesFragment;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void initContentView() {
        super.initContentView();
        // The layout must be set first so the container exists for the fragment transaction.
        setContentView(R.layout.dates_activity_view);
        trackPageView("dates");
        Intent intent = getIntent();
        boolean showHeader = AgendaIntents.getShowHeaderExtra(intent);
        FragmentManager fragmentManager = getSupportFragmentManager();
        // After a recreate the fragment manager has restored the fragment: keep it, add no other.
        mDatesFragment = (DatesFragment) fragmentManager.findFragmentById(R.id.dates_fragment);
        if (mDatesFragment != null) {
            return;
        }
        mDatesFragment = new DatesFragment();
        Bundle args = new Bundle();
        AgendaIntents.setShowHeaderExtra(args, showHeader);
        mDatesFragment.setArguments(args);
        // The commit runs asynchronously, so the fragment's view appears after this method
        // returns.
        fragmentManager.beginTransaction().setReorderingAllowed(true)
            .add(R.id.dates_fragment, mDatesFragment)
            .commit();
    }

    /* Creates the menu items */
    protected static final int MENU_MAIN = Menu.FIRST;

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // The fragment adds Main to this menu; it is handled below.
        // Returning true makes the menu shown.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Returning false for other ids lets the framework pass them on.
        switch (item.getItemId()) {
        case MENU_MAIN:
            doMain();
            return true;
        }
        return false;
    }

}
