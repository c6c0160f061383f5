// Stand-in for the outside utility library: regular expression helpers.
package org.jalvirix.utils;

import java.util.ArrayList;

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
}
