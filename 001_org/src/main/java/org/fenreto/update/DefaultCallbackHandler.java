/*
 * Implements the update callback interface for an UpdateManager: it answers the update loop's
 * continue queries, asks the user through DialogHook, reports failures, and decides how downloaded
 * files get installed. A set of threads that already answered yes lets confirm skip its dialog
 * later on the same thread, and lets onResults install plugin-only changes without asking again.
 * handleException rethrows the exception it is given so that catch clauses pick a handler by
 * runtime type; each handler hides the update GUI and may show a dialog. For last-chance failures
 * it downloads, decrypts and starts a recovery jar on a separate thread. onResults chooses between
 * finishing a self update, installing pending files directly, or forcing a restart with the
 * "-update" parameter.
 */
package org.fenreto.update;

import java.awt.Window;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URL;
import org.jalvirix.updatesys.client.defaultimpl.http.ServerException;
import java.util.HashSet;
import java.util.List;
import java.util.logging.Level;

import javax.swing.ImageIcon;

import org.jalvirix.updatesys.client.DiskSpaceException;
import org.jalvirix.updatesys.client.InstallException;
import org.jalvirix.updatesys.client.LastChanceException;
import org.jalvirix.updatesys.client.LocalIOException;
import org.jalvirix.updatesys.client.ServerLockedException;
import org.jalvirix.updatesys.client.defaultimpl.http.NoConnectionException;
import org.jalvirix.updatesys.client.http.HttpClientInterface;
import org.jalvirix.updatesys.client.lastchance.LastChance;
import org.jalvirix.updatesys.transport.UpdateServerOfflineException;
import org.jalvirix.updatesys.transport.exchange.RunType;
import org.jalvirix.utils.Application;
import org.jalvirix.utils.StringUtils;
import org.jalvirix.utils.formatter.SizeFormatter;
import org.jalvirix.utils.logging.Log;
import org.jalvirix.utils.logging2.LogSource;
import org.jalvirix.utils.net.httpconnection.HTTPProxy;
import org.jalvirix.utils.processes.ProcessBuilderFactory;
import org.jalvirix.utils.swing.dialog.DialogCanceledException;
import org.jalvirix.utils.swing.dialog.DialogClosedException;
import org.jalvirix.utils.swing.dialog.DialogNoAnswerException;
import org.jalvirix.utils.swing.locator.RememberAbsoluteLocator;
import org.fenreto.update.locale.T;
import org.fenreto.updatev2.ForcedRestartRequest;
import org.fenreto.updatev2.InstallLog;
import org.fenreto.updatev2.RestartController;
import org.fenreto.updatev2.UpdateCallbackInterface;
import org.fenreto.updatev2.UpdateSettings;

public class DefaultCallbackHandler implements UpdateCallbackInterface {

    /**
     * Threads whose user already accepted a confirm dialog. confirm and setThreadConfirmed add to
     * it, setThreadConfirmed can remove from it, and onResults reads it.
     */
    private HashSet<Thread> confirmedThreads = new HashSet<Thread>();

    /**
     * When true, doContinueUpdateAvailable shows the GUI and continues without asking.
     */
    private boolean         doNotAsk;
    private LogSource       logger;

    private boolean         running;
    private UpdateSettings  settings;

    private UpdateManager   updateManager;

    /**
     * Logger and settings are read from the manager once, here, and the callbacks below use these
     * fields.
     */
    public DefaultCallbackHandler(UpdateManager updateManager) {
        logger = updateManager.getLogger();
        this.updateManager = updateManager;
        settings = updateManager.getSettings();
    }

    /**
     * Returns normally only when the dialog was accepted, or when this thread was accepted before.
     * Closing or cancelling throws from showConfirmDialog before the add, so a declined thread
     * stays unmarked and is asked again next time.
     */
    private void confirm(String title, String msg, String yes, String no) throws DialogClosedException, DialogCanceledException {
        if (confirmedThreads.contains(Thread.currentThread())) return;
        DialogHook.showConfirmDialog(0, title, msg, null, yes, no);
        confirmedThreads.add(Thread.currentThread());
    }

    @Override
    public boolean doContinueLoopStarted() {

        return true;
    }

    /**
     * This continue callback and the two around it never ask the user and always let the loop
     * proceed.
     */
    @Override
    public boolean doContinuePackageAvailable(boolean app, boolean updater, long appDownloadSize, long updaterDownloadSize, int appRevision, int updaterRevision, int appDestRevision, int updaterDestRevision) {

        return true;
    }

