// Stand-in for the outside utility library: counts the bytes of a running download.
package org.jalvirix.utils.net;

public class DownloadProgress {

    private volatile long loaded = 0;
    private volatile long total  = -1;

    public void increaseLoaded(long increase) {
        loaded += increase;
    }

    /**
     * called with each block read, before increaseLoaded
     */
    public void onBytesLoaded(byte[] b, int len) {
    }

    public long getLoaded() {
        return loaded;
    }

    public void setLoaded(long loaded) {
        this.loaded = loaded;
    }

    public void setTotal(long total) {
        this.total = total;
    }
}
