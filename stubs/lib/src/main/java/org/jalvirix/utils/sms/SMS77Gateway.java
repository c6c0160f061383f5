// Plain stand-in for an outside SMS gateway service, which cannot be had here: it sends nothing and writes to the log
// what it would send.
package org.jalvirix.utils.sms;

import org.jalvirix.utils.logging.Log;

public class SMS77Gateway {

    private final String user;

    public SMS77Gateway(String user, String pass) {
        this.user = user;
    }

    /**
     * @return the account's balance; this stand-in has no account and answers 0
     */
    public double getBalance() throws SMS77GatewayException {
        return 0;
    }

    public void sendSMS(SMS77Message message, String number) throws SMS77GatewayException {
        Log.L.info("SMS gateway stand-in (" + user + "), would send to " + number + ": " + message);
    }
}