    @Override
    public boolean doContinueReadyForExtracting(boolean app, boolean updater, File fileClient, File fileSelf) {

        return true;
    }

    /**
     * Asks unless doNotAsk or the emergency-download setting is on. On yes, or when asking is
     * skipped, the GUI is made visible and true is returned. Closing or cancelling the dialog logs
     * a warning and returns false, which declines the update.
     */
    @Override
    public boolean doContinueUpdateAvailable(boolean app, boolean updater, long appDownloadSize, long updaterDownloadSize, int appRevision, int updaterRevision, int appDestRevision, int updaterDestRevision) {
        if (!isDoNotAsk() && !settings.isDoNotAskToDownloadEmergencyUpdates()) {
            try {
                confirm(T.T.confirmdialog_new_update_available_frametitle(), T.T.confirmdialog_new_update_available_message(), T.T.confirmdialog_new_update_available_answer_now(), T.T.confirmdialog_new_update_available_answer_later());
                updateManager.setGuiVisible(true, true);
                return true;
            } catch (DialogClosedException e) {
                Log.exception(Level.WARNING, e);
            } catch (DialogCanceledException e) {
                Log.exception(Level.WARNING, e);
            }
            return false;
        } else {

            updateManager.setGuiVisible(true, true);
            return true;
        }
    }

    /**
     * No remembered GUI position is supplied.
     */
    @Override
    public RememberAbsoluteLocator getGuiLocator() {
        return null;
    }

    public LogSource getLogger() {
        return logger;
    }

