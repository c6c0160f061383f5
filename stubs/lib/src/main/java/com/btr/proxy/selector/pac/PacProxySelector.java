// Stand-in for the proxy search library under its old package: selects proxies by a PAC script, through the served fork.
package com.btr.proxy.selector.pac;

public class PacProxySelector extends com.github.markusbernhardt.proxy.selector.pac.PacProxySelector {

    public PacProxySelector(PacScriptSource source) {
        super(source);
    }
}
