/*
 * A fragment that puts the four home pages into a ViewPager2 and links them to a TabLayout whose
 * tabs read headline, what, where and when. In onViewCreated the adapter is created with this
 * fragment as its host, then set on the pager, and only after that is the TabLayoutMediator
 * attached. Swiping is turned off, so the user changes pages only by tapping the tabs.
 */
package fr.daldetro.agenda2;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

public class MainSliderFragment extends Fragment {

    MainSliderAdapter mainSliderAdapter;
    ViewPager2 viewPager;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.main_slider_fragment, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {

        // Building the adapter from this fragment ties the page fragments to this fragment's child
        // fragment manager and lifecycle.
        mainSliderAdapter = new MainSliderAdapter(this);


        viewPager = view.findViewById(R.id.pager);
        viewPager.setAdapter(mainSliderAdapter);
        // With touch input off, a swipe no longer moves the pager, and only tab taps change the
        // page.
        viewPager.setUserInputEnabled(false);
        TabLayout tabLayout = view.findViewById(R.id.tab_layout);

        // Tab positions match the page positions in MainSliderAdapter; a position with no case
        // leaves its tab without text.
        TabLayoutMediator tabLayoutMediator = new TabLayoutMediator(tabLayout, viewPager, (tab, position) -> {
            switch (position) {
                case 0:
                    tab.setText(getString(R.string.tab_headline));
                    break;

                case 1:
                    tab.setText(getString(R.string.tab_what));
                    break;

                case 2:
                    tab.setText(getString(R.string.tab_where));
                    break;

                case 3:
                    tab.setText(getString(R.string.tab_when));
                    break;
            }
        });
        // attach needs the pager to already have its adapter, which is why setAdapter runs first;
        // after attach the tabs follow page changes and tab taps move the pager.
        tabLayoutMediator.attach();

    }


}
