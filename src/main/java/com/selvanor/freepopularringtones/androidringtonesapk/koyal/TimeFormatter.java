/*
 * Formats a playback time given in milliseconds as a clock string.
 */
package com.selvanor.freepopularringtones.androidringtonesapk.koyal;

import java.util.Locale;

public class TimeFormatter
{
    /**
     * Milliseconds as "m:ss", or "h:mm:ss" from one hour up.
     */
    public static String format(int ms)
    {
        // Fractional seconds are cut off, so 65999 ms gives "1:05" and 3725000 ms gives 3725 s,
        // that is "1:02:05"; Locale.US keeps the digits ASCII.
        int totalSeconds = ms / 1000;
        int hours = totalSeconds / 3600;
        int minutes = totalSeconds / 60 % 60;
        int seconds = totalSeconds % 60;
        if (hours > 0)
        {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
