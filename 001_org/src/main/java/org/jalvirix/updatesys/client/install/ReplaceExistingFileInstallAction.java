/*
 * Installer action for a file replaced by the update. The previous content is kept at from and the
 * installed file is at to. revert deletes to and moves from back into its place. cleanup deletes
 * the kept copy and then records to in the file list. read takes two lines, from and then to.
 */
package org.jalvirix.updatesys.client.install;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;

import org.jalvirix.updatesys.client.FileList;
import org.jalvirix.updatesys.client.LocalIOException;
import org.jalvirix.updatesys.client.UpdateClient;
import org.jalvirix.updatesys.transport.exchange.ClientOptions;

public class ReplaceExistingFileInstallAction extends InstallerAction {
    public static final String ID = "MODIFY";
    private String from;
    private String to;

    public ReplaceExistingFileInstallAction(String from, String to) {
        this.from = from;
        this.to = to;
    }

    public static ReplaceExistingFileInstallAction read(BufferedReader reader) throws IOException {
        return new ReplaceExistingFileInstallAction(reader.readLine(), reader.readLine());
    }

    @Override
    public void revert(UpdateClient client) throws RevertException {
        File toFile = client.getPathBuilder().fromRelPath(client, to);
        File fromFile = client.getPathBuilder().fromRelPath(client, from);
        // Checked before anything is deleted, so the installed file survives when no backup
        // exists.
        if (!fromFile.exists()) {
            throw new RevertException("Could not restore " + toFile + " " + fromFile + " does not exist");
        }
        toFile.delete();
        try {
            // A failed move becomes a RevertException that names to and wraps the cause.
            UpdateClient.move(fromFile, toFile);
        } catch (LocalIOException e) {
            throw new RevertException(e, "Could not restore " + toFile);
        }
    }

    @Override
    public String getID() {
        return ID;
    }

    @Override
    public String[] getParameters() {
        return new String[] { from, to };
    }

    @Override
    public void cleanup(UpdateClient client, FileList filelist, HashMap<String, ClientOptions> clientOptionsMap) throws CleanupException {
        File fromFile = client.convertRelPath(from);
        // File.delete returns false when from is missing or cannot be removed. Either way, cleanup
        // fails before the file list changes.
        if (!fromFile.delete()) {
            throw new CleanupException("Could not cleanup backup files: " + fromFile);
        }
        if (filelist != null) {
            try {
                // Any failure in resolving or recording to is wrapped in a CleanupException.
                filelist.addFile(client.convertRelPath(to));
            } catch (Exception e) {
                throw new CleanupException(e);
            }
        }

    }

}
