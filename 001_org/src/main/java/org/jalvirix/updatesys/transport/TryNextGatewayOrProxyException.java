package org.jalvirix.updatesys.transport;

/**
 * The failure came from the way to the server (no connection, or a proxy that wants authentication), so the next
 * proxy or gateway may be tried.
 */
public class TryNextGatewayOrProxyException extends TransportException {

    public TryNextGatewayOrProxyException(Throwable cause) {
        super(cause);
    }

}
