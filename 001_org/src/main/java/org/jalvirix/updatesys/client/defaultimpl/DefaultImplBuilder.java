/*
 * Default ImplBuilder that gives an UpdateClient its standard parts: an HTTP client using the
 * client's logger, a UrlFactoryImpl, a DefaultPathBuilder and a console logger.
 */
package org.jalvirix.updatesys.client.defaultimpl;

import org.jalvirix.updatesys.client.DefaultPathBuilder;
import org.jalvirix.updatesys.client.ImplBuilder;
import org.jalvirix.updatesys.client.PathBuilder;
import org.jalvirix.updatesys.client.UpdateClient;
import org.jalvirix.updatesys.client.UrlFactoryInterface;
import org.jalvirix.updatesys.client.defaultimpl.http.HttpClientImpl;
import org.jalvirix.updatesys.client.http.HttpClientInterface;
import org.jalvirix.utils.logging2.LogInterface;

public class DefaultImplBuilder implements ImplBuilder {

    public HttpClientInterface createHTTPClient(UpdateClient updateClient) {
        return new HttpClientImpl(updateClient.getLogger());
    }

    public UrlFactoryInterface createUrlBuilder(UpdateClient updateClient) {
        // The factory reads the signature key and application identifier from the client's setup
        // at construction, so later changes to those values don't reach it.
        return new UrlFactoryImpl(updateClient);
    }

    public LogInterface createLogger(UpdateClient updateClient) {

        // Info and fine messages both go to standard output with a ">>" prefix, so the two levels
        // look the same; throwables print their stack trace to standard error.
        return new LogInterface() {

            @Override
            public void info(String string) {
                System.out.println(">> " + string);

            }

            @Override
            public void log(Throwable e) {
                e.printStackTrace();

            }

            @Override
            public void fine(String string) {
                System.out.println(">> " + string);
            }
        };
    }

    @Override
    public PathBuilder createPathbuilder(UpdateClient updateClient) {
        return new DefaultPathBuilder();
    }

}
