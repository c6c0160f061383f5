package org.jalvirix.install4j.updatesys;

import java.util.HashSet;

import org.jalvirix.utils.net.httpconnection.HTTPProxy;

/**
 * Proxy cache the web installer's proxy selectors share: the proxies that reached every server.
 */
public class AllSuccessCache extends HashSet<HTTPProxy> {

    private static final long serialVersionUID = 1L;
}
