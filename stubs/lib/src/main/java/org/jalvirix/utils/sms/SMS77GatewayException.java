// Stand-in for an outside SMS gateway client: an error of the gateway.
package org.jalvirix.utils.sms;

public class SMS77GatewayException extends Exception {

    private static final long serialVersionUID = 1L;

    public SMS77GatewayException(String message) {
        super(message);
    }
}
