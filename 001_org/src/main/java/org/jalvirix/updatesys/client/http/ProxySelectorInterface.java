/*
 * Chooses proxies for a URL and is consulted when a proxy asks for authentication, when no
 * connection succeeds, and when one does.
 */
package org.jalvirix.updatesys.client.http;

import java.net.URL;
import java.util.List;

import org.jalvirix.utils.net.httpconnection.HTTPProxy;

public interface ProxySelectorInterface {
    public List<HTTPProxy> getProxies(URL url);

    public HTTPProxy updateProxyAuth(int authRetry, HTTPProxy proxy, List<String> authHeaders, URL url);

    public HTTPProxy onNoConnection(List<HTTPProxy> proxies, URL url);

    public boolean onSuccess(URL url, HTTPProxy proxy);

}
