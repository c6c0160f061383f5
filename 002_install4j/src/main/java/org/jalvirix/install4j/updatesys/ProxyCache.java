package org.jalvirix.install4j.updatesys;

import java.util.HashMap;
import java.util.List;

import org.jalvirix.utils.net.httpconnection.HTTPProxy;

/**
 * Proxy cache the web installer's proxy selectors share: the proxies found for a server, by host.
 */
public class ProxyCache extends HashMap<String, List<HTTPProxy>> {

    private static final long serialVersionUID = 1L;
}
