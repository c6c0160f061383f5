/*
 * Describes an update package offered under the URL status: target revision, package hash, sizes,
 * encryption flag, download mirrors and an optional changelog with its own hash, sizes and
 * mirrors. It is built from values or parsed from response lines, and getFields returns the same
 * values in the same order for ServerResponse.getBytes to write, so the parser and getFields must
 * change together. Each mirror list gets a backup copy when it is set, and resetUrls and
 * resetChangeLogUrls use that copy to rebuild the live list.
 */
package org.jalvirix.updatesys.transport.exchange;

import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.util.Arrays;

public class PackageResponse extends ServerResponse {
    private final int destRevision;
    private final String packageHash;
    private final long packageSize;
    private final long packageContentSize;
    private final boolean packageEncrypted;
    private DownloadUrlList packageUrls;
    private final DownloadUrlList packageBackupUrls = new DownloadUrlList();

    /**
     * Null and -1 mean there is no changelog; setChangeLog keeps these four fields in step, and
     * getFields then leaves the changelog line out.
     */
    private String changeLogHash = null;
    private long changeLogSize = -1;
    private long changeLogContentSize = -1;
    private DownloadUrlList changeLogURLs = null;
    private final DownloadUrlList changeLogURLsBackup = new DownloadUrlList();
    private String changelogText;

    public String getChangelogText() {
        return changelogText;
    }

    public PackageResponse(int destRevision, String hash, long size, long contentSize, boolean encrypted, DownloadUrlList urls) {
        super(ResponseStatus.URL);
        this.destRevision = destRevision;
        packageHash = hash;
        packageSize = size;
        packageContentSize = contentSize;
        this.packageEncrypted = encrypted;
        packageUrls = urls;
        if (packageUrls != null) {
            /* store original urls for resetUrls */
            packageBackupUrls.addAll(packageUrls);
        }

    }

    /**
     * lines[0] is the status name and is skipped. Example: [URL, 12, h, 100, 90, 1, u1, u2] gives
     * revision 12, encrypted true and mirrors u1 and u2; with 'ch;10;8;m1' at index 5, the flag
     * and mirrors move one index later.
     */
    public PackageResponse(String[] lines) throws NumberFormatException, MalformedURLException {
        super(ResponseStatus.URL);
        destRevision = Integer.parseInt(lines[1]);
        packageHash = lines[2];
        packageSize = Long.parseLong(lines[3]);
        packageContentSize = Long.parseLong(lines[4]);
        int i = 5;
        // Only an exact 0 or 1 counts as the encryption flag; anything else is taken as a
        // changelog line, which needs hash, size and content size separated by ';'.
        if ("0".equals(lines[i]) || "1".equals(lines[i])) {
            /* no changelog line, encryption flag follows directly */
        } else {
            final String[] changeLogInfos = lines[i++].split(";");
            setChangeLog(changeLogInfos[0], Long.parseLong(changeLogInfos[1]), Long.parseLong(changeLogInfos[2]), DownloadUrlList.parse(Arrays.copyOfRange(changeLogInfos, 3, changeLogInfos.length)));

        }
        packageEncrypted = "1".equals(lines[i++]);
        // Every line from i to the end is parsed as a mirror.
        packageUrls = DownloadUrlList.parse(Arrays.copyOfRange(lines, i++, lines.length));
        if (packageUrls != null) {
            /* store original urls for resetUrls */
            packageBackupUrls.addAll(packageUrls);
        }

    }

    public String createFilename() throws URISyntaxException {
        return "updatePackage";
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

    public long getContentSize() {
        return packageContentSize;
    }

    /**
     * @return the destRevision
     */
    public int getDestRevision() {
        return destRevision;
    }

    @Override
    public Object[] getFields() {
        // The changelog goes between the content size and the encryption flag, and only when
        // mirrors exist, which is where the parsing constructor looks for it.
        if (changeLogURLs != null && changeLogURLs.size() > 0) {

            final StringBuilder sb = new StringBuilder();
            sb.append(changeLogHash);
            sb.append(";");
            sb.append(changeLogSize);
            sb.append(";");
            sb.append(changeLogContentSize);
            for (final DownloadMirror changeLogMirror : changeLogURLs) {
                // The builder already holds the hash and sizes, so this check always passes and
                // each mirror is preceded by ';', for example 'ch;10;8;m1;m2'.
                if (sb.length() > 0) {
                    sb.append(";");
                }
                sb.append(changeLogMirror.toString());
            }

            return new Object[] { destRevision, packageHash, packageSize, packageContentSize, sb.toString(), packageEncrypted, packageUrls };
        } else {
            return new Object[] { destRevision, packageHash, packageSize, packageContentSize, packageEncrypted, packageUrls };

        }

    }

    /**
     * @return the packageHash
     */
    public String getHash() {
        return packageHash;
    }

    /**
     * @return the packageSize
     */
    public long getSize() {
        return packageSize;
    }

    public DownloadUrlList getUrls() {
        return packageUrls;
    }

    /**
     * @return the packageEncrypted
     */
    public boolean isEncrypted() {
        return packageEncrypted;
    }

    /**
     * A new list built from the backup keeps later changes to changeLogURLs out of the backup; an
     * empty backup leaves the current list as it is. resetUrls does the same for the package
     * mirrors.
     */
    public void resetChangeLogUrls() {
        final DownloadUrlList tmp = new DownloadUrlList();
        tmp.addAll(changeLogURLsBackup);
        if (tmp.size() > 0) {
            changeLogURLs = tmp;
        }
    }

    public void resetUrls() {
        /* restore the original urls */
        final DownloadUrlList tmp = new DownloadUrlList();
        tmp.addAll(packageBackupUrls);
        if (tmp.size() > 0) {
            packageUrls = tmp;
        }
    }

    public void setChangeLog(String hash, long size, long contentSize, DownloadUrlList urls) {
        // Cleared first so mirrors from an earlier call do not stay in the backup; null or empty
        // urls also drop the hash and sizes.
        changeLogURLsBackup.clear();

        if (urls != null && urls.size() > 0) {
            changeLogURLs = urls;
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
