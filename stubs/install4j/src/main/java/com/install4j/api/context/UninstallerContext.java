// Plain stand-in for the installer builder's API, which no registry serves: the context of an uninstall.
package com.install4j.api.context;

public interface UninstallerContext extends Context {
}
