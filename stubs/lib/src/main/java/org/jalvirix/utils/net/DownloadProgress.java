// Stand-in for the outside utility library: follows the bytes of a download.
package org.jalvirix.utils.net;

public class DownloadProgress {

    private long total  = -1;
    private long loaded = 0;

    public long getLoaded() {
        return loaded;
    }

    public long getTotal() {
        return total;
    }

    public void increaseLoaded(long bytes) {
        loaded += bytes;
    }

    public void setTotal(long total) {
        this.total = total;
    }
}
