/*
 * Static helpers that turn times, byte counts and progress values into text or progress-bar units.
 */
package com.pritafen.pianomusic;

import android.content.Context;
import android.text.format.Formatter;

import java.util.Locale;

final class TimeFormatter {
    private TimeFormatter() {
    }

    /** Milliseconds as "m:ss", or "h:mm:ss" from an hour on. */
    static String formatTime(int millis) {
        // Negative times show as 0:00 and leftover milliseconds are dropped: 3725999 gives 3725
        // seconds, "1:02:05", and 65000 gives "1:05".
        return formatDuration(Math.max(millis, 0) / 1000);
    }

    static String formatDuration(int seconds) {
        int hours = seconds / 3600;
        // Minutes wrap at 60 because hours are counted apart: 3725 s is 1 h, 2 min, 5 s.
        int minutes = seconds / 60 % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
    }

    /**
     * The format needs one string placeholder for the size; formatBytesOfTotal's needs two, size
     * then total.
     */
    static String formatBytes(Context context, long bytes, String format) {
        return String.format(format, Formatter.formatShortFileSize(context, bytes));
    }

    static String formatBytesOfTotal(Context context, long bytes, long total, String format) {
        return String.format(format, Formatter.formatShortFileSize(context, bytes), Formatter.formatShortFileSize(context, total));
    }

    /** Byte counts in kilobytes, which fit a ProgressBar's int. */
    static int toProgressValue(long bytes) {
        // Integer division truncates: 1536 bytes give 1.
        return (int) (bytes / 1024);
    }
}
