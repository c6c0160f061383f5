package org.jalvirix.install4j.updatesys;

import java.util.HashMap;
import java.util.HashSet;

import org.jalvirix.utils.net.httpconnection.HTTPProxy;

/**
 * Proxy cache the web installer's proxy selectors share: the proxies that reached a server, by host.
 */
public class SuccessCache extends HashMap<String, HashSet<HTTPProxy>> {

    private static final long serialVersionUID = 1L;
}