    /**
     * Rethrowing e lets the catch clauses below pick a handler by the exception's runtime type,
     * and the final Exception clause takes everything else. Every path returns true. Most handlers
     * read visibility first, so an error dialog only appears when the GUI was showing, and
     * background failures are only logged.
     */
    @Override
    public boolean handleException(final Exception e) {
        boolean guivisible;
        try {
            throw e;
        } catch (DiskSpaceException e1) {
            getLogger().log(e1);
            updateManager.setGuiVisible(false, true);
            // Both sizes go through SizeFormatter, so the dialog shows readable amounts of the
            // required and the missing space rather than raw byte counts.
            DialogHook.showErrorDialog(16, T.T.errordialog_frametitle(), T.T.errordialog_not_enough_space(SizeFormatter.formatBytes(e1.getRequiredBytes()), SizeFormatter.formatBytes(e1.getSpaceMissing())));
        } catch (LastChanceException e1) {
            getLogger().log(e1);
            // The download, decrypt and start steps run on their own thread so the caller is not
            // blocked. A generic exception dialog appears only if handleLastChanceException
            // returns false. The GUI is hidden right after the thread starts, without waiting for
            // it.
            new Thread() {
                public void run() {
                    if (!handleLastChanceException(e1)) {
                        DialogHook.showExceptionDialog(2064, "Update Failed", "Un unexpected Error occured. Please contact our Support!", e1);
                    }

                };
            }.start();
            updateManager.setGuiVisible(false, true);
        } catch (SelfUpdateException e1) {
            getLogger().log(e1);

            // The dialog is shown before the GUI is hidden, so DialogHook can still find a visible
            // UpdateGui to parent it. After that the manager's own lastChance path runs for this
            // exception.
            DialogHook.showExceptionDialog(2064, T.T.errordialog_frametitle(), T.T.errordialog_selfupdate_failed(), e);

            updateManager.setGuiVisible(false, true);
            updateManager.lastChance(e1);
        } catch (NoConnectionException e1) {
            getLogger().log(e1);
            // No connection, a server error and an offline server all follow the same rule: log
            // the exception, and hide the GUI and explain only if the GUI was showing.
            if (updateManager.isGuiVisible()) {
                updateManager.setGuiVisible(false, true);
                DialogHook.showErrorDialog(16, T.T.errordialog_frametitle(), T.T.errordialog_noconnection());
            }
        } catch (ServerException e1) {
            getLogger().log(e1);
            if (updateManager.isGuiVisible()) {
                updateManager.setGuiVisible(false, true);
                DialogHook.showErrorDialog(16, T.T.errordialog_frametitle(), T.T.errordialog_server_error());
            }
        } catch (UpdateServerOfflineException e1) {
            getLogger().log(e1);
            if (updateManager.isGuiVisible()) {
                updateManager.setGuiVisible(false, true);
                DialogHook.showErrorDialog(16, T.T.errordialog_frametitle(), T.T.errordialog_server_offline());
            }
        } catch (InterruptedException e1) {
            getLogger().log(e1);
            updateManager.setGuiVisible(false, true);
        } catch (ServerLockedException e1) {
            // Visibility is captured before hiding so the message depends on the earlier state.
            // This branch does not log the exception.
            guivisible = updateManager.isGuiVisible();
            updateManager.setGuiVisible(false, true);
            if (guivisible) DialogHook.showMessageDialog(T.T.errordialog_server_locked2());

        } catch (InstallException e1) {

            // Walks the cause chain from the first cause. The first cause of a handled type that
            // ends in a dialog or a silent return stops the walk. File-related causes found while
            // the GUI is hidden do not stop it, and the walk moves on to deeper causes.
            Throwable cause = e1.getCause();
            while (cause != null) {
                if (cause == null) continue;
                try {

                    // Rethrowing the cause lets the nested catch clauses dispatch on its type.
                    // FileNotFoundException is caught before the IOException clause it would
                    // otherwise fall into.
                    throw cause;
                } catch (DialogNoAnswerException e2) {
                    getLogger().log(e1);
                    return true;
                } catch (FileNotFoundException e2) {
                    getLogger().log(e1);
                    if (updateManager.isGuiVisible()) {
                        updateManager.setGuiVisible(false, true);
                        DialogHook.showExceptionDialog(2064, T.T.errordialog_frametitle(), T.T.errordialog_cannot_write(e2.getLocalizedMessage()), e2);
                        return true;
                    }
                } catch (InterruptedException e2) {
                    getLogger().log(e2);
                    return true;
                } catch (LocalIOException e2) {

                    if (updateManager.isGuiVisible()) {
                        updateManager.setGuiVisible(false, true);
                        // With a path the message reads path followed directly by the description
                        // in parentheses, e.g. path "lib/a.jar" and desc "locked" give
                        // "lib/a.jar(locked)". Without a path a generic cannot-write text is used.
                        // This branch does not log.
                        String path = e2.getPath();
                        String desc = e2.getDesc();
                        if (StringUtils.isNotEmpty(path)) {
                            DialogHook.showExceptionDialog(2064, T.T.errordialog_frametitle(), T.T.errordialog_cannot_write(path + "(" + desc + ")"), e2);
                        } else {
                            DialogHook.showExceptionDialog(2064, T.T.errordialog_frametitle(), T.T.errordialog_cannot_write2(), e2);
                        }
                        return true;
                    }
                } catch (IOException e2) {
                    getLogger().log(e1);
                    if (updateManager.isGuiVisible()) {
                        updateManager.setGuiVisible(false, true);
                        DialogHook.showExceptionDialog(2064, T.T.errordialog_frametitle(), T.T.errordialog_defaultio(), e2);
                        return true;
                    }
                } catch (Exception e2) {
                } catch (Throwable e2) {

                }
                cause = cause.getCause();
            }
            // Reached when no cause in the chain was handled: log, hide the GUI, and show the
            // generic error only if it was visible before.
            getLogger().log(e1);
            guivisible = updateManager.isGuiVisible();
            updateManager.setGuiVisible(false, true);
            if (guivisible) {
                DialogHook.showExceptionDialog(2064, T.T.errordialog_frametitle(), T.T.errordialog_message(), e);
            }
            return true;
        } catch (Exception e1) {
            getLogger().log(e1);
            guivisible = updateManager.isGuiVisible();
            updateManager.setGuiVisible(false, true);
            if (guivisible) {
                DialogHook.showExceptionDialog(2064, T.T.errordialog_frametitle(), T.T.errordialog_message(), e);
            }
        }
        return true;
    }

