// Stand-in for the outside utility library: an HTTP request that came in over FastCGI.
package org.jalvirix.server.fcgi;

import java.util.Map;

public class HTTPServerRequest {

    public static enum RequestMethod {
        GET,
        POST,
        HEAD,
        PUT,
        DELETE,
        OPTIONS,
        UNKNOWN
    }

    private final Map<String, String> params;
    private final byte[]              postData;

    /**
     * @param params
     *            the FastCGI parameters (REQUEST_URI, REQUEST_METHOD, ...)
     */
    public HTTPServerRequest(Map<String, String> params, byte[] postData) {
        this.params = params;
        this.postData = postData;
    }

    public byte[] getPostData() {
        return postData;
    }

    public RequestMethod getRequestMethod() {
        try {
            return RequestMethod.valueOf(String.valueOf(params.get("REQUEST_METHOD")));
        } catch (IllegalArgumentException e) {
            return RequestMethod.UNKNOWN;
        }
    }

    /**
     * @return the address of the client that the web server passes on, or null
     */
    public String getRemoteAddress() {
        return params.get("REMOTE_ADDR");
    }

    /**
     * @return the path of the request, without its query
     */
    public String getRequestURI() {
        String uri = params.get("REQUEST_URI");
        if (uri == null) {
            uri = params.get("SCRIPT_NAME");
        }
        if (uri == null) {
            return "";
        }
        int q = uri.indexOf('?');
        return q < 0 ? uri : uri.substring(0, q);
    }
}
