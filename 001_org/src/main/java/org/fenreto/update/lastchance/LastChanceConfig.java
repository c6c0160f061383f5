package org.fenreto.update.lastchance;

import org.jalvirix.storage.config.ConfigInterface;

/**
 * What the last-chance manager keeps between starts.
 */
public interface LastChanceConfig extends ConfigInterface {

    int getNoConnectionCounter();

    void setNoConnectionCounter(int counter);
}
