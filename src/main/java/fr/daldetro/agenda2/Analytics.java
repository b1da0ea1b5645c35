/*
 * Sends usage hits through the single tracker held by AgendaApplication. startTracker and
 * trackPageView set its screen name and finishTracker clears it. trackEvent and trackPageView
 * ignore their tracker argument and discard any exception thrown while building or sending a hit.
 */
package fr.daldetro.agenda2;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public final class Analytics {

    /**
     * Returns the shared application tracker rather than a new one. The screen name is the
     * context's class string, such as "class fr.daldetro.agenda2.X".
     */
    public static Tracker startTracker(Context context, SharedPreferences prefs) {
        // prefs is not read; the name is the context's class string.
        String trackerName = context.getClass().toString();
        Tracker gaTracker = AgendaApplication.getGaTracker();
        gaTracker.setScreenName(trackerName);
        return gaTracker;
    }

    public static void finishTracker(Context context, Tracker tracker) {
        if (tracker != null) {
            tracker.setScreenName(null);
        }
    }

    public static void trackEvent(Tracker tracker, String category, String label, String action, Long value) {
        Tracker gaTracker = AgendaApplication.getGaTracker();
        // Skips the hit when the application tracker is absent.
        if (gaTracker != null) {
            try {
                gaTracker.send(new HitBuilders.EventBuilder()
                        .setCategory(category)
                        .setAction(action)
                        .setLabel(label)
                        .setValue(value)
                        .build());        
            } catch (Exception e) {
            }
        }
    }

    public static void trackPageView(Tracker tracker, String pageName) {
        Tracker gaTracker = AgendaApplication.getGaTracker();
        if (gaTracker != null) {
            try {
                // The name keeps its leading slash after the hit, until finishTracker or another
                // call replaces it.
                gaTracker.setScreenName("/" + pageName);
                gaTracker.send(new HitBuilders.ScreenViewBuilder().build());
            } catch (Exception e) {
            }
        }
    }
}
