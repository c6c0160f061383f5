package org.jalvirix.updatesys.client.extensions;

import org.jalvirix.storage.config.ConfigInterface;

/**
 * The extension ids that ExtensionManager keeps: installed ones and pending install and uninstall requests.
 */
public interface ExtensionsStorage extends ConfigInterface {

    String[] getInstalled();

    void setInstalled(String[] ids);

    String[] getRequestedInstalls();

    void setRequestedInstalls(String[] ids);

    String[] getRequestedUninstalls();

    void setRequestedUninstalls(String[] ids);

}
