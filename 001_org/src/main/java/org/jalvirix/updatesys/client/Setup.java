/*
 * Update client configuration read through ConfigInterface, with defaults supplied by annotations,
 * such as two download retries per mirror. The public signature key is the only value here that
 * has a setter.
 */
package org.jalvirix.updatesys.client;

import org.jalvirix.storage.config.ConfigInterface;
import org.jalvirix.storage.config.annotations.DefaultIntValue;
import org.jalvirix.storage.config.annotations.DefaultLongValue;
import org.jalvirix.storage.config.annotations.DefaultStringArrayValue;
import org.jalvirix.storage.config.annotations.DefaultStringValue;
import org.jalvirix.storage.config.annotations.DescriptionForConfigEntry;

public interface Setup extends ConfigInterface {

    @DefaultStringValue("FenreTo")
    String getApplicationIdentifier();

    @DefaultIntValue(2)
    int getMaxDownloadRetriesPerMirror();

    @DescriptionForConfigEntry("Interval the client uses to poll for a finished package")
    @DefaultLongValue(5000)
    long getPackagePollInterval();

    /**
     * Has no default annotation; UrlFactoryImpl takes an MD5 hash of it only when it is not null.
     */
    String getPublicSignatureKey();

    @DefaultStringValue("standard")
    String getTheme();

    String getUpdaterIdentifier();

    /**
     * The default server list has a single entry.
     */
    @DefaultStringArrayValue("http://update.example/jcgi/")
    String[] getUpdateServers();

    String getWorkingDirectory();

    void setPublicSignatureKey(String key);

}
