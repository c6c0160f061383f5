// Stand-in for the outside utility library: regular expression helpers.
package org.jalvirix.utils;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Regex {

    /**
     * @return the non-empty lines of text
     */
    public static String[] getLines(String text) {
        ArrayList<String> ret = new ArrayList<String>();
        if (text != null) {
            for (String line : text.split("[\r\n]+")) {
                if (line.trim().length() > 0) {
                    ret.add(line.trim());
                }
            }
        }
        return ret.toArray(new String[ret.size()]);
    }

    private final Matcher matcher;

    public Regex(String text, String pattern) {
        this.matcher = Pattern.compile(pattern).matcher(text);
    }

    /**
     * @return the groups of match number row (from 0), or null when there are fewer matches
     */
    public String[] getRow(int row) {
        matcher.reset();
        for (int i = 0; matcher.find(); i++) {
            if (i == row) {
                String[] ret = new String[matcher.groupCount()];
                for (int g = 0; g < ret.length; g++) {
                    ret[g] = matcher.group(g + 1);
                }
                return ret;
            }
        }
        return null;
    }
}
