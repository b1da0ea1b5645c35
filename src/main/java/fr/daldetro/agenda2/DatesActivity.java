/*
 * Lists fixed date choices and opens the events screen filtered by the one tapped. Each position
 * maps to a when-type string. The preset types get their interval from
 * AgendaUtils.getTimeInterval, while the range choice opens a DateRangeDialog and uses the
 * interval it returns. The filter, a title and the header flag go into the intent from
 * AgendaIntents.getEventsIntent, and each choice is logged as an analytics event. onCreateDialog
 * forwards to the DateRangeDialog so its date pickers can open.
 */
package fr.daldetro.agenda2;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import fr.daldetro.agenda.model.EvenementFilter;
import fr.daldetro.agenda.model.TimeInterval;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DatesActivity extends AbstractListActivity {

	private static final Logger LOG = LoggerFactory.getLogger(DatesActivity.class
			.getSimpleName());

	/**
	 * These are list positions and must match the order of menuItems in onCreate, since
	 * onListItemClick switches on the row position.
	 */
	protected static final int WHEN_TODAY_IDX = 0;
	protected static final int WHEN_TOMORROW_IDX = 1;
	protected static final int WHEN_WEEKEND_IDX = 2;
	protected static final int WHEN_7DAYS_IDX = 3;
	protected static final int WHEN_RANGE = 4;
	protected static final int WHEN_ALL_IDX = 5;

	protected static final int START_DATE_DIALOG_ID = 0;
	protected static final int END_DATE_DIALOG_ID = 1;
	protected static final int DATE_RANGE_PICKER_REQUEST_CODE = 1337;

	protected DateRangeDialog mDateRangeDialog;

	private boolean mShowHeader = true;

	private static final int MENU_MAIN = Menu.FIRST;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		initSettings();
		initAnalytics();
		trackPageView("dates");

		MenuListItem[] menuItems = new MenuListItem[] {
				new MenuListItem(getText(R.string.when_today), null, true),
				new MenuListItem(getText(R.string.when_tomorrow), null, true),
				new MenuListItem(getText(R.string.when_weekend), null, true),
				new MenuListItem(getText(R.string.when_next7days), null, true),
				new MenuListItem(getText(R.string.when_range), null, true),
				new MenuListItem(getText(R.string.when_all), null, true) };

		// Header and footer visibility come from the launching intent's extras.
		initContentView(AgendaIntents.getShowHeaderExtra(getIntent()),
				AgendaIntents.getShowFooterExtra(getIntent()));
		setListAdapter(new MenuListAdapter(this, menuItems, R.layout.date_list_item));

		// Created here so that onCreateDialog can forward picker ids to it.
		mDateRangeDialog = new DateRangeDialog(this);
	}

	protected void initContentView(boolean showHeader, boolean showFooter) {
		setContentView(R.layout.date_list_view);

		showHeader(showHeader);
		showFooter(showFooter);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		finishAnalytics();
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		String title;
		switch (position) {
		case WHEN_TODAY_IDX:
			title = getString(R.string.when_today);
			startWhenEventsActivity("today", title, mShowHeader);
			break;
		case WHEN_TOMORROW_IDX:
			title = getString(R.string.when_tomorrow);
			startWhenEventsActivity("tomorrow", title, mShowHeader);
			break;
		case WHEN_WEEKEND_IDX:
			title = getString(R.string.when_weekend);
			startWhenEventsActivity("weekend", title, mShowHeader);
			break;
		case WHEN_7DAYS_IDX:
			title = getString(R.string.when_next7days);
			startWhenEventsActivity("next7days", title, mShowHeader);
			break;
		// Opens the dialog on today's date for both ends, since no range is passed.
		case WHEN_RANGE:
			mDateRangeDialog.show(null, new DateRangeDialogCallback() {

				@Override
				public void onCancel() {
					// Do nthg
				}

				@Override
				public void onValidate(TimeInterval interval) {
					// Titles are formatted in AgendaUtils.TZ, the zone the interval was built in,
					// so the days shown match the days picked.
					String dfStr = getResources().getString(R.string.date_format_short);
					DateFormat df = new SimpleDateFormat(dfStr);
					df.setTimeZone(AgendaUtils.TZ);

					String startStr = df.format(new Date(interval.start));
					// The interval end is exclusive, so the title shows the day of the millisecond
					// before it (a 23-hour day too). For example, an end at day 4 shows as day 3.
					String endStr = df.format(new Date(interval.end - 1));
					String title = startStr + " - " + endStr;
					startWhenEventsActivity("range", interval, title,
							mShowHeader);
				}

			});
			break;
		// Passes a null title, so the intent carries no title extra; the interval still comes from
		// AgendaUtils.
		case WHEN_ALL_IDX:
			startWhenEventsActivity("all", null, mShowHeader);
			break;
		}
	}

	private void startWhenEventsActivity(String whenType, String title, boolean showHeader) {
		startWhenEventsActivity(whenType, AgendaUtils.getTimeInterval(whenType), title, showHeader);
	}

	/**
	 * In the filter, whenType names the choice and when holds its interval; the same whenType
	 * string is used as the analytics label.
	 */
	private void startWhenEventsActivity(String whenType, TimeInterval when, String title,
			boolean showHeader) {
		EvenementFilter filter = new EvenementFilter();
		filter.whenType = whenType;
		filter.when = when;
		startEventsActivity(filter, title, showHeader);
		trackEvent("Dates", "Click", whenType, 0);
	}

	private void startEventsActivity(EvenementFilter filter, String title, boolean showHeader) {
		Intent intent = AgendaIntents.getEventsIntent(this, filter, showHeader, true);
		if (title != null) {
			intent.putExtra("title", title);
		}

		startActivity(intent);
	}

	/**
	 * Offers one item, which returns to the main screen; onOptionsItemSelected reports any other
	 * id as unhandled.
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, MENU_MAIN, 0, getText(R.string.menu_main)).setIcon(R.drawable.ic_menu_home);

		return true;
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
		case MENU_MAIN:
			startMainActivity();
			handled = true;
			break;
		}

		return handled;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Date picker ids 0 and 1 go to the range dialog; for any other id it returns null.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		return mDateRangeDialog.onCreateDialog(id);
	}

}
