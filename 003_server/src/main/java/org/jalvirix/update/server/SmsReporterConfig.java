/*
 * Reporter's settings: gateway user and pass, and the numbers to message.
 */
package org.jalvirix.update.server;

import org.jalvirix.storage.config.ConfigInterface;

public interface SmsReporterConfig extends ConfigInterface {
    public String[] getNumbers();

    public String getPass();

    public String getUser();
}
