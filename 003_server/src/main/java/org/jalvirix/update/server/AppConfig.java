/*
 * Per-app settings stored as JSON: the branch folder names that App scans and the spread servers
 * it returns. Branches default to an empty array, so a fresh config has none.
 */
package org.jalvirix.update.server;

import org.jalvirix.storage.Storable;

public class AppConfig implements Storable {
    private String[] branches = new String[] {};
    private SpreadServer[] spreadServer;

    public AppConfig() {
    }

    public String[] getBranches() {
        return branches;
    }

    public SpreadServer[] getSpreadServer() {

        return spreadServer;
    }

    public void setBranches(String[] branches) {
        this.branches = branches;

    }

    public void setSpreadServer(SpreadServer[] spreadServer) {
        this.spreadServer = spreadServer;

    }

}
