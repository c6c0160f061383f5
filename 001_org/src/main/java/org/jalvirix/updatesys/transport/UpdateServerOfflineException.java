package org.jalvirix.updatesys.transport;

/**
 * The update server did not answer itself (for example 502, 503 or 404 without its JCGI header), so the next server
 * may be tried.
 */
public class UpdateServerOfflineException extends TransportException {

    public UpdateServerOfflineException(Throwable cause) {
        super(cause);
    }

}
