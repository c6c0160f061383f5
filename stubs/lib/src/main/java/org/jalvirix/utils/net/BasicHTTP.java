// Stand-in for the outside utility library: the exceptions of a failed HTTP request, each with its connection.
package org.jalvirix.utils.net;

import java.io.IOException;

import org.jalvirix.utils.net.httpconnection.HTTPConnection;

public class BasicHTTP {

    public static class BasicHTTPException extends IOException {

        private final HTTPConnection connection;

        public BasicHTTPException(HTTPConnection connection, Throwable cause) {
            super(cause);
            this.connection = connection;
        }

        public BasicHTTPException(HTTPConnection connection, String message) {
            super(message);
            this.connection = connection;
        }

        public HTTPConnection getConnection() {
            return connection;
        }
    }

    /**
     * the server answered with a code the request did not expect
     */
    public static class InvalidResponseCode extends BasicHTTPException {

        public InvalidResponseCode(HTTPConnection connection) {
            super(connection, "Invalid response code " + connection.getResponseCode());
        }

        public int getCode() {
            return getConnection().getResponseCode();
        }
    }

    /**
     * the server did not resume at the asked position
     */
    public static class BadRangeResponse extends BasicHTTPException {

        public BadRangeResponse(HTTPConnection connection) {
            super(connection, "Bad range response " + connection.getResponseCode());
        }
    }
}
