/*
 * Moves the version info from the old "cfg/versioninfo" resource into "update/versioninfo/", the
 * storage base this class reports. The move happens once, when the builder is constructed. Each
 * file is copied and its source deleted, so a second run finds nothing left to move.
 */
package org.fenreto.update;

import java.io.File;
import java.io.IOException;

import org.jalvirix.updatesys.client.DefaultPathBuilder;
import org.jalvirix.utils.Application;
import org.jalvirix.utils.Files;
import org.jalvirix.utils.IO;

public class PathBuilderImpl extends DefaultPathBuilder {

    public static final String BASE = "update/versioninfo/";

    public PathBuilderImpl() {
        // Copy failures are only printed, and construction still succeeds.
        File old = Application.getResource("cfg/versioninfo");
        File newStorage = Application.getResource(getStorageBase());
        if (old.exists()) {
            newStorage.getParentFile().mkdirs();
            try {
                copyFolderRecursive(old, newStorage, true);
                // Removes the old folder only if it is empty, as File.delete fails on a folder
                // that still has contents.
                old.delete();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Walks src and mirrors each entry into dest by its relative path. Folders are recreated, and
     * each copied file is deleted, followed by its parent folder once that folder is empty.
     */
    public static void copyFolderRecursive(final File src, final File dest, final boolean overwriteFiles) throws IOException {

        Files.walkThroughStructure(new Files.AbstractHandler<IOException>() {

            @Override
            public void onFile(File f) throws IOException {
                final String path = Files.getRelativePath(src, f);
                if (path == null) {
                    throw new IOException("No rel Path " + src + "-" + f);
                }
                if (f.isDirectory()) {
                    new File(dest, path).mkdirs();
                } else {
                    File dst = new File(dest, path);
                    if (overwriteFiles) {

                        if (dst.exists()) {
                            // When overwriting, a destination that cannot be deleted aborts the
                            // walk with IOException.
                            if (!dst.delete()) {
                                throw new IOException("Cannot overwrite " + dst);
                            }
                        }
                    }
                    IO.copyFile(f, dst);
                    f.delete();
                    f.getParentFile().delete();
                }
            }

        }, src);
    }

    @Override
    protected String getStorageBase() {
        return BASE;
    }

}
