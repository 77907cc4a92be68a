/*
 * Computes the current local week's bounds as epoch seconds, with weeks running Monday through
 * Sunday, and formats a count of seconds as an HH:MM:SS countdown.
 */
package com.garbelor.guide.question.utils;

import com.garbelor.guide.question.Candy;

import java.util.Calendar;

public class TimeUtils {

    public static Long getWeekStartTime() {
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        int dayOfWeek = cal.get(Calendar.DAY_OF_WEEK);
        Candy.INSTANCE.logd("dayOfWeek "+dayOfWeek);
        // Calendar numbers Sunday as 1 through Saturday as 7; this remaps them to Monday 1 through
        // Sunday 7. Example: Wednesday is 4 and becomes 3, so the start moves back 2 days (172800
        // s) from today's midnight.
        if (dayOfWeek == 1) {
            dayOfWeek = 7;
        }else {
            dayOfWeek -= 1;
        }
        Candy.INSTANCE.logd("dayOfWeek fix "+dayOfWeek);
        // The value is in seconds, not milliseconds, and the fields above were zeroed to midnight
        // in the default time zone.
        long currentDayStartTime = cal.getTimeInMillis() / 1000;
        long currentWeekStartTime = currentDayStartTime - (dayOfWeek - 1) * 24 * 60 * 60;
        Candy.INSTANCE.logd("TimeUtils getWeekStartTime "+currentWeekStartTime);
        return currentWeekStartTime;
    }

    public static Long getWeekEndTime() {
        long result = getWeekStartTime() + 604799; //week start + 604799 seconds (6 days, 23:59:59)
        Candy.INSTANCE.logd("TimeUtils getWeekEndTime "+result);
        return result;
    }

    public static String countdownDisplay(long duration) {
        String display = "";
        // Outside 0 to 86400 seconds the result is an empty string. Example: 3725 gives hour 1,
        // minute (3725 - 3600) / 60 = 2 and second 5, so "01:02:05"; 86400 gives "24:00:00".
        if (duration >= 0 && duration <= 86400) {
            int hour = 0;
            int minute = 0;
            int second = 0;
            if (duration >= 3600) {
                hour = (int) (duration / 3600L);
                minute = (int) ((duration - ((long) (hour * 3600))) / 60L);
                second = (int) (duration - ((long) (hour * 3600)) - ((long) (minute * 60)));
            } else if (duration >= 60) {
                minute = (int) (duration / 60L);
                second = (int) (duration - ((long) (minute * 60)));
            } else {
                second = (int) duration;
            }
            display += zeroFill(hour) + ":" + zeroFill(minute) + ":" + zeroFill(second);
        }
        return display;
    }

    private static String zeroFill(int t) {
        return t < 10 ? "0" + t : String.valueOf(t);
    }
}
