/*
 * Client-update settings read from config: the download URLs, the minimum accepted client
 * revision, and the hash sent to outdated clients in the ClientUpdate and ClientUpdateHash
 * headers.
 */
package org.jalvirix.update.server.fcgi;

import org.jalvirix.storage.Storable;

public class ClientInfo implements Storable {
    private String[] urls;
    private int      revision;
    private String   hash;

    public String getHash() {
        return hash;
    }

    public int getRevision() {
        return revision;
    }

    public String[] getUrls() {
        return urls;
    }

    public void setHash(final String hash) {
        this.hash = hash;
    }

    public void setRevision(final int revision) {
        this.revision = revision;
    }

    public void setUrls(final String[] urls) {
        this.urls = urls;
    }

}
