package org.jalvirix.updatesys.client.http;

import org.jalvirix.updatesys.transport.TransportException;

/**
 * The proxy selector could not give a proxy for a request.
 */
public class ProxySelectorException extends TransportException {

    public ProxySelectorException(Throwable cause) {
        super(cause);
    }

}
