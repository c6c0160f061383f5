// Stand-in for the outside utility library: the answer to an HTTPServerRequest.
package org.jalvirix.server.fcgi;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.jalvirix.net.protocol.http.HTTPConstants.ResponseCode;

public class HTTPServerResponse {

    private final ArrayList<HTTPHeader> responseHeaders = new ArrayList<HTTPHeader>();
    private ResponseCode                responseCode    = ResponseCode.SUCCESS_OK;
    private byte[]                      responseData    = new byte[0];

    public ArrayList<HTTPHeader> getResponseHeaders() {
        return responseHeaders;
    }

    public ResponseCode getResponseCode() {
        return responseCode;
    }

    public byte[] getResponseData() {
        return responseData;
    }

    public void setResponseCode(ResponseCode responseCode) {
        this.responseCode = responseCode;
    }

    public void setResponseData(byte[] responseData) {
        this.responseData = responseData == null ? new byte[0] : responseData;
    }

    /**
     * @return the answer as a CGI response: Status line, headers, empty line, body
     */
    byte[] toCGI() throws IOException {
        StringBuilder sb = new StringBuilder();
        sb.append("Status: ").append(responseCode.getCode()).append(' ').append(responseCode.getDescription()).append("\r\n");
        for (HTTPHeader h : responseHeaders) {
            sb.append(h.getKey()).append(": ").append(h.getValue()).append("\r\n");
        }
        sb.append("Content-Length: ").append(responseData.length).append("\r\n\r\n");
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        bos.write(sb.toString().getBytes("UTF-8"));
        bos.write(responseData);
        return bos.toByteArray();
    }
}
