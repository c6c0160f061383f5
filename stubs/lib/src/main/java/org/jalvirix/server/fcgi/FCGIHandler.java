// Stand-in for the outside utility library: answers the requests that an FCGIInterface receives.
package org.jalvirix.server.fcgi;

public interface FCGIHandler {

    void onRequest(HTTPServerRequest request, HTTPServerResponse response);
}
