/*
 * Builds the intents that open the event, type, place and date screens. Each carries "showHeader"
 * and "showFooter" flags, and the list screens also carry a "filter" extra. The same two keys are
 * written and read through Intent and Bundle helpers. Their getters default to true when a key is
 * absent, so a missing flag reads as shown.
 */
package fr.daldetro.agenda2;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import fr.daldetro.agenda.model.EvenementFilter;
import fr.daldetro.agenda.model.LieuFilter;
import fr.daldetro.agenda.model.TypeFilter;

public class AgendaIntents {

	public static final String SHOW_HEADER_EXTRA = "showHeader";
	public static final String SHOW_FOOTER_EXTRA = "showFooter";


	/**
	 * General form with any target activity class; the event builders below call it with their own
	 * filters.
	 */
	public static Intent getEventsIntent(Context context, Class<?> cls, EvenementFilter filter,
			boolean showHeader, boolean showFooter)
	{
		Intent intent = new Intent(context, cls);
		setShowHeaderExtra(intent, showHeader);
		setShowFooterExtra(intent, showFooter);
		intent.putExtra("filter", filter);

		return intent;
	}

	/**
	 * Sets the target to EventListFragmentActivity.
	 */
	public static Intent getEventsIntent(Context context, EvenementFilter filter,
			boolean showHeader, boolean showFooter) {
		return getEventsIntent(context, EventListFragmentActivity.class, filter, showHeader,
				showFooter);
	}

	public static Intent getHeadEventsIntent(Context context, boolean showHeader,
			boolean showFooter) {

		// Filter for today's events with une set; the interval comes from AgendaUtils for "today",
		// and whenType records which interval was chosen.
		EvenementFilter filter = new EvenementFilter();
		filter.une = true;
		filter.whenType = "today";
		filter.when = AgendaUtils.getTimeInterval("today");

		return getEventsIntent(context, filter, showHeader, showFooter);
	}

	public static Intent getEventsHeadlineTabIntent(Context context, boolean showHeader,
			boolean showFooter) {
		// Same filter as getHeadEventsIntent, but it opens EventHeadineTabListFragmentActivity
		// instead.
		EvenementFilter filter = new EvenementFilter();
		filter.une = true;
		filter.whenType = "today";
		filter.when = AgendaUtils.getTimeInterval("today");

		return getEventsIntent(context, EventHeadineTabListFragmentActivity.class, filter,
				showHeader, showFooter);
	}

	public static Intent getWhatIntent(Context context, boolean showHeader, boolean showFooter) {
		Intent intent = new Intent(context, TypeListFragmentActivity.class);
		setShowHeaderExtra(intent, showHeader);
		setShowFooterExtra(intent, showFooter);
		// An empty TypeFilter is passed, so the target receives a filter object rather than no
		// extra.
		intent.putExtra("filter", new TypeFilter());
		return intent;
	}

	public static Intent getWhereIntent(Context context, boolean showHeader, boolean showFooter) {
		Intent intent = new Intent(context, PlaceListFragmentActivity.class);
		setShowHeaderExtra(intent, showHeader);
		setShowFooterExtra(intent, showFooter);
		intent.putExtra("filter", new LieuFilter());
		return intent;
	}

	/**
	 * No filter extra is added here; the dates screen gets only the two flags.
	 */
	public static Intent getWhenIntent(Context context, boolean showHeader, boolean showFooter) {
		Intent intent = new Intent(context, DatesFragmentActivity.class);
		setShowHeaderExtra(intent, showHeader);
		setShowFooterExtra(intent, showFooter);
		return intent;
	}

	public static void setShowHeaderExtra(Intent intent, boolean showHeader) {
		intent.putExtra(SHOW_HEADER_EXTRA, showHeader);
	}

	public static boolean getShowHeaderExtra(Intent intent) {
		// An absent extra reads as true; the Bundle getters below use the same default.
		return intent.getBooleanExtra(SHOW_HEADER_EXTRA, true);
	}

	public static void setShowFooterExtra(Intent intent, boolean showFooter) {
		intent.putExtra(SHOW_FOOTER_EXTRA, showFooter);
	}

	public static boolean getShowFooterExtra(Intent intent) {
		return intent.getBooleanExtra(SHOW_FOOTER_EXTRA, true);
	}
	
	public static void setShowHeaderExtra(Bundle bundle, boolean showHeader) {
		bundle.putBoolean(SHOW_HEADER_EXTRA, showHeader);
	}

	public static boolean getShowHeaderExtra(Bundle bundle) {
		return bundle.getBoolean(SHOW_HEADER_EXTRA, true);
	}

	public static void setShowFooterExtra(Bundle bundle, boolean showFooter) {
		bundle.putBoolean(SHOW_FOOTER_EXTRA, showFooter);
	}

	public static boolean getShowFooterExtra(Bundle bundle) {
		return bundle.getBoolean(SHOW_FOOTER_EXTRA, true);
	}
}
