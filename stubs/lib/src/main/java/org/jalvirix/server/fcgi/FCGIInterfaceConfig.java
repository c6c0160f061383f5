// Stand-in for the outside utility library: the settings of the FastCGI listener.
package org.jalvirix.server.fcgi;

import org.jalvirix.storage.config.ConfigInterface;
import org.jalvirix.storage.config.annotations.DefaultStringValue;

public interface FCGIInterfaceConfig extends ConfigInterface {

    @DefaultStringValue("127.0.0.1")
    String getBindAddress();
}
