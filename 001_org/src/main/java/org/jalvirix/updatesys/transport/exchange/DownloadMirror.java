/*
 * One download location, given as a priority and a URL.
 */
package org.jalvirix.updatesys.transport.exchange;

import org.jalvirix.storage.Storable;

public class DownloadMirror implements Storable {
    private int    priority;
    private String url;

    private DownloadMirror() {
    }

    public DownloadMirror(int priority, String url) {
        super();
        this.priority = priority;
        this.url = url;
    }

    public int getPriority() {
        return priority;
    }

    public String getUrl() {
        return url;
    }

    public void setPriority(int p) {
        this.priority = p;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * Produces "priority,url", for example "100,<url>"; DownloadUrlList.parse reads this form back
     * by splitting at the first comma.
     */
    @Override
    public String toString() {
        return this.getPriority() + "," + this.getUrl();
    }

}
