package com.Caldarel.Tablawi;

import java.util.Locale;

/**
 * Formats playback times for the player's time labels.
 */
public final class TimeFormat {

    private TimeFormat() {
    }

    /**
     * Formats milliseconds as m:ss, or h:mm:ss from one hour on. For example 150000 gives "2:30"
     * and 3723000 gives "1:02:03".
     */
    public static String formatMillis(int millis) {
        int totalSeconds = millis / 1000;
        int hours = totalSeconds / 3600;
        int minutes = (totalSeconds / 60) % 60;
        int seconds = totalSeconds % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