    /**
     * Downloads the recovery jar from the exception's URL, decrypts it with the update client's
     * public key into a temporary jar, and starts it with the parent of the application temp
     * directory as root. The first attempt uses the update client's own HTTP client. Any failure
     * there falls back to LastChance.lastChanceDownload. The method returns true only when
     * startLastChance does, and any Throwable yields false.
     */
    public boolean handleLastChanceException(LastChanceException e) {
        File srcFile = null;
        boolean selfTest = false;
        File dstFile = null;
        String root = null;
        boolean downloadOkay = false;
        try {
            try {
                // If the temp directory or its parent cannot be resolved, root stays null and null
                // is passed to startLastChance.
                File rootFile = Application.getTemp().getParentFile();

                root = rootFile.getAbsolutePath();
            } catch (Throwable e2) {
                e2.printStackTrace();
            }
            selfTest = RunType.ST.equals(e.getPkg().getUpdateClient().getRunType());
            // Both files get the current millisecond time in their prefix. The source suffix has
            // no leading dot, unlike ".jar" for the destination.
            srcFile = File.createTempFile("lastChanceSrc" + System.currentTimeMillis(), "lch");

            dstFile = File.createTempFile("lastChanceDst" + System.currentTimeMillis(), ".jar");
            try {
                // The new temp file only reserves a name. It is removed so the download writes it
                // afresh, and mkdirs makes sure its directory still exists.
                srcFile.delete();
                srcFile.getParentFile().mkdirs();
                HttpClientInterface client = e.getPkg().getUpdateClient().getBuilder().createHTTPClient(e.getPkg().getUpdateClient());

                // A Throwable from download or decryption is printed and leaves downloadOkay
                // false, which triggers the second attempt below.
                client.download(new URL(e.getLastChanceURL()), srcFile, null);
                if (LastChance.decryptLastChanceJar(srcFile, dstFile, e.getPkg().getUpdateClient().getPublicKey())) {
                    downloadOkay = true;
                }
            } catch (Throwable e3) {
                e3.printStackTrace();
            }
            if (!downloadOkay) {
                srcFile.delete();
                srcFile.getParentFile().mkdirs();
                // Timeouts are in milliseconds: 30 * 1000 = 30 000 ms to connect and 60 * 1000 =
                // 60 000 ms to read.
                int connectTimeout = 30 * 1000;
                int readTimeout = 60 * 1000;
                if (RunType.ST.equals(e.getPkg().getUpdateClient().getRunType())) {
                    connectTimeout = 30 * 1000;
                    readTimeout = 60 * 1000;
                }
                // An exception from this fallback download leaves the method through the outer
                // catch, which returns false.
                LastChance.lastChanceDownload(e.getLastChanceURL(), srcFile, connectTimeout, readTimeout);

                if (LastChance.decryptLastChanceJar(srcFile, dstFile, e.getPkg().getUpdateClient().getPublicKey())) {
                    downloadOkay = true;
                }
            }
            if (downloadOkay) {
                // startLastChance gets the root computed above. Only a true result counts as
                // success; any other outcome returns false.
                final LastChance lastChance = new LastChance(dstFile);

                if (lastChance.startLastChance(root)) {
                    return true;
                }
            }
            return false;
        } catch (Throwable e1) {
            e1.printStackTrace();
            return false;
        } finally {
            // The downloaded source is always deleted. The destination jar is deleted for RunType.ST
            // and when nothing was decrypted into it; a decrypted jar is otherwise left on disk after
            // startLastChance returns, as a started java -jar may still use it.
            if (srcFile != null) srcFile.delete();
            // selfTest was computed before the downloads so this cleanup can read it even after a
            // failure.
            if (selfTest || !downloadOkay) {
                if (dstFile != null) dstFile.delete();
            }

        }
    }

    public boolean isDoNotAsk() {
        return doNotAsk;
    }

    @Override
    public boolean isRunning() {
        return running;
    }

    @Override
    public void onGuiVisibilityChanged(Window window, boolean oldValue, boolean newValue) {
    }

