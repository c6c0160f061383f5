package org.jalvirix.update.exchange;

import org.jalvirix.storage.Storable;

/**
 * A download location of a package, with the hash and size that a download from it must match.
 */
public class Mirror implements Storable {

    private String url;
    private String hash;
    private long   size;

    public Mirror() {
    }

    public Mirror(String url, String hash, long size) {
        this.url = url;
        this.hash = hash;
        this.size = size;
    }

    public String getHash() {
        return hash;
    }

    public long getSize() {
        return size;
    }

    public String getUrl() {
        return url;
    }

    public void setHash(String hash) {
        this.hash = hash;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    @Override
    public String toString() {
        return url;
    }
}
