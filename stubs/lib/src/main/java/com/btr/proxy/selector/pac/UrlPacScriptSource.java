// Stand-in for the proxy search library under its old package: a PAC script loaded from a URL, through the served fork.
package com.btr.proxy.selector.pac;

public class UrlPacScriptSource extends com.github.markusbernhardt.proxy.selector.pac.UrlPacScriptSource implements PacScriptSource {

    public UrlPacScriptSource(String url) {
        super(url);
    }
}
