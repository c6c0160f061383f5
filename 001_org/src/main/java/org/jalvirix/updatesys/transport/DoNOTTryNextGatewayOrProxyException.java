package org.jalvirix.updatesys.transport;

/**
 * The failure ends the search for another proxy or gateway.
 */
public class DoNOTTryNextGatewayOrProxyException extends TransportException {

    public DoNOTTryNextGatewayOrProxyException(Throwable cause) {
        super(cause);
    }

}
