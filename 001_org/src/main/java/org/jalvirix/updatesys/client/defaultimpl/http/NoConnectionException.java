package org.jalvirix.updatesys.client.defaultimpl.http;

import org.jalvirix.updatesys.transport.TransportException;

/**
 * No connection could be made, directly or through any proxy.
 */
public class NoConnectionException extends TransportException {

    public NoConnectionException(String message) {
        super(message);
    }

    public NoConnectionException(Throwable cause) {
        super(cause);
    }

    public NoConnectionException(String message, Throwable cause) {
        super(message, cause);
    }

}
