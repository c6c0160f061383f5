/*
 * Reply carrying a target revision and a list of ids. getFields joins the ids with commas, and the
 * String[] constructor splits them back out of the third line.
 */
package org.jalvirix.updatesys.transport.exchange;

import java.net.MalformedURLException;
import java.util.Arrays;
import java.util.List;

public class IDsResponse extends ServerResponse {
    final private int        destRevision;
    final private List<String> ids;

    public IDsResponse(int destRevision, final List<String> ids) {
        super(ResponseStatus.IDS);
        this.destRevision = destRevision;
        this.ids = ids;
    }

    public IDsResponse(String[] lines) throws NumberFormatException, MalformedURLException {
        super(ResponseStatus.IDS);
        destRevision = Integer.parseInt(lines[1]);
        // Without a third line, ids is null, not an empty list.
        if (lines.length >= 3) {
            ids = Arrays.asList(lines[2].split(","));
        } else {
            ids = null;
        }
    }

    public int getDestRevision() {
        return destRevision;
    }

    @Override
    public Object[] getFields() {
        // Null or empty ids drop the second field, so an empty list reads back as null. A list of
        // "a" and "b" becomes "a,b".
        if (ids != null && ids.size() > 0) {
            StringBuilder sb = new StringBuilder();
            for (String id : ids) {
                if (sb.length() > 0) {
                    sb.append(",");
                }
                sb.append(id);
            }
            return new Object[] { destRevision, sb.toString() };
        }
        return new Object[] { destRevision };
    }

    public List<String> getIds() {
        return ids;
    }

}
