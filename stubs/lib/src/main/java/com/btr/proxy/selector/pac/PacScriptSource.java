// Stand-in for the proxy search library under its old package: where a PAC script comes from.
package com.btr.proxy.selector.pac;

public interface PacScriptSource extends com.github.markusbernhardt.proxy.selector.pac.PacScriptSource {
}
