/*
 * Supplies the four pages of the home slider to a ViewPager2: headline events, event types, places
 * and dates. The type and place pages get an empty filter under the "filter" key with their header
 * turned off, and the place page also has its footer turned off. The page count of 4 must match
 * both the cases in createFragment and the tab labels set in MainSliderFragment.
 */
package fr.daldetro.agenda2;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import fr.daldetro.agenda.model.LieuFilter;
import fr.daldetro.agenda.model.TypeFilter;

public class MainSliderAdapter extends FragmentStateAdapter {
    public MainSliderAdapter(Fragment fragment) {
        super(fragment);
    }

    @Override
    public Fragment createFragment(int position) {
        Fragment fragment = null;
        // Positions outside 0 to 3 fall through and return null; getItemCount keeps the pager
        // within that range.
        switch (position) {
            case 0: {
                fragment = new EventHeadlineListFragment();
                break;
            }
            case 1: {
                fragment = new TypeListFragment();

                // An empty TypeFilter sets no limits, so this page lists every type; only the
                // header is turned off here and the footer is left at its default.
                TypeFilter filter = new TypeFilter();
                Bundle extras = new Bundle();
                extras.putSerializable("filter", filter);
                AgendaIntents.setShowHeaderExtra(extras, false);
                fragment.setArguments(extras);
                break;
            }
            case 2: {
                fragment = new PlaceListFragment();

                // The place list gets an empty filter, which its sort needs, and no header or footer.
                Bundle extras = new Bundle();
                extras.putSerializable("filter", new LieuFilter());
                AgendaIntents.setShowHeaderExtra(extras, false);
                AgendaIntents.setShowFooterExtra(extras, false);
                fragment.setArguments(extras);
                break;
            }
            case 3: {
                fragment = new DatesFragment();
                break;
            }
        }
        return fragment;
    }

    @Override
    public int getItemCount() {
        // Changing this count needs a matching case here and a matching tab label in
        // MainSliderFragment.
        return 4;
    }
}
