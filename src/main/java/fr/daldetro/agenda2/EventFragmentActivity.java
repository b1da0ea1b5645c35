/*
 * Hosts one EventFragment in the event activity layout and passes it the launching intent's "key"
 * string extra as its "key" argument. initContentView sets the layout, then either keeps the
 * fragment the manager restored or creates and adds a new one.
 */
package fr.daldetro.agenda2;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EventFragmentActivity extends AbstractActivity {

    protected EventFragment mEventFragment;

    @SuppressWarnings("unused")
    private static final Logger LOG = LoggerFactory.getLogger("EventFragmentActivity");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    protected void initContentView() {
        setContentView(R.layout.event_activity_view);

        final Intent intent = getIntent();
        // The key is null when the intent carries no such extra, and it is passed on unchanged.
        final String key = intent.getStringExtra("key");

        FragmentManager fm = getSupportFragmentManager();
        // After a recreate the fragment manager has restored the fragment: keep it, add no other.
        mEventFragment = (EventFragment) fm.findFragmentById(R.id.event_fragment);
        if (mEventFragment != null) {
            return;
        }
        mEventFragment = new EventFragment();

        Bundle args = new Bundle();
        args.putString("key", key);

        mEventFragment.setArguments(args);

        // The fragment goes into the R.id.event_fragment container, so the event_activity_view
        // layout must define that id.
        fm.beginTransaction()
                    .setReorderingAllowed(true)
                    .add(R.id.event_fragment, mEventFragment)
                    .commit();
    }
}
