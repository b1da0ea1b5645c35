/*
 * State of the date range dialog: both date buttons and their year, zero-based month and day.
 */
package fr.daldetro.agenda2;

import android.widget.Button;

public class DateRangeDialogData {
    public Button startDateButton;
    public int startYear;
    public int startMonth;
    public int startDay;
    public Button endDateButton;
    public int endYear;
    public int endMonth;
    public int endDay;
    
}
