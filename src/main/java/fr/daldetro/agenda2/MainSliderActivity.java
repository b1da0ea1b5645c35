/*
 * The home screen: it uses the main_slider_view layout, removes the toolbar's navigation icon, and
 * on creation records a launch for the rating prompt and a "home" page view.
 */
package fr.daldetro.agenda2;

import android.os.Bundle;

import androidx.appcompat.widget.Toolbar;

import com.sbstrm.appirater.Appirater;

public class MainSliderActivity extends AbstractActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Monitor launch times and interval from installation
        Appirater.appLaunched(this);

        trackPageView("home");
    }

    @Override
    protected void initContentView() {
        super.initContentView();

        setContentView(R.layout.main_slider_view);
    }

    @Override
    protected Toolbar initToolbar() {
        Toolbar toolbar = super.initToolbar();
        // The base toolbar can be null, so the icon is cleared only when one exists; the null is
        // still returned to the caller.
        if (toolbar != null) {
            toolbar.setNavigationIcon(null);
        }
        return toolbar;
    }
}
