/*
 * Shows an alert with two date buttons for picking a day range, and hands the result to a
 * DateRangeDialogCallback as a TimeInterval. show seeds mData from the given range and wires the
 * buttons to the host's date pickers, which onCreateDialog builds from mData. The picker listeners
 * write the chosen day back into mData and redraw both button labels. getTimeInterval then turns
 * mData into an interval whose end is the day after the last picked day.
 */
package fr.daldetro.agenda2;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;

import fr.daldetro.agenda.model.TimeInterval;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Picked dates live in mData. The host activity must forward onCreateDialog to this object,
 * because the date buttons call showDialog with START_DATE_DIALOG_ID and END_DATE_DIALOG_ID, after
 * removeDialog so that each picker is made again and opens on mData's dates. Those ids must not
 * clash with the host's own dialogs.
 */
public class DateRangeDialog {

	protected static final int START_DATE_DIALOG_ID = 0;
	protected static final int END_DATE_DIALOG_ID = 1;

	/**
	 * Holds the picked days as year, zero-based month and day, plus the two buttons that display
	 * them.
	 */
	protected DateRangeDialogData mData;

	protected Activity mActivity;

	public DateRangeDialog(Activity activity) {
		mData = new DateRangeDialogData();
		mActivity = activity;
	}

	private DatePickerDialog.OnDateSetListener mStartDateSetListener = new DatePickerDialog.OnDateSetListener() {
		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
			mData.startYear = year;
			mData.startMonth = monthOfYear;
			mData.startDay = dayOfMonth;
			updateDateRangeDialogDisplay();
		}
	};

	private DatePickerDialog.OnDateSetListener mEndDateSetListener = new DatePickerDialog.OnDateSetListener() {
		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
			mData.endYear = year;
			mData.endMonth = monthOfYear;
			mData.endDay = dayOfMonth;
			updateDateRangeDialogDisplay();
		}
	};

	/**
	 * Both buttons must already be set in mData, so show assigns them before its first call here.
	 * Each day is rebuilt as a calendar in AgendaUtils.TZ and formatted in that zone with the
	 * short date pattern.
	 */
	private void updateDateRangeDialogDisplay() {
		String dfStr = mActivity.getString(R.string.date_format_short);
		DateFormat df = new SimpleDateFormat(dfStr);
		df.setTimeZone(AgendaUtils.TZ);

		Calendar startCal = AgendaUtils.getCalendar(mData.startYear, mData.startMonth,
				mData.startDay);
		mData.startDateButton.setText(df.format(startCal.getTime()));

		Calendar endCal = AgendaUtils.getCalendar(mData.endYear, mData.endMonth, mData.endDay);
		mData.endDateButton.setText(df.format(endCal.getTime()));
	}

	protected void show(TimeInterval dateRange, final DateRangeDialogCallback dateRangePickerCallback) {
		AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
		CharSequence filterDialogTitle = mActivity.getString(R.string.date_dialog_title);
		builder.setTitle(filterDialogTitle);
		builder.setPositiveButton(mActivity.getString(R.string.button_ok),
				new DialogInterface.OnClickListener() {
					// The interval is read before the dialog is dismissed, and any exception from
					// dismissing is swallowed so the callback still runs.
					public void onClick(DialogInterface dialog, int whichButton) {
						TimeInterval interval = getTimeInterval();
						try {
							dialog.dismiss();
						} catch (Exception ignored) {
						}
						dateRangePickerCallback.onValidate(interval);
					}
				});
		builder.setNegativeButton(mActivity.getString(R.string.button_cancel),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						try {
							dialog.dismiss();
						} catch (Exception ignored) {
						}
						dateRangePickerCallback.onCancel();
					}
				});
		View dateRangeDialogView = LayoutInflater.from(mActivity).inflate(R.layout.date_range_view,
				null);
		builder.setView(dateRangeDialogView);

		mData.startDateButton = (Button) dateRangeDialogView.findViewById(R.id.startDateDisplay);
		mData.startDateButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mActivity.removeDialog(START_DATE_DIALOG_ID);
				mActivity.showDialog(START_DATE_DIALOG_ID);
			}
		});

		// With no range given, both days start at the current date in AgendaUtils.TZ.
		Calendar start = Calendar.getInstance(AgendaUtils.TZ);
		if (dateRange != null) {
			start.setTimeInMillis(dateRange.start);
		}
		mData.startYear = start.get(Calendar.YEAR);
		mData.startMonth = start.get(Calendar.MONTH);
		mData.startDay = start.get(Calendar.DAY_OF_MONTH);

		mData.endDateButton = (Button) dateRangeDialogView.findViewById(R.id.endDateDisplay);
		mData.endDateButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mActivity.removeDialog(END_DATE_DIALOG_ID);
				mActivity.showDialog(END_DATE_DIALOG_ID);
			}
		});

		Calendar end = Calendar.getInstance(AgendaUtils.TZ);
		if (dateRange != null) {
			// The interval end is exclusive, show the last included day
			end.setTimeInMillis(dateRange.end);
			// For example, an end at midnight starting 6 March moves back to 5 March, the last day
			// the range covers.
			end.add(Calendar.DAY_OF_MONTH, -1);
		}
		mData.endYear = end.get(Calendar.YEAR);
		mData.endMonth = end.get(Calendar.MONTH);
		mData.endDay = end.get(Calendar.DAY_OF_MONTH);

		updateDateRangeDialogDisplay();

		builder.show();
	}

	/**
	 * Returns null for any id other than the two picker ids, so the host gets no dialog for those.
	 */
	public Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case START_DATE_DIALOG_ID:
			dialog = new DatePickerDialog(mActivity, mStartDateSetListener, mData.startYear,
					mData.startMonth, mData.startDay);
			break;
		case END_DATE_DIALOG_ID:
			dialog = new DatePickerDialog(mActivity, mEndDateSetListener, mData.endYear,
					mData.endMonth, mData.endDay);
			break;
		}
		return dialog;
	}

	/**
	 * The end is midnight after the last picked day, which makes it exclusive: picking 3 to 5
	 * March gives a start at 3 March 00:00 and an end at 6 March 00:00. Adding the day through
	 * Calendar rolls over months and years, so a range ending 31 December ends at 1 January.
	 */
	protected TimeInterval getTimeInterval() {
		long start = AgendaUtils.getTime(mData.startYear, mData.startMonth, mData.startDay);
		Calendar endCal = AgendaUtils.getCalendar(mData.endYear, mData.endMonth, mData.endDay);
		endCal.add(Calendar.DAY_OF_MONTH, 1);
		long end = endCal.getTimeInMillis();

		return new TimeInterval(start, end);
	}

}
