// Stand-in for the PAC proxy library under its old package: detects the system's proxy settings, handed on to the served proxy-vole fork.
package com.btr.proxy.search;

public class ProxySearch {

    private final com.github.markusbernhardt.proxy.ProxySearch search;

    private ProxySearch(com.github.markusbernhardt.proxy.ProxySearch search) {
        this.search = search;
    }

    public static ProxySearch getDefaultProxySearch() {
        return new ProxySearch(com.github.markusbernhardt.proxy.ProxySearch.getDefaultProxySearch());
    }

    /**
     * @return the selector of the detected settings, or null when none were found
     */
    public java.net.ProxySelector getProxySelector() {
        return search.getProxySelector();
    }
}
