package org.jalvirix.updatesys.client;

import java.io.File;
import java.util.ArrayList;

import org.jalvirix.utils.Application;
import org.jalvirix.utils.Files;

/**
 * Keeps the state of each application in getStorageBase() + applicationIdentifier below the application root: the
 * revision file rev, filelist.txt, revertlist.txt and failedCleanups.txt. These do not depend on the working
 * directory, since the UpdateClient constructor asks for them before it is set. The uid is kept in cfg/uid, temp files
 * in the temp folder. Relative paths of installed files are below the working directory.
 */
public class DefaultPathBuilder implements PathBuilder {

    /**
     * Pairs of relative path prefixes and their replacement, longest prefix first. fromRelPath replaces the first
     * prefix that matches.
     */
    protected ArrayList<String[]> replacerListSortedOnKeyLength = new ArrayList<String[]>();

    protected String getStorageBase() {
        return "cfg/versioninfo/";
    }

    protected File getStorageFile(UpdateClient updateClient, String name) {
        return Application.getResource(getStorageBase() + updateClient.getSetup().getApplicationIdentifier() + "/" + name);
    }

    public File getBackupFile(UpdateClient updateClient) {
        return getStorageFile(updateClient, "revertlist.txt");
    }

    public File getFailedCleanupsFile(UpdateClient updateClient) {
        return getStorageFile(updateClient, "failedCleanups.txt");
    }

    public File getFilelist(UpdateClient updateClient) {
        return getStorageFile(updateClient, "filelist.txt");
    }

    public File getRevisionFile(UpdateClient updateClient) {
        return getStorageFile(updateClient, "rev");
    }

    public File getServerOptionsFilePath(UpdateClient updateClient) {
        return getStorageFile(updateClient, "serverOptions.json");
    }

    /**
     * Without .json, as JsonConfig.create takes it.
     */
    public String getOptionalConfigPath(UpdateClient updateClient) {
        return getStorageFile(updateClient, "extensions").getAbsolutePath();
    }

    public File getTmpFolder(UpdateClient updateClient) {
        return new File(Application.getTemp(), "update");
    }

    public File getUIDFile(UpdateClient updateClient) {
        return Application.getResource("cfg/uid");
    }

    public File fromRelPath(UpdateClient updateClient, String path) {
        for (String[] replacer : replacerListSortedOnKeyLength) {
            if (path.startsWith(replacer[0])) {
                path = replacer[1] + path.substring(replacer[0].length());
                break;
            }
        }
        return new File(updateClient.getWorkingDirectory(), path);
    }

    public String toRelPath(UpdateClient updateClient, File path) {
        return Files.getRelativePath(updateClient.getWorkingDirectory(), path);
    }

}
