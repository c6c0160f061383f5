/*
 * Installer action for a path that an update removed. Its backup sits at the same relative path
 * with the .updRemoved suffix. revert deletes any plain file now at the original path and moves
 * the backup back. cleanup deletes the backup for good, after first dropping each file inside it
 * from the file list. Both fall back to findPath when the suffixed path is missing, which covers a
 * backup kept under a renamed ancestor folder. read takes the path from a single line.
 */
package org.jalvirix.updatesys.client.install;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.jalvirix.updatesys.client.FileList;
import org.jalvirix.updatesys.client.LocalIOException;
import org.jalvirix.updatesys.client.UpdateClient;
import org.jalvirix.updatesys.transport.exchange.ClientOptions;
import org.jalvirix.utils.Files;

public class DeleteFileOrFolder extends InstallerAction {
    public static final String ID = "DELETE";
    private String file;
    public static final String UPD_REMOVED = ".updRemoved";

    public DeleteFileOrFolder(String file) {
        this.file = file;
    }

    @Override
    public void revert(final UpdateClient client) throws RevertException {
        // revert resolves paths through the path builder, while cleanup uses convertRelPath.
        File removed = client.getPathBuilder().fromRelPath(client, file + UPD_REMOVED);
        logger.info("Revert " + removed);
        final File org = client.getPathBuilder().fromRelPath(client, file);
        if (!removed.exists()) {
            File correctPath = findPath(removed);
            if (correctPath != null && correctPath.exists()) {
                removed = correctPath;
            }
        }

        try {
            // Only a plain file is deleted here. An existing folder at the original path is left
            // in place before the move.
            if (org.exists()) {
                if (org.isFile()) {
                    logger.info("Delete " + org);
                    Files.deleteRecursiv(org);
                }
            }
        } catch (final IOException e) {
            throw new RevertException("Could not delete " + org);
        }

        try {
            // Failure to move the backup back is reported as a RevertException that wraps the
            // LocalIOException.
            UpdateClient.move(removed, org);

        } catch (LocalIOException e) {
            throw new RevertException(e, "Could not revert " + removed);
        }

    }

    @Override
    public String getID() {
        return ID;
    }

    @Override
    public String[] getParameters() {
        return new String[] { file };
    }

    @Override
    public void cleanup(final UpdateClient client, final FileList filelist, final HashMap<String, ClientOptions> clientOptionsMap) throws CleanupException {
        File removed = client.convertRelPath(file + UPD_REMOVED);

        logger.info("Cleanup " + removed);
        try {
            if (!removed.exists()) {
                File correctPath = findPath(removed);
                if (correctPath != null && correctPath.exists()) {
                    removed = correctPath;
                }
            }
            if (filelist != null) {
                // Each file under the backup is turned into a relative path, and every suffix
                // occurrence is stripped before it is removed from the list. For example,
                // "lib.updRemoved/a.jar" becomes "lib/a.jar".
                Files.walkThroughStructure(new Files.AbstractHandler<IOException>() {

                    @Override
                    public void onFile(File f) throws IOException {
                        String rel = client.convertToRelPath(f);
                        rel = rel.replace(DeleteFileOrFolder.UPD_REMOVED, "");
                        filelist.removeFile(rel);
                    }
                }, removed);
            }
            // Deletion comes after the walk, so the walk still finds every backed-up file.
            Files.deleteRecursiv(removed);

        } catch (IOException e) {
            throw new CleanupException(e);
        }
    }

    /**
     * Looks for the backup location when a parent folder was renamed with the removed suffix instead of the file itself.
     */
    private File findPath(File removed) {
        // Climbs from removed toward the file-system root, collecting the names below the current
        // ancestor.
        File curr = removed;
        File parent = removed;
        final ArrayList<String> path = new ArrayList<String>();
        // The loop ends at the root, where getParentFile returns null.
        while ((parent = curr.getParentFile()) != null && !parent.equals(curr)) {
            path.add(0, curr.getName());
            if (!parent.exists()) {
                // The first missing ancestor is tried as a sibling with the suffix. If that
                // sibling does not exist, the climb continues upward.
                File rm = new File(parent.getParentFile(), parent.getName() + UPD_REMOVED);
                if (rm.exists()) {
                    // Goes back down through the collected names. A missing segment that lacks the
                    // suffix is retried with the suffix, and null is returned if that also fails.
                    for (final String s : path) {
                        rm = new File(rm, s);

                        if (!rm.exists()) {
                            if (!s.endsWith(UPD_REMOVED)) {
                                rm = new File(rm.getParentFile(), s + UPD_REMOVED);
                                if (!rm.exists()) {
                                    return null;
                                }
                            }
                        }
                        System.out.println(s);
                    }
                    // The result may still not exist when its last name already ended with the
                    // suffix, which is why the callers check exists().
                    return rm;
                }
            }
            curr = parent;
        }

        return null;

    }

    /**
     * Consumes exactly one line, the relative path.
     */
    public static DeleteFileOrFolder read(BufferedReader reader) throws IOException {
        return new DeleteFileOrFolder(reader.readLine());
    }
}
