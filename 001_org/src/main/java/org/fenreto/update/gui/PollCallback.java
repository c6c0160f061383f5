package org.fenreto.update.gui;

/**
 * Called about once a second while the update window polls the progress.
 */
public interface PollCallback {

    void run();
}
