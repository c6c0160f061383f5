// Stand-in for the PAC proxy library under its old package: selects proxies by a PAC script, handed on to the served proxy-vole fork.
package com.btr.proxy.selector.pac;

import java.io.IOException;
import java.net.Proxy;
import java.net.SocketAddress;
import java.net.URI;
import java.util.List;

public class PacProxySelector extends java.net.ProxySelector {

    private final com.github.markusbernhardt.proxy.selector.pac.PacProxySelector selector;

    public PacProxySelector(final PacScriptSource source) {
        selector = new com.github.markusbernhardt.proxy.selector.pac.PacProxySelector(new com.github.markusbernhardt.proxy.selector.pac.PacScriptSource() {

            public String getScriptContent() throws IOException {
                return source.getScriptContent();
            }

            public boolean isScriptValid() {
                return source.isScriptValid();
            }

            public String getName() {
                return String.valueOf(source);
            }
        });
    }

    @Override
    public List<Proxy> select(URI uri) {
        return selector.select(uri);
    }

    @Override
    public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {
        selector.connectFailed(uri, sa, ioe);
    }
}
