/*
 * Config interface for the update HTTP client: connect and read timeouts, defaulting through
 * annotations to 10000 and 30000, and an optional stored proxy that ProxySelectorImpl turns into
 * its custom proxy.
 */
package org.jalvirix.updatesys.client.defaultimpl.http;

import org.jalvirix.storage.config.ConfigInterface;
import org.jalvirix.storage.config.annotations.DefaultIntValue;
import org.jalvirix.utils.net.httpconnection.HTTPProxyStorable;

public interface UpdateHttpClientOptions extends ConfigInterface {

    @DefaultIntValue(10000)
    public int getConnectTimeout();

    public HTTPProxyStorable getProxy();

    @DefaultIntValue(30000)
    public int getReadTimeout();

    public void setConnectTimeout(int length);

    public void setProxy(HTTPProxyStorable proxyData);

    public void setReadTimeout(int newReadTimeout);

}
