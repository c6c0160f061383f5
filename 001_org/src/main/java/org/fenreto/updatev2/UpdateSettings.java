/*
 * Declares the updater's stored switches: which prompts to skip, whether automatic checks and jar
 * diffs are on, and the time between checks, which defaults to 3,600,000 ms (one hour).
 */
package org.fenreto.updatev2;

import org.jalvirix.storage.config.ConfigInterface;
import org.jalvirix.storage.config.annotations.DefaultLongValue;

/**
 * The updater's settings (cfg/org.fenreto.updatev2.UpdateSettings.json).
 */
public interface UpdateSettings extends ConfigInterface {

    boolean isDoNotAskToDownloadEmergencyUpdates();

    boolean isDoNotAskToInstallEmergencyUpdates();

    boolean isDoNotAskToInstallPlugins();

    boolean isDoNotAskToInstallUpdatesOnStartup();

    boolean isAutoUpdateCheckEnabled();

    boolean isJarDiffEnabled();

    /**
     * @return ms between two interval checks
     */
    @DefaultLongValue(60 * 60 * 1000l)
    long getUpdateInterval();

    boolean isUpdateGuiAlwaysOnTop();

    long getLastSuccessfulConnection();

    /**
     * The last successful connection time is the only value here with a setter, so it is the one
     * the updater writes back.
     */
    void setLastSuccessfulConnection(long time);

    boolean isProxyDialogOnNoConnectionEnabled();
}
