package org.fenreto.updatev2;

import org.jalvirix.storage.Storable;
import org.jalvirix.utils.net.httpconnection.HTTPProxyStorable;

/**
 * One entry of the custom proxy list: the proxy (or a PAC address), on or off, and the hosts it is for.
 */
public class ProxyData implements Storable {

    private HTTPProxyStorable proxy;
    private boolean           enabled = true;
    private boolean           pac;
    private FilterList        filter;

    public HTTPProxyStorable getProxy() {
        return proxy;
    }

    public void setProxy(HTTPProxyStorable proxy) {
        this.proxy = proxy;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isPac() {
        return pac;
    }

    public void setPac(boolean pac) {
        this.pac = pac;
    }

    public FilterList getFilter() {
        return filter;
    }

    public void setFilter(FilterList filter) {
        this.filter = filter;
    }
}
