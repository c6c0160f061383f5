/*
 * Pairs a pending package file with its parsed info, exposes the info's source and destination
 * revisions, and prints them as "name source->dest".
 */
package org.fenreto.update;

import java.io.File;

/**
 * A pending package in tmp/update (an extracted AWFC file) with its ".info" sidecar.
 */
public class AWFUpdatePackage {

    private final File file;
    private final Info info;

    public AWFUpdatePackage(File file, Info info) {
        this.file = file;
        this.info = info;
    }

    public File getFile() {
        return file;
    }

    public Info getInfo() {
        return info;
    }

    public int getsRev() {
        return info.getSourceRevision();
    }

    public int getdRev() {
        return info.getDestRevision();
    }

    @Override
    public String toString() {
        // For example, a file named a.awf with revisions 5 and 8 prints as "a.awf 5->8".
        return file.getName() + " " + getsRev() + "->" + getdRev();
    }
}
