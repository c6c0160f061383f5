/*
 * Receives download progress as a total size and the number of bytes loaded so far.
 */
package org.jalvirix.updatesys.client.http;

public interface ProgressCallback {

    public void updateTotalBytes(long size);

    public void updateLoadedBytes(long loaded);

}
