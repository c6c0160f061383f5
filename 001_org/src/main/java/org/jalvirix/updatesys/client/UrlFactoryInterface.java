/*
 * Builds the request URL for a data exchange and takes modifiers that may rewrite each URL built.
 */
package org.jalvirix.updatesys.client;

import java.net.URL;

import org.jalvirix.updatesys.transport.DataExchange;

public interface UrlFactoryInterface {

    URL createUrl(DataExchange<?> dataExchange);

    void addModifier(UrlModifier urlModifier);

}
