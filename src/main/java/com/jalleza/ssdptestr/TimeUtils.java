/*
 * A lazily created singleton for times stored as HHMMSS integers and dates stored as yyyyMMdd
 * integers, both in GMT. Two GMT formatters turn a Date into those integers, and comparisons
 * convert each time to seconds of the day.
 */
package com.jalleza.ssdptestr;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Implements the date and time utilities.
 */

public class TimeUtils {

    private SimpleDateFormat dateFormat, timeFormat;
    static final int DAY_NR_OF_SEC = 86400;
    static TimeUtils singleInstance;

    /**
     * Example: 123045 gives 12*3600 + 30*60 + 45 = 45045 seconds.
     */
    protected int HHMMSS2Seconds(int hms){
        return ((((hms / 100) / 100) * 3600) + ((hms / 100) % 100) * 60) + (hms % 100);
    }

    /**
     * Reverses HHMMSS2Seconds: 45045 gives 12*10000 + 30*100 + 45 = 123045; hours are not wrapped
     * at 24.
     */
    protected int seconds2HHMMSS(int seconds){
        return ((((seconds / 60) / 60) * 10000) + (((seconds / 60) % 60) * 100)) + (seconds % 60);
    }

    protected Date getDateTimePlusSeconds(Date date, int seconds){
        Date Result;
        Calendar cal;

        if (date != null){
            cal = Calendar.getInstance();
            cal.setTime(date);
            cal.add(Calendar.SECOND, seconds);
            Result = cal.getTime();
        } else Result = null;

        return Result;
    }

    protected Date getNowPlusSeconds(int seconds){
        return getDateTimePlusSeconds(new Date(System.currentTimeMillis()), seconds);
    }

    protected int getUTCDate(Date dt){
        int Result;

        if (dt != null){
            Result = Integer.parseInt(dateFormat.format(dt));
        } else Result = 0;

        return Result;
    }

    /**
     * Leading zeros vanish in the parsed int, so 09:05:07 gives 90507, which HHMMSS2Seconds still
     * reads as 32707 seconds.
     */
    protected int getUTCTime(Date dt){
        int Result;

        if (dt != null){
            Result = Integer.parseInt(timeFormat.format(dt));
        } else Result = 0;

        return Result;
    }

    /**
     * Returns a difference in seconds that is negative when the first moment is earlier. Different
     * dates add or subtract exactly DAY_NR_OF_SEC: with date1 < date2 and times 10 and 20, the
     * result is -86400 - 20 + 10 = -86410.
     */
    protected int dateTimeCompare(int dateNr1, int dateTime1, int dateNr2, int dateTime2){
        int Result;

        if (dateNr1 < dateNr2){
            Result = (-DAY_NR_OF_SEC - HHMMSS2Seconds(dateTime2)) + HHMMSS2Seconds(dateTime1); // Return negative value
        } else if (dateNr1 > dateNr2){
            Result = (DAY_NR_OF_SEC - HHMMSS2Seconds(dateTime2)) + HHMMSS2Seconds(dateTime1); // Return positive value
        } else
            Result = HHMMSS2Seconds(dateTime1) - HHMMSS2Seconds(dateTime2);

        return Result;
    }

    /**
     * Positive when the current GMT moment is later than the given date and time.
     */
    protected int currentUTCDateTimeCompare(int dateNr, int dateTime){
        int Result;
        Date curDateTime;

        curDateTime = getNowPlusSeconds(0);
        if (curDateTime != null) Result = dateTimeCompare(getUTCDate(curDateTime), getUTCTime(curDateTime), dateNr, dateTime);
        else Result = 0;

        return Result;
    }

    private TimeUtils() {
        super();
        dateFormat = new SimpleDateFormat();
        dateFormat.applyPattern("yyyyMMdd");

        // Both formatters use GMT, so the integers they produce are independent of the device's
        // time zone.
        dateFormat.setTimeZone(TimeZone.getTimeZone("gmt"));

        timeFormat = new SimpleDateFormat();
        timeFormat.applyPattern("HHmmss");

        timeFormat.setTimeZone(TimeZone.getTimeZone("gmt"));
    }

    protected static synchronized TimeUtils getInstance(){
        if (singleInstance == null) singleInstance = new TimeUtils();

        return singleInstance;
    }
}
