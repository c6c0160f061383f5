/*
 * Installer action for a file or folder that the update added. revert deletes it recursively and
 * fails if it still exists afterwards. cleanup only records the path in the file list, and only
 * when a list is given. read takes the path from a single line.
 */
package org.jalvirix.updatesys.client.install;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;

import org.jalvirix.updatesys.client.FileList;
import org.jalvirix.updatesys.client.UpdateClient;
import org.jalvirix.updatesys.transport.exchange.ClientOptions;
import org.jalvirix.utils.Files;

public class NewFileInstallAction extends InstallerAction {
    public static final String ID = "NEW";
    private String file;

    
    public NewFileInstallAction(String file) {
        this.file = file;

    }
    
    public String getFile() {
        return file;
    }

    public static InstallerAction read(BufferedReader reader) throws IOException {
        return new NewFileInstallAction(reader.readLine());
    }

    @Override
    public void revert(UpdateClient client) throws RevertException {
        // The path is resolved through the path builder, and missing paths are skipped without
        // error.
        File fileOrFolder = client.getPathBuilder().fromRelPath(client, file);
        logger.info("Revert " + fileOrFolder);
        try {
            if (fileOrFolder.exists()) {
                logger.info("Delete " + fileOrFolder);
                Files.deleteRecursiv(fileOrFolder);
            }
        } catch (IOException e) {
            throw new RevertException(e);
        }
        // Checked again so that a path which survived deletion still fails the revert.
        if (fileOrFolder.exists()) {

            throw new RevertException("Could not delete file: " + fileOrFolder);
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
    public void cleanup(final UpdateClient client, FileList filelist, HashMap<String, ClientOptions> clientOptionsMap) throws CleanupException {
        if (filelist != null) {
            try {
                // Exceptions from resolving or recording the path are wrapped in a
                // CleanupException, so the caller deals with a single checked type.
                filelist.addFile(client.convertRelPath(file));
            } catch (Exception e) {
                throw new CleanupException(e);
            }
        }
    }

}
