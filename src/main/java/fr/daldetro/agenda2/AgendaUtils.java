/*
 * Computes day-aligned time intervals in the Paris time zone for the date shortcuts. Each interval
 * starts at a local midnight from getNow or getNextSaturday and ends a fixed number of 24-hour
 * periods later. getCalendar and getTime turn a year, zero-based month and day into the midnight
 * instant of that day.
 */
package fr.daldetro.agenda2;

import fr.daldetro.agenda.model.TimeInterval;

import java.util.Calendar;
import java.util.TimeZone;

public class AgendaUtils {

    public static final TimeZone TZ = TimeZone.getTimeZone("Europe/Paris");

    /**
     * Unknown types, such as "all", leave ti null, so the caller gets no interval. "range" yields
     * just today as a default.
     */
    public static TimeInterval getTimeInterval(String whenType) {
        TimeInterval ti = null;
        if ("today".equals(whenType)) {
            long today = getNow().getTimeInMillis();
            ti = new TimeInterval(today, today + 24 * 60 *60 * 1000);
        } else if ("tomorrow".equals(whenType)) {
            long today = getNow().getTimeInMillis();
            ti = new TimeInterval(today + 24 * 60 *60 * 1000, today + 2 * 24 * 60 *60 * 1000);
        } else if ("weekend".equals(whenType)) {
            // Saturday midnight plus 48 hours covers Saturday and Sunday.
            long saturday = getNextSaturday().getTimeInMillis();
            ti = new TimeInterval(saturday, saturday + 2 * 24 * 60 *60 * 1000);
        } else if ("next7days".equals(whenType)) {
            long today = getNow().getTimeInMillis();
            ti = new TimeInterval(today, today + 7 * 24 * 60 *60 * 1000);
        } else if ("range".equals(whenType)) {
            long today = getNow().getTimeInMillis();
            ti = new TimeInterval(today, today + 1 * 24 * 60 *60 * 1000);
        }
        return ti;
    }

    /**
     * Returns today at local midnight, not the current instant.
     */
    public static Calendar getNow() {
        Calendar now = Calendar.getInstance(TZ);
        now.set(Calendar.HOUR_OF_DAY, 0);
        now.set(Calendar.MINUTE, 0);
        now.set(Calendar.SECOND, 0);
        now.set(Calendar.MILLISECOND, 0);
        return now;
    }

    public static Calendar getNextSaturday() {
        Calendar cal = getNow();
        // The loop adds a day before its first test, so on a Saturday it returns the Saturday a
        // week later, and on a Friday it returns the next day.
        do {
            cal.add(Calendar.DAY_OF_MONTH, 1);
        } while (cal.get(Calendar.DAY_OF_WEEK) != Calendar.SATURDAY);
        return cal;
    }

    public static Calendar getCalendar(int year, int month, int day) {
        Calendar cal = Calendar.getInstance(TZ);
        cal.set(Calendar.YEAR, year);
        // month is zero-based as in Calendar, so 4 means May.
        cal.set(Calendar.MONTH, month);
        cal.set(Calendar.DAY_OF_MONTH, day);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal;
    }

    public static long getTime(int year, int month, int day) {
        Calendar cal = getCalendar(year, month, day);
        return cal.getTimeInMillis();
    }

}
