/*
 * Runs one update loop on whatever thread executes it. Errors go first to the manager's handler,
 * and to the default handler only when that handler reports them unhandled.
 */
package org.fenreto.update;

public class PendingUpdate implements Runnable {
    private UpdateManager updateManager;
    private boolean       manually;
    private boolean       jarDiffEnabled;

    public PendingUpdate(UpdateManager updateManager, boolean manually, boolean jarDiffEnabled) {
        this.updateManager = updateManager;
        this.manually = manually;
        this.jarDiffEnabled = jarDiffEnabled;

    }

    @Override
    public void run() {
        try {
            updateManager.runUpdateLoop(this.jarDiffEnabled);
        } catch (Exception e) {
            if (!updateManager.getHandler().handleException(e)) {
                updateManager.runDefaultExceptionHandler(e);
            }
        }
    }
}
