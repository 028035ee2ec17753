/*
 * Turns milliseconds into a clock string with whole seconds, always using US digits.
 */
package net.mivorio.dev260045.app439106;

import java.util.Locale;

/**
 * Formats a playback position for the time display.
 */
public final class TimeFormatter {

    private TimeFormatter() {
    }

    /**
     * Minutes and seconds, with hours in front once there are any: 0 gives "0:00", 65000 gives
     * "1:05" and 3665000 gives "1:01:05".
     */
    public static String format(int millis) {
        // Integer division drops the part below a second, so 1999 shows as "0:01".
        int seconds = millis / 1000;
        int hours = seconds / 3600;
        // Minutes within the hour: 3665 seconds gives 61 minutes, so 1 once the hour is taken out.
        int minutes = seconds / 60 % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
    }
}
