/*
 * A list of DownloadMirror entries, built either from plain URLs or from "priority,url" strings.
 */
package org.jalvirix.updatesys.transport.exchange;

import java.net.MalformedURLException;
import java.util.ArrayList;

import org.jalvirix.utils.StringUtils;

public class DownloadUrlList extends ArrayList<DownloadMirror> {
    private static final long serialVersionUID = 1L;

    /**
     * Every location gets the same priority, 100, and keeps its input order.
     */
    public static DownloadUrlList create(ArrayList<String> downloadLocations) throws MalformedURLException {
        DownloadUrlList ret = new DownloadUrlList();
        for (String s : downloadLocations) {
            ret.add(new DownloadMirror(100, s));
        }
        return ret;
    }

    public static DownloadUrlList parse(String[] entries) throws NumberFormatException, MalformedURLException {
        DownloadUrlList ret = new DownloadUrlList();
        for (String s : entries) {
            if (!StringUtils.isEmpty(s)) {
                // Splits at the first comma only, so "50,a,b" gives priority 50 and URL "a,b". An
                // entry without a comma makes i -1, and substring then throws.
                int i = s.indexOf(",");
                ret.add(new DownloadMirror(Integer.parseInt(s.substring(0, i)), s.substring(i + 1)));
            }
        }
        return ret;
    }

}
