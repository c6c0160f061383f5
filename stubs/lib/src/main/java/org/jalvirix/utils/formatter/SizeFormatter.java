// Stand-in for the outside utility library: byte counts for people.
package org.jalvirix.utils.formatter;

import java.util.Locale;

public class SizeFormatter {

    /**
     * @return bytes as B, KiB, MiB or GiB with one decimal
     */
    public static String formatBytes(long bytes) {
        if (bytes < 1024) {
            return bytes + " B";
        }
        String[] units = { "KiB", "MiB", "GiB", "TiB" };
        double value = bytes;
        int unit = -1;
        while (value >= 1024 && unit < units.length - 1) {
            value /= 1024;
            unit++;
        }
        return String.format(Locale.ENGLISH, "%.1f %s", value, units[unit]);
    }
}
