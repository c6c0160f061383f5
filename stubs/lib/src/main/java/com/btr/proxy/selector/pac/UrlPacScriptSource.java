// Stand-in for the PAC proxy library under its old package: a PAC script loaded from a URL, handed on to the served proxy-vole fork.
package com.btr.proxy.selector.pac;

import java.io.IOException;

public class UrlPacScriptSource implements PacScriptSource {

    final com.github.markusbernhardt.proxy.selector.pac.UrlPacScriptSource source;

    public UrlPacScriptSource(String url) {
        source = new com.github.markusbernhardt.proxy.selector.pac.UrlPacScriptSource(url);
    }

    public String getScriptContent() throws IOException {
        return source.getScriptContent();
    }

    public boolean isScriptValid() {
        return source.isScriptValid();
    }
}
