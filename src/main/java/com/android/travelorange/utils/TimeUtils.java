/*
 * Computes the start and end of the current Monday-based week as Unix seconds in the device's
 * default time zone. It also formats a countdown of at most one day as HH:MM:SS.
 */
package com.android.travelorange.utils;

import com.android.travelorange.Candy;

import java.util.Calendar;

public class TimeUtils {


    public static Long getWeekStartTime() {
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        int dayOfWeek = cal.get(Calendar.DAY_OF_WEEK);
        Candy.INSTANCE.logd("dayOfWeek " + dayOfWeek);

        // Calendar reports Sunday as 1 through Saturday as 7. The remap makes Monday 1 and Sunday
        // 7, so weeks start on Monday. For example, Wednesday (4) becomes 3, and two days are
        // subtracted from today's midnight.
        if (dayOfWeek == 1) {
            dayOfWeek = 7;
        } else {
            dayOfWeek -= 1;
        }

        Candy.INSTANCE.logd("dayOfWeek fix " + dayOfWeek);
        // Divides by 1000 so the result is in seconds rather than milliseconds.
        long currentDayStartTime = cal.getTimeInMillis() / 1000;
        long currentWeekStartTime = currentDayStartTime - ((dayOfWeek - 1) * 60 * 60 * 24);
        Candy.INSTANCE.logd("TimeUtils getWeekStartTime " + currentWeekStartTime);
        return currentWeekStartTime;
    }

    public static Long getWeekEndTime() {
        // Adds 604799 seconds to the week start, giving the last second of the seventh day.
        long currentEndTime = getWeekStartTime() + ((7 * 24 * 60 * 60) - 1);
        Candy.INSTANCE.logd("TimeUtils getWeekEndTime " + currentEndTime);
        return currentEndTime;
    }

    public static String countdownDisplay(long secondsUntilFinished){
        String str = "";
        // Negative values and values above 86400 give an empty string; exactly 86400 gives
        // "24:00:00".
        if (secondsUntilFinished < 0 || secondsUntilFinished > 86400){
            return str;
        }
        int hour = 0;
        int min = 0;
        int sec = 0;
        // Example: 3725 gives hour 1, then min (3725-3600)/60 = 2, then sec 3725-3600-120 = 5,
        // which formats as "01:02:05".
        if (secondsUntilFinished >= 3600){
            hour = (int) (secondsUntilFinished/3600);
            min = (int) ((secondsUntilFinished-hour*3600)/60);
            sec = (int) (secondsUntilFinished-hour*3600-min*60);
        } else if (secondsUntilFinished >= 60){
            min = (int) (secondsUntilFinished/60);
            sec = (int) (secondsUntilFinished-min*60);
        } else {
            sec = (int) secondsUntilFinished;
        }
        str = zeroFill(hour) + ":" + zeroFill(min) + ":" + zeroFill(sec);
        return str;
    }

    /**
     * Pads values 0–9 to two digits; larger values are left unchanged.
     */
    private static String zeroFill(int value){
        return value < 10 ? "0" + value : String.valueOf(value);
    }
}
