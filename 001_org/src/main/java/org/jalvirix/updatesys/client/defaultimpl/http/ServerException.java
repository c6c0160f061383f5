package org.jalvirix.updatesys.client.defaultimpl.http;

import org.jalvirix.updatesys.transport.TransportException;

/**
 * The update server program itself answered with an error (its JCGI header was set).
 */
public class ServerException extends TransportException {

    public ServerException(Throwable cause) {
        super(cause);
    }

}
