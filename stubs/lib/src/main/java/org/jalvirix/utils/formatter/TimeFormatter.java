// Stand-in for the outside utility library: durations for people.
package org.jalvirix.utils.formatter;

public class TimeFormatter {

    public static String formatMilliSeconds(long ms, int flags) {
        return formatSeconds(ms / 1000, flags);
    }

    /**
     * @return seconds as 1h 02m 03s, 2m 03s or 3s
     * @param flags
     *            the library's format flags; this stand-in has one format
     */
    public static String formatSeconds(long seconds, int flags) {
        long h = seconds / 3600;
        long m = seconds / 60 % 60;
        long s = seconds % 60;
        if (h > 0) {
            return String.format("%dh %02dm %02ds", h, m, s);
        }
        if (m > 0) {
            return String.format("%dm %02ds", m, s);
        }
        return s + "s";
    }
}
