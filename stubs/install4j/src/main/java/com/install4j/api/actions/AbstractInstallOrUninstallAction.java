// Plain stand-in for the installer builder's API, which no registry serves: an action that runs when installing and when uninstalling.
package com.install4j.api.actions;

import com.install4j.api.context.InstallerContext;
import com.install4j.api.context.UninstallerContext;
import com.install4j.api.context.UserCanceledException;

public abstract class AbstractInstallOrUninstallAction implements Action {

    public abstract boolean install(InstallerContext context) throws UserCanceledException;

    public abstract boolean uninstall(UninstallerContext context) throws UserCanceledException;

    public void rollback(InstallerContext context) {
    }
}
