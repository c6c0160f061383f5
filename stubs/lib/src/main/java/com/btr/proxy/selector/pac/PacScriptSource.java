// Stand-in for the PAC proxy library under its old package: the source of a PAC script.
package com.btr.proxy.selector.pac;

import java.io.IOException;

public interface PacScriptSource {

    String getScriptContent() throws IOException;

    boolean isScriptValid();
}
