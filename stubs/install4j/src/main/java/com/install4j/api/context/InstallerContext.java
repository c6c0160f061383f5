// Plain stand-in for the installer builder's API, which no registry serves: the context of an install.
package com.install4j.api.context;

public interface InstallerContext extends Context {
}
