package org.jalvirix.updatesys.transport;

public interface DataExchange<ReturnType> {

    /**
     * Returns a custom request URL. This method can return null.
     */
    public String buildCustomURL();

    public ReturnType getResponseObject();

    public byte[] getPostData() throws TransportException;

    /**
     * Parse the rawServer Response
     * 
     * @param buffer
     * @throws TransportException
     */
    public void parseServerResponse(byte[] buffer) throws TransportException;

}
