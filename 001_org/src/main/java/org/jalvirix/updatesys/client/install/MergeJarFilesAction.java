/*
 * Installer action for a jar at to, with an earlier jar kept at from and a side file at to plus
 * ".updJarDiff". revert deletes to and the side file and moves from back to to. cleanup deletes
 * from and records to in the file list. read takes two lines, from and then to.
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

public class MergeJarFilesAction extends InstallerAction {

    public static final String ID = "JARMERGE";
    private String from;
    private String to;

    public MergeJarFilesAction(String from, String to) {
        this.from = from;
        this.to = to;
    }

    public static MergeJarFilesAction read(BufferedReader reader) throws IOException {
        return new MergeJarFilesAction(reader.readLine(), reader.readLine());
    }

    @Override
    public void revert(UpdateClient client) throws RevertException {
        File toFile = client.getPathBuilder().fromRelPath(client, to);
        final File diffFile = client.getPathBuilder().fromRelPath(client, to + ".updJarDiff");
        File fromFile = client.getPathBuilder().fromRelPath(client, from);

        // With to present and from gone, there is nothing to restore, so only the side file is
        // removed.
        if (toFile.exists() && !fromFile.exists()) {
            // nothing changed

            diffFile.delete();
            return;
        }
        // delete merged file
        toFile.delete();
        diffFile.delete();
        // Reached when to is missing or from exists. If from is also missing here, nothing can be
        // restored.
        if (!fromFile.exists()) {
            throw new RevertException("Cannot Revert. " + fromFile + " does not exist");
        }

        try {
            UpdateClient.move(fromFile, toFile);
        } catch (LocalIOException e) {
            throw new RevertException(e, "Could not move " + fromFile + " to " + toFile);
        }

        // The move is checked afterwards, so a move that did not produce to still fails the
        // revert.
        if (!toFile.exists()) {
            throw new RevertException("Could not restore " + toFile);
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
        // File.delete also returns false when from is already gone. In that case the exception is
        // thrown before the file list is touched.
        if (!fromFile.delete()) {
            throw new CleanupException("Could not cleanup backup files: " + fromFile);
        }
        if (filelist != null) {
            try {

                // Any failure in resolving or recording the path is wrapped in a CleanupException.
                filelist.addFile(client.convertRelPath(to));
            } catch (Exception e) {
                throw new CleanupException(e);
            }
        }

    }

}
