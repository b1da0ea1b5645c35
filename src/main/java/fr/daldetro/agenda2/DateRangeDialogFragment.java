/*
 * Lets the user pick an inclusive start day and end day, and returns them as a TimeInterval whose
 * end is exclusive. onCreateDialog seeds mData from the interval in the arguments, or from today
 * when it is null. Each date button opens a DatePickerDialog whose listener writes mData and
 * relabels both buttons. OK converts mData back with getTimeInterval and posts it to the parent
 * fragment manager under DATE_RANGE_DIALOG, and Cancel posts an empty bundle under the same key.
 * Arguments must be set before showing, because onCreateDialog reads them without a null check.
 */
package fr.daldetro.agenda2;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;

import androidx.fragment.app.DialogFragment;

import fr.daldetro.agenda.model.TimeInterval;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class DateRangeDialogFragment extends DialogFragment {

    public static final String DATE_RANGE = "dateRange";

    public static final String DATE_RANGE_DIALOG = "dateRangeDialog";

    /**
     * Carries the picked dates between the listeners, the buttons and getTimeInterval;
     * onCreateDialog refills all of it.
     */
    protected DateRangeDialogData mData = new DateRangeDialogData();

    private DatePickerDialog.OnDateSetListener mStartDateSetListener = new DatePickerDialog.OnDateSetListener() {
        // month comes zero-based from the picker, matching Calendar and getCalendar.
        public void onDateSet(DatePicker view, int year, int month, int day) {
            mData.startYear = year;
            mData.startMonth = month;
            mData.startDay = day;
            updateDateRangeDialogDisplay();
        }
    };

    private DatePickerDialog.OnDateSetListener mEndDateSetListener = new DatePickerDialog.OnDateSetListener() {
        public void onDateSet(DatePicker view, int year, int month, int day) {
            mData.endYear = year;
            mData.endMonth = month;
            mData.endDay = day;
            updateDateRangeDialogDisplay();
        }
    };

    private void updateDateRangeDialogDisplay() {
        String dateFormatStr = getContext().getString(R.string.date_format_short);
        DateFormat dfs = new SimpleDateFormat(dateFormatStr);
        // Formatting in the same zone the calendars are built in keeps the labels on the chosen
        // days.
        dfs.setTimeZone(AgendaUtils.TZ);
        Calendar start = AgendaUtils.getCalendar(mData.startYear, mData.startMonth, mData.startDay);
        mData.startDateButton.setText(dfs.format(start.getTime()));
        Calendar end = AgendaUtils.getCalendar(mData.endYear, mData.endMonth, mData.endDay);
        mData.endDateButton.setText(dfs.format(end.getTime()));
    }

    @Override
    public Dialog onCreateDialog(final Bundle args) {
        final Bundle arguments = getArguments();
        TimeInterval ti = (TimeInterval) arguments.getSerializable(DATE_RANGE);
        final Context ctx = getContext();
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        builder.setTitle(ctx.getString(R.string.date_dialog_title));
        builder.setPositiveButton(ctx.getString(R.string.button_ok),
                    new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    final TimeInterval ti = getTimeInterval();
                    try {
                        // A failure to dismiss is ignored so the result is still posted.
                        dialog.dismiss();
                    } catch (Exception e) {
                    }
                    Bundle result = new Bundle();
                    result.putSerializable(DATE_RANGE, ti);
                    getParentFragmentManager().setFragmentResult(DATE_RANGE_DIALOG, result);
                }
            });
        builder.setNegativeButton(ctx.getString(R.string.button_cancel),
                    new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        dialog.dismiss();
                    } catch (Exception e) {
                    }
                    // The empty bundle holds no DATE_RANGE entry, so the listener in DatesFragment
                    // finds no interval and starts nothing.
                    Bundle result = new Bundle();
                    getParentFragmentManager().setFragmentResult(DATE_RANGE_DIALOG, result);
                }
            });
        LayoutInflater inflater = LayoutInflater.from(ctx);
        View view = inflater.inflate(R.layout.date_range_view, null);
        builder.setView(view);

        mData.startDateButton = (Button)view.findViewById(R.id.startDateDisplay);
        mData.startDateButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                new DatePickerDialog(ctx, mStartDateSetListener,
                                    mData.startYear, mData.startMonth,
                                    mData.startDay).show();
            }
        });
        // A fresh calendar means today, so with no interval both dates default to today.
        Calendar cal = Calendar.getInstance(AgendaUtils.TZ);
        if (ti != null) {
            cal.setTimeInMillis(ti.start);
        }
        mData.startYear = cal.get(Calendar.YEAR);
        mData.startMonth = cal.get(Calendar.MONTH);
        mData.startDay = cal.get(Calendar.DAY_OF_MONTH);

        mData.endDateButton = (Button)view.findViewById(R.id.endDateDisplay);
        mData.endDateButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                new DatePickerDialog(ctx, mEndDateSetListener,
                                    mData.endYear, mData.endMonth,
                                    mData.endDay).show();
            }
        });
        cal = Calendar.getInstance(AgendaUtils.TZ);
        if (ti != null) {
            cal.setTimeInMillis(ti.end);
            // Stepping back a day undoes the extra day getTimeInterval adds, so an end of 6 May
            // 00:00 shows as 5 May.
            cal.add(Calendar.DAY_OF_MONTH, -1);
        }
        mData.endYear = cal.get(Calendar.YEAR);
        mData.endMonth = cal.get(Calendar.MONTH);
        mData.endDay = cal.get(Calendar.DAY_OF_MONTH);

        // Sets the button labels before the dialog appears; the listeners refresh them later.
        updateDateRangeDialogDisplay();

        return builder.create();
    }

    /**
     * The end is the midnight after the end day: a start of 3 May and an end of 5 May give [3 May
     * 00:00, 6 May 00:00).
     */
    protected TimeInterval getTimeInterval() {
        long start = AgendaUtils.getTime(mData.startYear, mData.startMonth, mData.startDay);
        Calendar endCal = AgendaUtils.getCalendar(mData.endYear, mData.endMonth, mData.endDay);
        endCal.add(Calendar.DAY_OF_MONTH, 1);
        long end = endCal.getTimeInMillis();
        return new TimeInterval(start, end);
    }
}
