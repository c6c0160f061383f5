// Stand-in for the proxy search library under its old package: hands on to the served fork.
package com.btr.proxy.search;

import java.net.ProxySelector;

public class ProxySearch {

    private final com.github.markusbernhardt.proxy.ProxySearch search;

    private ProxySearch(com.github.markusbernhardt.proxy.ProxySearch search) {
        this.search = search;
    }

    /**
     * @return a search through the system's proxy settings (environment, desktop, browser)
     */
    public static ProxySearch getDefaultProxySearch() {
        return new ProxySearch(com.github.markusbernhardt.proxy.ProxySearch.getDefaultProxySearch());
    }

    /**
     * @return the selector of the proxies found, or null when none was found
     */
    public ProxySelector getProxySelector() {
        return search.getProxySelector();
    }
}
