/*
 * Declares the HTTP operations the update client uses: downloading a URL into a file with progress
 * reports, fetching a URL into memory, cancelling, and getting or replacing the proxy selector.
 */
package org.jalvirix.updatesys.client.http;

import java.io.File;
import java.net.URL;

import org.jalvirix.updatesys.transport.TransportException;

public interface HttpClientInterface {

    public abstract void cancel();

    public abstract String download(URL url, File writenew, ProgressCallback callback) throws TransportException, InterruptedException;

    public abstract byte[] get(URL url) throws TransportException, InterruptedException;

    public abstract ProxySelectorInterface getProxySelector();

    public abstract void setProxySelector(ProxySelectorInterface proxySelector);

}
