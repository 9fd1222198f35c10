package com.sytevia.account;

/**
 * Completed-task totals for one task type, or for all types together (the aggregate, taskType 0).
 * timeSaved is in seconds.
 */
public class EdoCompletedSum {
    public int taskType;
    public String title;
    public int completedCount;
    public int timeSaved;

    public EdoCompletedSum() {
    }

    /**
     * The two largest units, e.g. 7500 gives "2 hours 5 minutes" and 90061 "1 day 1 hour".
     */
    public static String getSavedTimeString(int seconds) {
        int[] values = { seconds / 86400, seconds % 86400 / 3600, seconds % 3600 / 60, seconds % 60 };
        String[] units = { "day", "hour", "minute", "second" };
        StringBuilder sb = new StringBuilder();
        int shown = 0;
        for (int i = 0; i < values.length && shown < 2; i++) {
            // Once the first unit is shown, the next one follows even when it is zero.
            if (values[i] > 0 || shown > 0) {
                if (values[i] > 0) {
                    if (sb.length() > 0) {
                        sb.append(" ");
                    }
                    sb.append(quantity(values[i], units[i]));
                }
                shown++;
            }
        }
        if (sb.length() == 0) {
            sb.append(quantity(0, "second"));
        }
        return sb.toString();
    }

    /**
     * The largest unit only, for a sentence such as "I've saved 2 hours": 7500 gives "2 hours".
     */
    public static String timeSavedSummaryString(int seconds) {
        if (seconds >= 86400) {
            return quantity(seconds / 86400, "day");
        } else if (seconds >= 3600) {
            return quantity(seconds / 3600, "hour");
        } else if (seconds >= 60) {
            return quantity(seconds / 60, "minute");
        }
        return quantity(seconds, "second");
    }

    private static String quantity(int value, String unit) {
        return value + " " + unit + (value == 1 ? "" : "s");
    }

    @Override
    public String toString() {
        return "{taskType=" + taskType + ",title=" + title + ",completedCount=" + completedCount
                + ",timeSaved=" + timeSaved + "}";
    }
}
