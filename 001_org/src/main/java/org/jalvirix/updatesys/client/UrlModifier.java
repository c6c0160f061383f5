package org.jalvirix.updatesys.client;

/**
 * Rewrites a request URL built by the UrlFactoryInterface.
 */
public interface UrlModifier {

    String run(String url);

}
