// Stand-in for the outside utility library: one HTTP header.
package org.jalvirix.server.fcgi;

public class HTTPHeader {

    private final String key;
    private final String value;

    public HTTPHeader(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }
}
