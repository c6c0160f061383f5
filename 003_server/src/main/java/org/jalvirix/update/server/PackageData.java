package org.jalvirix.update.server;

import java.util.ArrayList;

import org.jalvirix.storage.Storable;
import org.jalvirix.update.exchange.Mirror;

public class PackageData implements Storable {

    private String app;
    private String branch;
    private String hash;
    private ArrayList<Mirror> mirrors;
    private String status;

    public PackageData() {

    }

    /**
     * @param status
     * @param app
     * @param branch
     * @param hash
     * @param mirrors
     */
    public PackageData(String status, String app, String branch, String hash, ArrayList<Mirror> mirrors) {
        this.app = app;
        this.branch = branch;
        this.hash = hash;
        this.status = status;
        this.mirrors = mirrors;
    }

    /**
     * @return the app
     */
    public String getApp() {
        return app;
    }

    /**
     * @return the branch
     */
    public String getBranch() {
        return branch;
    }

    /**
     * @return the hash
     */
    public String getHash() {
        return hash;
    }

    /**
     * @return the mirrors
     */
    public ArrayList<Mirror> getMirrors() {
        return mirrors;
    }

    /**
     * @return the status
     */
    public String getStatus() {
        return status;
    }

    /**
     * @param app
     *            the app to set
     */
    public void setApp(String app) {
        this.app = app;
    }

    /**
     * @param branch
     *            the branch to set
     */
    public void setBranch(String branch) {
        this.branch = branch;
    }

    /**
     * @param hash
     *            the hash to set
     */
    public void setHash(String hash) {
        this.hash = hash;
    }

    /**
     * @param mirrors
     *            the mirrors to set
     */
    public void setMirrors(ArrayList<Mirror> mirrors) {
        this.mirrors = mirrors;
    }

    /**
     * @param status
     *            the status to set
     */
    public void setStatus(String status) {
        this.status = status;
    }

}
