/*
 * Exchange that requests a uid. There is no post data. The response bytes are decoded as UTF-8,
 * and that string is what getResponseObject returns.
 */
package org.jalvirix.updatesys.transport;

import java.io.UnsupportedEncodingException;

public class UID implements DataExchange<String> {

    private String uid;

    @Override
    public void parseServerResponse(byte[] buffer) throws TransportException {
        try {
            uid = new String(buffer, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new TransportException(e);
        }

    }

    @Override
    public String getResponseObject() {
        return uid;
    }

    @Override
    public byte[] getPostData() throws TransportException {
        return null;
    }

    @Override
    public String buildCustomURL() {

        // Appending the current millisecond time makes the request URL differ between calls.
        return "uid?" + System.currentTimeMillis();

    }

}
