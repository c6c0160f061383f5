/*
 * Base for the update server's replies: subclasses supply the status and an ordered field array,
 * and getBytes turns them into CRLF-separated lines in UTF-8.
 */
package org.jalvirix.updatesys.transport.exchange;

import java.io.IOException;
import java.util.List;

public abstract class ServerResponse {
    public static final String NL = "\r\n";
    private ResponseStatus     status;

    public ServerResponse(ResponseStatus status) {
        this.status = status;
    }

    /**
     * The status name comes first; each field then goes on its own line, Booleans as 1 or 0, List
     * elements one per line, and anything else in its string form. A null array yields only the
     * status; for example, WaitResponse(5, 60000, 1000) gives WAIT, 5, 60000 and 1000 joined by
     * CRLF.
     */
    public byte[] getBytes() throws IOException {
        StringBuilder sb = new StringBuilder();
        sb.append(getStatus().name());
        Object[] fields = getFields();
        if (fields != null) {
            for (Object o : fields) {
                if (o instanceof Boolean) {
                    sb.append(NL);
                    if (Boolean.TRUE.equals(o)) {
                        sb.append("1");
                    } else {
                        sb.append("0");
                    }
                } else if (o instanceof List) {
                    for (Object x : ((List<?>) o)) {
                        sb.append(NL);
                        sb.append(x);
                    }
                } else {
                    sb.append(NL);
                    sb.append(o);
                }
            }
        }
        return sb.toString().getBytes("UTF-8");
    }

    public abstract Object[] getFields();

    /**
     * @return the status
     */
    public ResponseStatus getStatus() {
        return status;
    }

    /**
     * @param status
     *            the status to set
     */
    protected void setStatus(ResponseStatus status) {
        this.status = status;
    }

}
