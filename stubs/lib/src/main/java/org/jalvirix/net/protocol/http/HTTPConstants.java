// Stand-in for the outside utility library: HTTP constants.
package org.jalvirix.net.protocol.http;

public class HTTPConstants {

    public static enum ResponseCode {
        SUCCESS_OK(200, "OK"),
        SUCCESS_PARTIAL_CONTENT(206, "Partial Content"),
        ERROR_BAD_REQUEST(400, "Bad Request"),
        ERROR_FORBIDDEN(403, "Forbidden"),
        ERROR_NOT_FOUND(404, "Not Found"),
        PROXY_AUTH_REQUIRED(407, "Proxy Authentication Required"),
        ERROR_RANGE_NOT_SUPPORTED(416, "Requested Range Not Satisfiable"),
        SERVERERROR_INTERNAL(500, "Internal Server Error"),
        SERVERERROR_SERVICE_UNAVAILABLE(503, "Service Unavailable");

        private final int    code;
        private final String description;

        private ResponseCode(int code, String description) {
            this.code = code;
            this.description = description;
        }

        public int getCode() {
            return code;
        }

        public String getDescription() {
            return description;
        }

        /**
         * @return the constant of code, or null for a code this list does not know
         */
        public static ResponseCode get(int code) {
            for (ResponseCode c : values()) {
                if (c.code == code) {
                    return c;
                }
            }
            return null;
        }
    }
}
