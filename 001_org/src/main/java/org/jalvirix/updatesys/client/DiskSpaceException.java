/*
 * An InstallException that keeps the missing and required byte counts, so a handler can show both.
 */
package org.jalvirix.updatesys.client;

import java.io.File;

/**
 * Not enough free space on the partition of path.
 */
public class DiskSpaceException extends InstallException {
    private final long spaceMissing;
    private final long requiredBytes;

    public DiskSpaceException(File path, long spaceMissing, long requiredBytes) {
        // E.g. path /opt with 500 missing of 2000 gives "Not enough space on /opt: 500 of 2000
        // bytes missing".
        super("Not enough space on " + path + ": " + spaceMissing + " of " + requiredBytes + " bytes missing");
        this.spaceMissing = spaceMissing;
        this.requiredBytes = requiredBytes;
    }

    public long getSpaceMissing() {
        return spaceMissing;
    }

    public long getRequiredBytes() {
        return requiredBytes;
    }

}
