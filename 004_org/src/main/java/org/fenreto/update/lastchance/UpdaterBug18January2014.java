/*
 * Starts a background thread that waits 15 minutes, then reads the revision from the main update
 * client and from the updater's own client. If the updater's revision is 1972 or later while the
 * main revision is below 1992, it asks for a forced restart with "-forceupdate". runInternal
 * returns at once, and errors inside the thread are only printed.
 */
package org.fenreto.update.lastchance;

import java.lang.reflect.Field;

import org.jalvirix.updatesys.client.lastchance.LastChanceFailedException;
import org.jalvirix.updatesys.client.lastchance.LastChanceInterface;
import org.fenreto.update.SelfUpdateClient;
import org.fenreto.update.UpdateManager;
import org.fenreto.update.launcher.SecondLevelLauncher;
import org.fenreto.updatev2.ForcedRestartRequest;
import org.fenreto.updatev2.RestartController;

public class UpdaterBug18January2014 implements LastChanceInterface {

    @Override
    public void runInternal(final Object... parameters) throws LastChanceFailedException {
        new Thread() {
            @Override
            public void run() {
                try {
                    System.out.println("Start Last Chance");
                    // 15 * 60000 ms is 900000 ms, or 15 minutes. An interrupt during the wait
                    // lands in the catch and ends the thread without any checks.
                    Thread.sleep(15 * 60000);

                    // UPDATE_MANAGER is static, so get(null) reads it without an instance.
                    Field field = SecondLevelLauncher.class.getDeclaredField("UPDATE_MANAGER");
                    field.setAccessible(true);
                    UpdateManager updateManager = (UpdateManager) field.get(null);
                    System.out.println(" Set handler null");

                    {
                        int rev = updateManager.getClient().readSuperRevision();
                        // the updater's own client, which UpdateManager keeps in a private field
                        Field self = UpdateManager.class.getDeclaredField("selfUpdateClient");
                        self.setAccessible(true);
                        int urev = ((SelfUpdateClient) self.get(updateManager)).superReadRevision();
                        System.out.println("Revision: " + rev);
                        System.out.println("URevision: " + urev);
                        // Example: with urev 1980 and rev 1990 a restart is requested; with rev
                        // 1992, or urev 1971, nothing happens.
                        if (urev >= 1972) {
                            if (rev < 1992) {
                                System.out.println(" Restart");
                                RestartController.getInstance().asyncRestart(new ForcedRestartRequest("-forceupdate"));

                            }
                        }
                    }
                } catch (Throwable e) {
                    e.printStackTrace();

                }
            };
        }.start();
    }

}
