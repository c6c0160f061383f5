/*
 * A DataExchange that sends the client's current revision as the rev parameter and posts nothing.
 * It returns itself as the response object, so the caller reads the parsed ids through list() on
 * the same instance after the exchange.
 */
package org.jalvirix.updatesys.client;

import java.io.UnsupportedEncodingException;
import java.util.List;

import org.jalvirix.updatesys.transport.DataExchange;
import org.jalvirix.updatesys.transport.TransportException;
import org.jalvirix.updatesys.transport.exchange.IDsResponse;

/**
 * Asks the server for the ids of the optional extensions of the application (request ids?...).
 */
public class Ids implements DataExchange<Ids> {
    private final UpdateClient updateClient;
    private IDsResponse        response;

    public Ids(UpdateClient updateClient) {
        this.updateClient = updateClient;
    }

    public int getRevUrlParameter() {
        return updateClient.getCurrentRevision();
    }

    public String buildCustomURL() {
        return null;
    }

    public Ids getResponseObject() {
        return this;
    }

    public byte[] getPostData() throws TransportException {
        return null;
    }

    public void parseServerResponse(byte[] buffer) throws TransportException {
        try {
            // Decodes the body as UTF-8 and splits it on CRLF, one line per element for
            // IDsResponse. A decoding error or any parse failure is rethrown as
            // TransportException, which leaves the previous response in place.
            response = new IDsResponse(new String(buffer, "UTF-8").split("\r\n"));
        } catch (UnsupportedEncodingException e) {
            throw new TransportException(e);
        } catch (Exception e) {
            throw new TransportException(e);
        }
    }

    /**
     * @return the ids, none when the server sent no list
     */
    public String[] list() {
        List<String> ids = response == null ? null : response.getIds();
        // An empty array is also returned before parseServerResponse has run, so callers never get
        // null.
        return ids == null ? new String[0] : ids.toArray(new String[ids.size()]);
    }

}