    /**
     * The outcome depends on the install log. No source packages: wait one second and mark the GUI
     * finished. No modified files: install directly. No restart-required files: install directly
     * if plugin installs or emergency installs need no question, or if the thread was already
     * confirmed. Otherwise ask, then install now when the app is not launched, or force a restart
     * when it is. Declining a dialog skips to hiding the GUI.
     */
    @Override
    public void onResults(boolean app, boolean updater, int clientRevision, int clientDestRevision, int selfRevision, int selfDestRevision, File clientAWF, File selfAWF, File selfWorkingDir, boolean jdLaunched) throws Exception {
        logger.info("OnResult");

        // Read before any confirm in this call, so a yes given further down does not change the
        // plugin-only check.
        boolean threadIsConfirmed = confirmedThreads.contains(Thread.currentThread());

        logger.info("Confirmed: " + threadIsConfirmed);
        try {

            // A pending self update takes priority over AWF files. If confirmed, or when the
            // emergency-install setting skips asking, it finishes the self update and returns
            // without hiding the GUI.
            if (updateManager.hasPendingSelfupdate()) {
                logger.info("Selfupdate");
                if (!settings.isDoNotAskToInstallEmergencyUpdates()) confirm(T.T.confirmdialog_new_update_available_frametitle(), T.T.confirmdialog_new_update_available_for_install_message_launcher(), T.T.confirmdialog_new_update_available_answer_now_install(), T.T.confirmdialog_new_update_available_answer_later());

                updateManager.runFinishSelfUpdate();
                return;
            }

            InstallLog awfoverview = updateManager.createAWFInstallLog();

            if (awfoverview.getSourcePackages().size() == 0) {
                Thread.sleep(1000);
                logger.info("empty");
                updateManager.setGuiFinished(null);
                return;
            } else {

                if (awfoverview.getModifiedFiles().size() == 0) {
                    logger.info("empty package");

                    // Packages that change no files are installed without asking.
                    updateManager.installPendingAWFFiles();
                    return;
                } else

                if (awfoverview.getModifiedRestartRequiredFiles().size() == 0) {
                    // only plugins

                    if (settings.isDoNotAskToInstallPlugins() || settings.isDoNotAskToInstallEmergencyUpdates() || threadIsConfirmed) {
                        logger.info("direct Install");
                        updateManager.installPendingAWFFiles();
                        return;
                    }
                }

                // Declining throws a dialog exception, which is caught below, so nothing is
                // installed or restarted.
                if (!settings.isDoNotAskToInstallEmergencyUpdates()) confirm(T.T.confirmdialog_new_update_available_frametitle(), T.T.confirmdialog_new_update_available_for_install_message_launcher(), T.T.confirmdialog_new_update_available_answer_now_install(), T.T.confirmdialog_new_update_available_answer_later());

                if (!jdLaunched) {
                    logger.info("JD Not launched: install");
                    updateManager.installPendingAWFFiles();

                } else {

                    logger.info("restart");
                    try {
                        // A failing restart is only logged, and control still reaches the GUI hide
                        // at the end.
                        RestartController.getInstance().directRestart(new ForcedRestartRequest("-update"));

                        logger.info("DONE");
                    } catch (Throwable e) {
                        logger.log(e);

                    }

                }

            }

        } catch (DialogClosedException e) {
            logger.log(e);

        } catch (DialogCanceledException e) {
            logger.log(e);

        }

        // Reached after an install of restart-required files, after the restart attempt, or after
        // a declined dialog. The early returns above skip it.
        updateManager.setGuiVisible(false, false);

    }

    /**
     * Adds the filtered restart parameters to the given list itself, so the caller's list is
     * changed. The process is started in root, and both of its output streams go to the logger
     * asynchronously, so neither stream is left unread.
     */
    @Override
    public Process runExeAsynch(List<String> call, File root) throws IOException {
        logger.info("Call: " + call + " in " + root);
        call.addAll(RestartController.getInstance().getFilteredRestartParameters());
        ProcessBuilder processBuilder = ProcessBuilderFactory.create(call);
        processBuilder.directory(root);
        Process process = processBuilder.start();

        if (process != null) {
            logger.logAsynch(process.getErrorStream());
            logger.logAsynch(process.getInputStream());
        }
        return process;
    }

    public void setDoNotAsk(boolean doNotAsk) {
        this.doNotAsk = doNotAsk;
    }

    @Override
    public void setRunning(boolean running) {
        this.running = running;
    }

    /**
     * true marks the thread as already confirmed for confirm and onResults; false clears that
     * mark.
     */
    public void setThreadConfirmed(Thread currentThread, boolean b) {
        if (b) {
            confirmedThreads.add(currentThread);
        } else {
            confirmedThreads.remove(currentThread);
        }

    }

    /**
     * Icon, progress and text updates are ignored by this handler.
     */
    @Override
    public void updateGuiIcon(ImageIcon icon) {

    }

    @Override
    public void updateGuiProgress(double progress) {

    }

    @Override
    public void updateGuiText(String text) {

    }

    /**
     * Both proxy callbacks throw IllegalStateException on any call.
     */
    @Override
    public HTTPProxy updateProxyAuth(final int retries, final HTTPProxy usedProxy, final List<String> proxyAuths, final URL url) {
        throw new IllegalStateException("Should not happen");
    }

    @Override
    public List<HTTPProxy> selectProxy(URL url) {
        throw new IllegalStateException("Should not happen");
    }

}
