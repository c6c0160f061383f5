package org.fenreto.update.launcher;

import java.io.File;

import org.jalvirix.shutdown.ShutdownController;
import org.jalvirix.storage.config.JsonConfig;
import org.jalvirix.utils.Application;
import org.jalvirix.utils.logging2.LogSource;
import org.jalvirix.utils.swing.EDTRunner;
import org.fenreto.logging.LogController;
import org.fenreto.update.DefaultCallbackHandler;
import org.fenreto.update.DialogHook;
import org.fenreto.update.UpdateManager;
import org.fenreto.update.UpdateThread;
import org.fenreto.update.lastchance.LastChanceManager;
import org.fenreto.update.locale.T;
import org.fenreto.updatev2.RestartController;
import org.fenreto.updatev2.SmartRlyExitRequest;
import org.fenreto.updatev2.UpdateSettings;

/**
 * The updater's start: creates the update manager and acts on the switches (-update, -selftest &lt;rel&gt; &lt;root&gt;,
 * -afterupdate, -selfupdateerror &lt;text&gt;, -debug, -forceupdate). Without a switch that ends the start, pending
 * packages are finished, then an update check runs with the update window and installs in place.
 */
public class SecondLevelLauncher {

    /**
     * the running update manager (the last-chance hooks read it)
     */
    public static UpdateManager UPDATE_MANAGER;

    public static void runMain(String[] args) {
        final LogSource logger = LogController.getInstance().getLogger(SecondLevelLauncher.class.getName());
        logger.info("Start " + java.util.Arrays.toString(args) + " in " + Application.getResource("").getAbsolutePath());
        LastChanceManager.getInstance().setLogger(logger);
        RestartController.getInstance().setStartArguments(args);
        try {
            UPDATE_MANAGER = new UpdateManager(JsonConfig.create(UpdateSettings.class));
        } catch (Exception e) {
            logger.log(e);
            DialogHook.showExceptionDialog(0, T.T.errordialog_frametitle(), T.T.errordialog_message(), e);
            return;
        }
        final UpdateManager manager = UPDATE_MANAGER;
        boolean update = false;
        try {
            for (int i = 0; i < args.length; i++) {
                String sw = args[i].startsWith("-") ? args[i].substring(1) : args[i];
                if (sw.equalsIgnoreCase(CommandSwitchConstants.DEBUG)) {
                    manager.setDebugMode(true);
                } else if (sw.equalsIgnoreCase("forceupdate")) {
                    manager.setForceUpdateFlag(true);
                } else if (sw.equalsIgnoreCase(CommandSwitchConstants.UPDATE)) {
                    update = true;
                } else if (sw.equalsIgnoreCase(CommandSwitchConstants.SELFTEST) && i + 2 < args.length) {
                    // the child JVM of a self-update: test the staged updater, then swap the jar
                    new SelfTest(manager, new File(args[i + 2]), args[i + 1]).run();
                    return;
                } else if (sw.equalsIgnoreCase(CommandSwitchConstants.SELFUPDATE_ERROR) && i + 1 < args.length) {
                    logger.info("Self-update failed: " + args[i + 1]);
                    DialogHook.showErrorDialog(0, T.T.errordialog_frametitle(), T.T.errordialog_selfupdate_failed() + "\r\n" + args[++i]);
                } else if (sw.equalsIgnoreCase(CommandSwitchConstants.AFTER_SELF_UPDATE)) {
                    manager.onSelfUpdateSuccessful();
                }
            }
            manager.finish(update);
            manager.setGuiVisible(true, true);
            // the window sets the look and feel; the check's dialogs are built after it
            new EDTRunner() {

                protected void runInEDT() {
                }
            }.getReturnValue();
            final boolean agreed = update;
            UpdateThread check = new UpdateThread(new Runnable() {

                public void run() {
                    if (agreed && manager.getHandler() instanceof DefaultCallbackHandler) {
                        // with -update the user has already agreed
                        ((DefaultCallbackHandler) manager.getHandler()).setThreadConfirmed(Thread.currentThread(), true);
                    }
                    manager.runUpdateCheck(true);
                }
            }, "Updater");
            check.start();
            check.join();
            // the window tells the result until the user closes it
            while (manager.isGuiVisible()) {
                Thread.sleep(200);
            }
        } catch (Exception e) {
            logger.log(e);
            if (!manager.getHandler().handleException(e)) {
                manager.runDefaultExceptionHandler(e);
            }
        }
        LogController.getInstance().flushSinks(true, true);
        if (JDLauncher.END_OF_MAIN_HANDLER == null) {
            // the updater's work is done: end, though Swing's threads still run
            JDLauncher.END_OF_MAIN_HANDLER = new Runnable() {

                public void run() {
                    // work that the check handed to a thread of its own (a last-chance run) ends first
                    for (Thread t : Thread.getAllStackTraces().keySet()) {
                        if (t != Thread.currentThread() && !t.isDaemon() && !t.getName().startsWith("AWT-")) {
                            try {
                                t.join();
                            } catch (InterruptedException e) {
                            }
                        }
                    }
                    ShutdownController.getInstance().requestShutdown(new SmartRlyExitRequest());
                }
            };
        }
    }
}
