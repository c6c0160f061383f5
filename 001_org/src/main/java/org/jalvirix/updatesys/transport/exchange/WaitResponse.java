/*
 * Tells the client to wait for a target revision, carrying a check interval, an eta and an
 * optional changelog with hash, sizes and mirrors. The parsing constructor and getFields use the
 * same order: status name, revision, interval, eta, then the changelog line. The changelog fields
 * and backup list follow the same null and -1 rules as in PackageResponse.
 */
package org.jalvirix.updatesys.transport.exchange;

import java.net.MalformedURLException;
import java.util.Arrays;

public class WaitResponse extends ServerResponse {
    private final int  destRevision;

    private final long checkInterval;
    private final long eta;
    private String     changeLogHash        = null;
    private long       changeLogSize        = -1;
    private long       changeLogContentSize = -1;
    private DownloadUrlList    changeLogURLs        = null;
    private final DownloadUrlList changeLogURLsBackup = new DownloadUrlList();
    private String            changelogText;

    public String getChangelogText() {
        return changelogText;
    }

    public WaitResponse(int destRevision, long checkInterval, long eta) {
        super(ResponseStatus.WAIT);
        this.destRevision = destRevision;
        this.checkInterval = checkInterval;
        this.eta = eta;
    }

    /**
     * Reads the changelog only when a fifth line exists; for example, [WAIT, 7, 60000, 120000,
     * 'ch;10;8;m1'] gives revision 7 and one changelog mirror, m1. lines[0] is the status and is
     * skipped.
     */
    public WaitResponse(String[] lines) throws NumberFormatException, MalformedURLException {
        super(ResponseStatus.WAIT);
        this.destRevision = Integer.parseInt(lines[1]);
        this.checkInterval = Long.parseLong(lines[2]);
        this.eta = Long.parseLong(lines[3]);
        if (lines.length >= 5) {
            final String[] changeLogInfos = lines[4].split(";");
            setChangeLog(changeLogInfos[0], Long.parseLong(changeLogInfos[1]), Long.parseLong(changeLogInfos[2]), DownloadUrlList.parse(Arrays.copyOfRange(changeLogInfos, 3, changeLogInfos.length)));
        }
    }

    public long getChangeLogContentSize() {
        return changeLogContentSize;
    }

    public String getChangeLogHash() {
        return changeLogHash;
    }

    public long getChangeLogSize() {
        return changeLogSize;
    }

    public DownloadUrlList getChangeLogUrls() {
        return changeLogURLs;
    }

    /**
     * @return the checkInterval
     */
    public long getCheckInterval() {
        return checkInterval;
    }

    /**
     * @return the destRevision
     */
    public int getDestRevision() {
        return destRevision;
    }

    public long getEta() {
        // An eta of exactly 5000 is reported as -1 here, while getFields still emits the raw
        // value.
        if (eta == 5000) {
            return -1;
        } else {
            return eta;
        }
    }

    @Override
    public Object[] getFields() {
        // The changelog becomes a fourth field only when mirrors exist, matching the lines.length
        // >= 5 test in the parsing constructor.
        if (changeLogURLs != null && changeLogURLs.size() > 0) {

            final StringBuilder sb = new StringBuilder();
            sb.append(changeLogHash);
            sb.append(";");
            sb.append(changeLogSize);
            sb.append(";");
            sb.append(changeLogContentSize);
            for (final DownloadMirror changeLogMirror : changeLogURLs) {
                // This check is always true after the hash and sizes, so each mirror is preceded
                // by ';'.
                if (sb.length() > 0) {
                    sb.append(";");
                }
                sb.append(changeLogMirror.toString());
            }

            return new Object[] { destRevision, checkInterval, eta, sb.toString() };
        } else {
            return new Object[] { destRevision, checkInterval, eta };

        }
    }

    /**
     * Copies the backup into a new list so the backup is not shared; an empty backup leaves the
     * current list untouched.
     */
    public void resetChangeLogUrls() {
        final DownloadUrlList tmp = new DownloadUrlList();
        tmp.addAll(changeLogURLsBackup);
        if (tmp.size() > 0) {
            changeLogURLs = tmp;
        }

    }

    public void setChangeLog(String hash, long size, long contentSize, DownloadUrlList urls) {
        // Cleared first so a second call does not keep mirrors from the first; null or empty urls
        // also reset the hash and sizes to null and -1.
        changeLogURLsBackup.clear();

        if (urls != null && urls.size() > 0) {
            this.changeLogURLs = urls;
            changeLogURLsBackup.addAll(changeLogURLs);

            this.changeLogHash = hash;
            this.changeLogSize = size;
            this.changeLogContentSize = contentSize;
        } else {
            changeLogURLs = null;
            changeLogHash = null;
            changeLogSize = -1;
            changeLogContentSize = -1;

        }

    }

    public void setChangelogText(String txt) {
        changelogText = txt;

    }

}
