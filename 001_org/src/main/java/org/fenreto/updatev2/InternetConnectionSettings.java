/*
 * Declares the connection settings read through the config system: HTTP connect and read timeouts
 * in milliseconds, which default to 20 and 60 seconds, a custom proxy list and a local PAC script.
 */
package org.fenreto.updatev2;

import java.util.ArrayList;

import org.jalvirix.storage.config.ConfigInterface;
import org.jalvirix.storage.config.annotations.DefaultIntValue;

/**
 * Connection settings shared with the application (cfg/org.fenreto.settings.InternetConnectionSettings.json).
 */
public interface InternetConnectionSettings extends ConfigInterface {

    @DefaultIntValue(20000)
    int getHttpConnectTimeout();

    @DefaultIntValue(60000)
    int getHttpReadTimeout();

    ArrayList<ProxyData> getCustomProxyList();

    String getLocalPacScript();
}
