/*
 * Turns a duration in milliseconds into localized text, in a long form (formatTime) and a short
 * form (formatShortTime). Both round up to whole seconds, split the total into days, hours,
 * minutes and seconds, and word it by the largest non-zero unit. Without detail, counts of three
 * or more days or hours are rounded to the nearest unit and wrapped in "about" text.
 */
package eu.obdalia.primitivevillage;

import android.content.Context;

public class Util {

    public static String formatTime(Context context, long timeMilli, boolean detailed) {
        // Rounds up, so 1 ms counts as 1 s and 61001 ms as 62 s, which splits into 1 minute 2
        // seconds.
        long seconds = (timeMilli + 999) / 1000;
        long minutes = seconds / 60;
        seconds -= minutes * 60;
        long hours = minutes / 60;
        minutes -= hours * 60;
        long days = hours / 24;
        hours -= days * 24;
        if (days > 2 && !detailed) {
            // Example: 3 days 13 hours without detail has hours of at least 12, so it reads as
            // about 4 days.
            return context.getString(R.string.generalTimeAbout, context.getString(R.string.generalTimeDays, days + (hours < 12 ? 0 : 1)));
        } else if (days >= 1) {
            // Reached for 1 or 2 days, or for any day count in detailed mode; detailed text nests
            // generalTimeAnd twice, as days and (hours and minutes), and never shows seconds.
            return detailed ?
                    context.getString(R.string.generalTimeAnd, context.getString(R.string.generalTimeDays, days),
                            context.getString(R.string.generalTimeAnd,
                                    context.getString(R.string.generalTimeHours, hours),
                                    context.getString(R.string.generalTimeMinutes, minutes))) :
                    hours > 0 ?
                    context.getString(R.string.generalTimeAnd, context.getString(R.string.generalTimeDays, days), context.getString(R.string.generalTimeHours,hours)) :
                            context.getString(R.string.generalTimeDays, days);

        } else if (hours > 2 && !detailed) {
            // Example: 3 hours 30 minutes gives about 4 hours; 3 hours 29 minutes gives about 3.
            return context.getString(R.string.generalTimeAbout, context.getString(R.string.generalTimeHours, hours + (minutes < 30 ? 0 : 1)));
        } else if (hours >= 1) {
            // Whole hours with zero minutes drop the minutes part.
            return minutes == 0 ? context.getString(R.string.generalTimeHours, hours) :
                    context.getString(R.string.generalTimeAnd, context.getString(R.string.generalTimeHours, hours), context.getString(R.string.generalTimeMinutes,minutes));
        } else if (minutes >= 1) {
            return detailed ?
                    context.getString(R.string.generalTimeAnd, context.getString(R.string.generalTimeMinutes, minutes), context.getString(R.string.generalTimeSeconds, seconds)) :
                    context.getString(R.string.generalTimeAbout, context.getString(R.string.generalTimeMinutes, minutes));
        } else if (detailed) {
            return context.getString(R.string.generalTimeSeconds, seconds);
        } else {
            // Also covers a zero or sub-second duration, which rounding leaves at 0 or 1 second.
            return context.getString(R.string.generalTimeLessThanMinute);
        }
    }

    public static String formatShortTime(Context context, long timeMilli, boolean detailed) {
        long seconds = (timeMilli + 999) / 1000;
        long minutes = seconds / 60;
        seconds -= minutes * 60;
        long hours = minutes / 60;
        minutes -= hours * 60;
        long days = hours / 24;
        hours -= days * 24;
        if (days > 2 && !detailed) {
            // Same rounding as the long form: days above two, without detail, round at 12 hours.
            return context.getString(R.string.generalTimeShortAbout, context.getString(R.string.generalTimeShortDays, days + (hours < 12 ? 0 : 1)));
        } else if (days >= 1) {
            // Hours are added when detailed or non-zero, minutes only when detailed; 1 day 0 hours
            // without detail gives the days part alone.
            return context.getString(R.string.generalTimeShortDays, days) +
                    ((detailed || hours > 0) ? " " + context.getString(R.string.generalTimeShortHours, hours) : "") +
                    (detailed ? " " + context.getString(R.string.generalTimeShortMinutes, minutes) : "");
        } else if (hours > 2 && !detailed) {
            return context.getString(R.string.generalTimeShortAbout, context.getString(R.string.generalTimeShortHours, hours + (minutes < 30 ? 0 : 1)));
        } else if (hours >= 1) {
            return context.getString(R.string.generalTimeShortHours, hours) +
                    ((detailed || minutes > 0) ? " " + context.getString(R.string.generalTimeShortMinutes, minutes) : "");
        } else if (minutes >= 1) {
            if (detailed) {
                return context.getString(R.string.generalTimeShortMinutes, minutes) + " " + context.getString(R.string.generalTimeShortSeconds, seconds);
            } else {
                return context.getString(R.string.generalTimeShortAbout, context.getString(R.string.generalTimeShortMinutes, minutes));
            }
        } else if (seconds == 0) {
            // Reached only when the rounded total is zero, e.g. 0 ms, giving an empty string where
            // formatTime gives text.
            return "";
        } else if (detailed) {
            return context.getString(R.string.generalTimeShortSeconds, seconds);
        } else {
            return context.getString(R.string.generalTimeShortLessThanMinute);
        }
    }
}
