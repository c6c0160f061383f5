/*
 * Sends severe error reports as text messages to each configured number through an SMS gateway
 * client. Reporting is on only when user and pass are both set and a balance query succeeds at
 * construction. Any later send failure turns it off for the rest of the run.
 */
package org.jalvirix.update.server;

import org.jalvirix.storage.config.JsonConfig;
import org.jalvirix.utils.Exceptions;
import org.jalvirix.utils.logging.Log;
import org.jalvirix.utils.sms.SMS77Gateway;
import org.jalvirix.utils.sms.SMS77GatewayException;
import org.jalvirix.utils.sms.SMS77Message;

public class Reporter {

    private static final Reporter INSTANCE = new Reporter();

    public static Reporter getInstance() {
        return INSTANCE;
    }

    private final SmsReporterConfig cfg;
    private SMS77Gateway sms;

    private Reporter() {
        cfg = JsonConfig.create(SmsReporterConfig.class);

        if (cfg.getUser() != null && cfg.getPass() != null) {

            this.sms = new SMS77Gateway(cfg.getUser(), cfg.getPass());
            try {
                System.out.println("Sms Balance: " + this.sms.getBalance());
            } catch (SMS77GatewayException e) {
                sms = null;
                System.err.println("Invalid SMS Account");
            }
        } else {
            System.out.println("SMS Reporter not enabled.");
        }
    }

    public void reportSevereError(String string) {
        // A new Exception supplies the caller's stack trace for the message.
        reportSevereError(string, new Exception());
    }

    public void reportSevereError(String string, Throwable e) {
        try {
            if (sms != null) {
                String msg = "UpdateServer:\r\n" + string + "\r\n" + Exceptions.getStackTrace(e);
                // Longer text is cut to 1540 characters plus "...more", 1547 in all.
                if (msg.length() > 1540) {
                    msg = msg.substring(0, 1540) + "...more";
                }
                for (String n : cfg.getNumbers()) {
                    SMS77Message sm = new SMS77Message(msg, n);
                    sm.setType(SMS77Message.TYPE.QUALITY);
                    sms.sendSMS(sm, n);
                }
            }
        } catch (Throwable e1) {
            Log.exception(e1);
            Log.L.severe("Disabled SMS Reporter");
            sms = null;

        }
    }
}
