package org.jalvirix.updatesys.client;

import org.jalvirix.updatesys.client.http.HttpClientInterface;
import org.jalvirix.utils.logging2.LogInterface;

/**
 * Creates the parts an UpdateClient works with. The logger is created first, then the path builder, the HTTP client
 * and the URL builder.
 */
public interface ImplBuilder {

    LogInterface createLogger(UpdateClient updateClient);

    PathBuilder createPathbuilder(UpdateClient updateClient);

    HttpClientInterface createHTTPClient(UpdateClient updateClient);

    UrlFactoryInterface createUrlBuilder(UpdateClient updateClient);

}
