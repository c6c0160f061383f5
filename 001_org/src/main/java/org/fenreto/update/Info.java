/*
 * Holds an app ID, source and destination revisions, a timestamp, a file name, a jar-merge flag
 * and three extension lists (to install, to uninstall and installed), exposed as plain get/set
 * pairs for use as a Storable.
 */
package org.fenreto.update;

import java.util.ArrayList;

import org.jalvirix.storage.Storable;

public class Info implements Storable {

    public String getAppID() {
        return appID;
    }

    public void setAppID(String appID) {
        this.appID = appID;
    }

    public boolean isJarMerge() {
        return jarMerge;
    }

    public void setJarMerge(boolean jarMerge) {
        this.jarMerge = jarMerge;
    }

    private String appID;
    private boolean jarMerge;

    /**
     * No-argument constructor for Storable. A new instance starts with the defaults set in the
     * field initializers below.
     */
    public Info(/* Storable */) {

    }

    public int getDestRevision() {
        return destRevision;
    }

    public void setDestRevision(int destRevision) {
        this.destRevision = destRevision;
    }

    public int getSourceRevision() {
        return sourceRevision;
    }

    public void setSourceRevision(int sourceRevision) {
        this.sourceRevision = sourceRevision;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    /**
     * The getters return the stored list itself, not a copy, so changes made by a caller show up
     * in this object.
     */
    public ArrayList<String> getInstallExtensions() {
        return installExtensions;
    }

    public void setInstallExtensions(ArrayList<String> installExtensions) {
        this.installExtensions = installExtensions;
    }

    public ArrayList<String> getUninstallExtensions() {
        return uninstallExtensions;
    }

    public void setUninstallExtensions(ArrayList<String> uninstallExtensions) {
        this.uninstallExtensions = uninstallExtensions;
    }

    /**
     * Revisions and the timestamp start at -1, so a value never set differs from 0. The lists and
     * the file name start as null until set.
     */
    private int                destRevision      = -1;
    private int                sourceRevision    = -1;
    private long               timestamp         = -1;
    private ArrayList<String>  installExtensions;
    private ArrayList<String>  uninstallExtensions;
    private String             file;
    private ArrayList<String>  installedExtensions;

    public ArrayList<String> getInstalledExtensions() {
        return installedExtensions;
    }

    public void setInstalledExtensions(ArrayList<String> installedExtensions) {
        this.installedExtensions = installedExtensions;
    }

    public String getFile() {
        return file;
    }

    public void setFile(String file) {
        this.file = file;
    }

}
