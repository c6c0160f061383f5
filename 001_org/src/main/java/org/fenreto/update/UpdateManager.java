/*
 * Runs update checks, package creation, download, extraction and installation for two update
 * clients: the application client (JDUpdateClient) and the updater's own SelfUpdateClient.
 * Progress is shown through polling callbacks, and each yes/no decision goes to a swappable
 * callback handler. At most one job runs on the UpdateThread held in `thread`; startUpdate, finish
 * and installPendingUpdates run the job inline when already on an UpdateThread and otherwise start
 * one. runUpdateLoop checks, asks the handler, creates, downloads and extracts packages into .awf
 * files with .info sidecars, installs a self-update at once and reports through onResults. Pending
 * .awf files are installed later by installPendingAWFFiles, which writes an update history log;
 * installAWFFilesInclRetries wraps it with full-jar and single-package retries.
 */
package org.fenreto.update;

import java.awt.Window;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;

import javax.swing.ImageIcon;
import javax.swing.JFrame;

import org.jalvirix.exceptions.WTFException;
import org.jalvirix.storage.JSonStorage;
import org.jalvirix.storage.config.JsonConfig;
import org.jalvirix.updatesys.client.ImplBuilder;
import org.jalvirix.updatesys.client.InstallException;
import org.jalvirix.updatesys.client.LastChanceException;
import org.jalvirix.updatesys.client.LocalIOException;
import org.jalvirix.updatesys.client.PackageCreateException;
import org.jalvirix.updatesys.client.PathBuilder;
import org.jalvirix.updatesys.client.ServerLockedException;
import org.jalvirix.updatesys.client.Setup;
import org.jalvirix.updatesys.client.UpdateClient;
import org.jalvirix.updatesys.client.UrlFactoryInterface;
import org.jalvirix.updatesys.client.defaultimpl.UrlFactoryImpl;
import org.jalvirix.updatesys.client.defaultimpl.http.HttpBackend;
import org.jalvirix.updatesys.client.defaultimpl.http.HttpClientImpl;
import org.jalvirix.updatesys.client.http.HttpClientInterface;
import org.jalvirix.updatesys.client.jardelta.JarMergeException;
import org.jalvirix.updatesys.transport.Pkg;
import org.jalvirix.updatesys.transport.TransportException;
import org.jalvirix.updatesys.transport.exchange.PackageResponse;
import org.jalvirix.updatesys.transport.exchange.ResponseStatus;
import org.jalvirix.updatesys.transport.exchange.WaitResponse;
import org.jalvirix.utils.Application;
import org.jalvirix.utils.Exceptions;
import org.jalvirix.utils.Files;
import org.jalvirix.utils.Hash;
import org.jalvirix.utils.IO;
import org.jalvirix.utils.crypto.SignatureViolationException;
import org.jalvirix.utils.formatter.SizeFormatter;
import org.jalvirix.utils.formatter.TimeFormatter;
import org.jalvirix.utils.logging.Log;
import org.jalvirix.utils.logging2.LogInterface;
import org.jalvirix.utils.logging2.LogSource;
import org.jalvirix.utils.net.httpconnection.HTTPProxy;
import org.jalvirix.utils.swing.EDTRunner;
import org.jalvirix.utils.swing.dialog.Dialog;
import org.jalvirix.utils.swing.dialog.DialogCanceledException;
import org.jalvirix.utils.swing.dialog.DialogClosedException;
import org.jalvirix.utils.swing.dialog.DialogNoAnswerException;
import org.jalvirix.utils.swing.locator.Locator;
import org.fenreto.logging.LogController;
import org.fenreto.update.awf.AWFArchive;
import org.fenreto.update.debug.DebugDialog;
import org.fenreto.update.gui.PollCallback;
import org.fenreto.update.gui.UpdateGuiWrapper;
import org.fenreto.update.lastchance.LastChanceManager;
import org.fenreto.update.launcher.Timeout;
import org.fenreto.update.locale.T;
import org.fenreto.updatev2.ForcedRestartRequest;
import org.fenreto.updatev2.InstallLog;
import org.fenreto.updatev2.InternetConnectionSettings;
import org.fenreto.updatev2.RestartController;
import org.fenreto.updatev2.SmartRlyRestartRequest;
import org.fenreto.updatev2.UpdateCallbackInterface;
import org.fenreto.updatev2.UpdateHandler;
import org.fenreto.updatev2.UpdateSettings;

/**
 * Implements UpdateHandler so proxy selection and proxy authentication can be routed to an
 * installed custom handler; the constructor registers this manager with the shared ProxySelector
 * for that purpose.
 */
public class UpdateManager implements UpdateHandler {

    public static final String                RESTART            = "restart";

    private final JDUpdateClient              client;
    private final UpdateSettings              settings;
    private final SelfUpdateClient            selfUpdateClient;
    private final UIInterface                 gui;
    private final LogSource                   logger;
    /**
     * The active callback. The constructor replaces the initial null with defaultHandler, so
     * getHandler returns non-null after construction. setHandler swaps it atomically, and
     * getHandler reads it from any thread.
     */
    private final AtomicReference<UpdateCallbackInterface> handler = new AtomicReference<UpdateCallbackInterface>(null);

    private final DefaultCallbackHandler      defaultHandler;

    /**
     * The UpdateThread running the current job, or null when idle. Each job runnable resets it in
     * its finally block, and startUpdate refuses to start a new job while it is set.
     */
    private UpdateThread                      thread;
    private final Setup                       clientSetup;

    /**
     * Starts at construction time, so the interval checker's first wait is measured from startup.
     * startUpdate and the retry paths refresh it so a scheduled check does not fire right after
     * another one.
     */
    private long                              latestUpdateCheck  = System.currentTimeMillis();
    private LaunchState                       launchState        = LaunchState.START;
    /**
     * Downloaded package files from the last download step; both are reset to null before each
     * download so a file from an earlier loop is never extracted again.
     */
    private File                              packageFile;

    private File                              packageFileSelfUpdate;

    /**
     * Whether the self-update client and the application client still have work.
     * updateRunningVariables recomputes both from isAtHead, and avg, max and sum use them to
     * choose which client's figures to report.
     */
    private boolean                           runningSelfupdate;
    private boolean                           runningClientupdate;

    /**
     * Extracted .awf files from the last extraction step; both are reset before extracting and are
     * passed to the handler's onResults.
     */
    private File                              packageAWFFile;

    private File                              packageAWFSelfupdateFile;

    /**
     * Revisions read at the start of runUpdateLoop, before any check. They are reported to the
     * handler, and selfUpdateSrcRevision is also sent as the urev URL parameter.
     */
    private int                               clientSrcRevision;

    private int                               selfUpdateSrcRevision;

    /**
     * Set to false while installPendingUpdates prepares its thread; startUpdate returns without
     * starting a job while it is false, unless it is already running on an UpdateThread.
     */
    private boolean                           enabled            = true;

    /**
     * Non-null only during a full-jar retry after a merge failure; the URL builder reads it and
     * appends its stack trace to the request. The retry code resets it to null in finally blocks.
     */
    private InstallException                  jarMergeException;

    /**
     * The interval checker thread; stopIntervalChecker nulls it, and the checker loop reads it as
     * a stop signal before starting each check.
     */
    private Thread                            intervalChecker;

    /**
     * When set, finish and runUpdateLoop show debug dialogs before acting.
     */
    private boolean                           debugMode;

    private boolean restartEnabled = true;

    private boolean forceUpdateFlag;

    /**
     * When set, setGuiVisible does nothing, so no update window is shown.
     */
    private boolean guiless;

    /**
     * Combines progress values for the GUI: with both clients running, 40 and 80 give 60; with
     * only one running, that client's value is used; with neither running, the result is -1.
     */
    protected double avg(double client, double self) {
        if (runningClientupdate && runningSelfupdate) {
            return (client + self) / 2.0d;
        } else if (runningClientupdate) {
            return client;
        } else if (runningSelfupdate) {
            return self;
        } else {
            return -1;
        }
    }

    /**
     * Lists the files inside every pending .awf package without installing anything, so a caller
     * can see what an install would touch. A poll callback mirrors the client's module progress
     * while the archives are read, and the finally block stops the poll even when reading fails.
     */
    public InstallLog createAWFInstallLog() throws InterruptedException, IOException {
        try {
            gui.startPoll(new PollCallback() {

                @Override
                public void run() {

                    gui.setProgress(client.getModuleProgressValue());

                }
            });

            InstallLog installLog = new InstallLog();

            // Every package, empty or not, is recorded as a source package; only non-empty files
            // are opened as archives.
            for (AWFUpdatePackage awf : client.getAWFFilesToInstall()) {
                installLog.getSourcePackages().add(awf.getFile());
                if (awf.getFile().length() > 0) {
                    AWFArchive archive = new AWFArchive(awf.getFile());
                    // The archive reports into the client's module progress with a step volume of
                    // 0.1, which the poll callback above then shows.
                    archive.setProgress(client.getModuleProgress());
                    archive.getProgress().setStepVolume(0.1d);
                    for (String f : archive.list()) {
                        installLog.add(f);
                    }
                }
            }

            return installLog;
        } finally {
            gui.stopPoll();
        }
    }

    private UIInterface createGui() {
        return new UpdateGuiWrapper(this);
    }

    private ImplBuilder createImplBuilder() {
        // The connection settings object is loaded once here, but the timeout getters below read
        // it on each call, so a changed value applies to later connections.
        final InternetConnectionSettings config = JsonConfig.create("cfg/org.fenreto.settings.InternetConnectionSettings", InternetConnectionSettings.class);

        return new ImplBuilder() {

            @Override
            public HttpClientInterface createHTTPClient(UpdateClient updateClient) {
                HttpClientImpl ret = new HttpClientImpl(updateClient.getLogger()) {
                    {
                        // Instance initializer: every HTTP client built for the updater uses the
                        // shared ProxySelector, which the constructor has pointed at this manager.
                        setProxySelector(ProxySelector.getInstance());
                    }

                    @Override
                    protected HttpBackend createHTTPBackend() {
                        return new HttpBackend(null) {

                            @Override
                            public int getConnectTimeout() {
                                // Timeouts have a floor of 5000 ms: a configured 2000 becomes
                                // 5000, while 30000 stays 30000. The read timeout below uses the
                                // same rule.
                                return Math.max(5000, config.getHttpConnectTimeout());
                            }

                            @Override
                            public int getReadTimeout() {
                                return Math.max(5000, config.getHttpReadTimeout());

                            }
                        };
                    }

                };
                return ret;

            }

            @Override
            public LogInterface createLogger(UpdateClient updateClient) {
                // Clients built by this builder log through the manager's own logger.
                return logger;
            }

            @Override
            public PathBuilder createPathbuilder(UpdateClient updateClient) {
                return new PathBuilderImpl();
            }

            @Override
            public UrlFactoryInterface createUrlBuilder(UpdateClient client) {
                // Extends the default URL factory with extra query parameters: urev, ct and,
                // during a merge retry, jme.
                return new UrlFactoryImpl(client) {
                    @Override
                    protected void append(StringBuilder sb) {
                        // urev is added only for a JDUpdateClient. While the updater check is
                        // disabled it carries Integer.MAX_VALUE; while enabled (only around the
                        // first check in runUpdateLoop) it carries the self-update revision read
                        // at loop start.
                        if (client instanceof JDUpdateClient) {
                            if (!((JDUpdateClient) client).isUpdaterCheckEnabled()) {
                                sb.append("&urev=").append(Integer.MAX_VALUE);
                            } else {

                                sb.append("&urev=").append(selfUpdateSrcRevision);
                            }
                        }
                        try {
                            // The contents of the client.type resource are URL-encoded and sent as
                            // ct; without that file the value Normal is sent. A read failure is
                            // logged, and the code after this try still runs.
                            File clienttype = Application.getResource("client.type");
                            if (clienttype.exists()) {

                                sb.append("&ct=");
                                sb.append(encode(IO.readFileToString(clienttype)));
                            } else {
                                sb.append("&ct=Normal");
                            }
                        } catch (IOException e) {
                            client.getLogger().log(e);
                        }
                        // Reads the field once into a local, so the value tested is the same one
                        // appended even if another thread resets the field meanwhile.
                        InstallException me = jarMergeException;
                        if (me != null) {
                            try {
                                // The URL-encoded stack trace follows the v2 marker directly. Any
                                // failure while encoding is logged as a warning instead of
                                // breaking URL construction.
                                sb.append("&jme=v2").append(URLEncoder.encode(Exceptions.getStackTrace(me), "UTF-8"));
                            } catch (Throwable e) {
                                Log.exception(Level.WARNING, e);
                            }
                        }
                    }

                };
            }
        };
    }

    /**
     * Deletes regular files ending in .awf directly inside the temporary update directory.
     * Subdirectories and other files, such as the .info sidecars, are left in place.
     */
    public void deleteAllAwfs() {
        logger.info("Delete all awf files");
        File[] awfs = Application.getTempResource("update").listFiles(new FilenameFilter() {

            @Override
            public boolean accept(File dir, String name) {
                return new File(dir, name).isFile() && name.endsWith(".awf");
            }
        });
        // listFiles returns null when the directory is missing or cannot be read; in that case
        // there is nothing to delete.
        if (awfs == null) {
            return;
        }
        for (File awf : awfs) {
            logger.info("Delete AWF: " + awf);
            awf.delete();
        }
    }

    /**
     * Construction order matters. The setup and logger come first because the impl builder hands
     * out this logger. The self-update client wraps the finished application client. The default
     * handler is installed before the clients are given to LastChanceManager and this manager is
     * given to ProxySelector.
     */
    public UpdateManager(UpdateSettings settings) throws InvalidKeySpecException, NoSuchAlgorithmException, IOException {

        this.settings = settings;
        clientSetup = JsonConfig.create("cfg/updateclient/Setup", Setup.class);
        logger = LogController.getInstance().getLogger(UpdateManager.class.getName());

        client = new JDUpdateClient(clientSetup, createImplBuilder());

        selfUpdateClient = new SelfUpdateClient(client, this);

        gui = createGui();
        defaultHandler = new DefaultCallbackHandler(this);
        handler.set(defaultHandler);
        LastChanceManager.getInstance().setClients(client, selfUpdateClient);
        ProxySelector.getInstance().setUpdateManager(this);
    }

    /**
     * Startup entry point for installing what an earlier run left pending. It logs the current
     * revisions, cleans up the client and decides whether any work exists. If .awf packages or a
     * self-update are pending, it may ask the user, then runs the installer job on an UpdateThread
     * and waits for it. The window is hidden again in the finally block.
     */
    public void finish(boolean doNotAskAgain) throws LocalIOException {
        logger.info("Current State: ");
        logger.info("Do Not ask Flag: " + doNotAskAgain);
        logger.info("Settings: " + settings);
        logger.info("Client Revision: " + client.readSuperRevision());
        logger.info("Client Revision incl. Pending Installpackages: " + client.readRevision());
        logger.info("Updater Client Revision: " + selfUpdateClient.superReadRevision());
        logger.info("Updater Client Revision incl. Pending Installpackages: " + selfUpdateClient.readRevision());
        client.cleanUp();

        final File tmpRoot = Application.getTempResource("update");
        final boolean selfupdate = hasPendingSelfupdate();

        String[] list;
        // Work exists when the temp update directory exists and either cannot be listed (null) or
        // has entries, or when a self-update is pending. Example: an existing but empty directory
        // and no pending self-update give false.
        boolean run = (tmpRoot.exists() && ((list = tmpRoot.list()) == null || list.length != 0)) || selfupdate;

        if (!run) {
            logger.info("Nothing to do. return");
        } else {
            final List<AWFUpdatePackage> filesToInstall = client.getAWFFilesToInstall();
            logger.info("AWF Packages pending: " + filesToInstall);
            logger.info("SelfUpdate pending: " + selfupdate + " (" + selfUpdateClient.getPendingLogList() + ")");
            try {
                // The directory can hold files that are not installable packages, so the pending
                // lists are checked again before doing anything.
                if (filesToInstall.size() > 0 || selfupdate) {
                    if (isDebugMode()) {

                        try {
                            // In debug mode any answer other than confirming, including closing
                            // the dialog, skips the installation.
                            DialogHook.showConfirmDialog(0, "FenreTo Updater Debug", "Run Finish Installation Code?", null, null, null);
                        } catch (DialogNoAnswerException e) {

                            return;
                        }
                    }
                    // The question is skipped when the caller or the settings say so. Closing or
                    // cancelling the dialog returns and leaves the packages in place for a later
                    // start.
                    if (!doNotAskAgain && !settings.isDoNotAskToInstallUpdatesOnStartup()) {
                        try {

                            logger.info("Ask to install Updates");
                            DialogHook.showConfirmDialog(0, T.T.confirmdialog_new_update_available_frametitle(), T.T.confirmdialog_new_update_available_for_install_message_launcher(), null, T.T.confirmdialog_new_update_available_answer_now_install(), T.T.confirmdialog_new_update_available_answer_later_install());
                            logger.info("User Confirmed");
                        } catch (DialogClosedException e) {
                            logger.info("User denied Update Installation");
                            return;
                        } catch (DialogCanceledException e) {
                            logger.info("User denied Update Installation");
                            return;
                        }
                    }
                    // Other synchronized methods of this manager wait here until the installer has
                    // finished, because the lock is held while the calling thread joins the
                    // installer thread.
                    synchronized (this) {
                        Runnable runable = new Runnable() {

                            public void run() {
                                try {

                                    setGuiVisible(true, true);
                                    gui.setText(T.T.installframe_statusmsg_checkselfupdate());

                                    logger.info("Waiting for Core.jar");
                                    gui.setText(T.T.installframe_statusmsg_waitingforapplication());
                                    // wait until Core.jar is no longer locked
                                    final File core = Application.getResource("Core.jar");
                                    Timeout timeout = new Timeout(30000);
                                    // Waits until Core.jar can be renamed away and back, checking
                                    // once per second. After 30 seconds without success it tries
                                    // the executable swap below and then asks the user to close
                                    // the application; cancelling ends the job, and confirming
                                    // starts another 30-second wait.
                                    if (core.exists()) {
                                        gui.setProgress(-1);
                                        while (!canMove(core)) {
                                            gui.setText(T.T.installframe_statusmsg_waitingforapplication2(core.getAbsolutePath()));
                                            Thread.sleep(1000);
                                            if (timeout.hasTimedOut()) {
                                                try {

                                                    // replace an outdated FenreTo2.exe and restart, then ask the user to close the application
                                                    File jd2exe = Application.getResource("FenreTo2.exe");
                                                    File jd2exebackup = new File(jd2exe.getAbsolutePath() + ".backup");
                                                    File jd2exeSwitch = new File(jd2exe.getAbsolutePath() + ".exeswitch");
                                                    File tmp = new File(jd2exe.getAbsolutePath() + ".tmp");
                                                    tmp.delete();
                                                    try {
                                                        // The swap runs only when no .exeswitch marker
                                                        // exists, the .exe is present and its MD5 differs
                                                        // from the expected constant. The download goes to a
                                                        // .tmp file and is used only if it has that same
                                                        // hash. The old file becomes .backup, and the marker
                                                        // records the time so the swap is not attempted
                                                        // again.
                                                        if (!jd2exeSwitch.exists() && jd2exe.exists() && !"d510488e395fa1a1b8677cb5f3350d86".equals(Hash.getMD5(jd2exe))) {
                                                            gui.setText("Downloading FenreTo2.exe...");
                                                            client.getBuilder().createHTTPClient(client).download(new URL("http://downloads.example/FenreTo2.exe"), tmp, null);
                                                            if ("d510488e395fa1a1b8677cb5f3350d86".equals(Hash.getMD5(tmp))) {
                                                                jd2exebackup.delete();
                                                                jd2exe.renameTo(jd2exebackup);
                                                                tmp.renameTo(jd2exe);

                                                                IO.writeStringToFile(jd2exeSwitch, System.currentTimeMillis() + "");
                                                                gui.setText("Try to restart FenreTo...");

                                                                RestartController.getInstance().directRestart(new SmartRlyRestartRequest(false));

                                                            }
                                                        }
                                                    } catch (Exception e) {
                                                        // Any failure in the swap is logged and the partial
                                                        // .tmp file is removed; the code then goes on to the
                                                        // close-application dialog.
                                                        Log.exception(Level.WARNING, e);
                                                        tmp.delete();
                                                    }

                                                    DialogHook.showConfirmDialog(0, T.T.errordialog_frametitle(), T.T.close_jd(core.getAbsolutePath()), null, null, T.T.lit_cancel_install());
                                                    timeout.reset();
                                                } catch (DialogNoAnswerException e) {
                                                    return;

                                                }
                                            }
                                        }
                                    }
                                    // Installing
                                    gui.setText(T.T.installframe_statusmsg_installing());
                                    // A fresh 2-second timeout is started here so that, after the
                                    // loop, the completed state stays visible for the rest of
                                    // those 2 seconds.
                                    timeout = new Timeout(2000);
                                    setGuiVisible(true, true);
                                    logger.info("Install AWF Files");
                                    // The default handler records this thread as confirmed before
                                    // the loop starts, because the user has already agreed above.
                                    defaultHandler.setThreadConfirmed(Thread.currentThread(), true);
                                    // Installation is carried out through runUpdateLoop with jar
                                    // diffs enabled; the handler's onResults receives the outcome.
                                    runUpdateLoop(true);
                                    logger.info("Done");
                                    gui.onHead();
                                    gui.setText(T.T.installframe_statusmsg_complete());
                                    gui.setProgress(100);
                                    if (!timeout.hasTimedOut()) {
                                        Thread.sleep(timeout.getRemainingTime());
                                    }
                                } catch (Exception e) {
                                    // Failures go to the active handler; the finally block frees
                                    // the thread slot whether or not the job succeeded.
                                    getHandler().handleException(e);
                                } finally {
                                    thread = null;
                                }
                            }

                        };
                        // Already on an UpdateThread (for example, finish called from within a
                        // job): run inline instead of nesting threads. Otherwise start a new
                        // thread and join it, so finish returns only after the installer ends.
                        if (Thread.currentThread() instanceof UpdateThread) {
                            runable.run();
                        } else {
                            thread = new UpdateThread(runable, "Finish Installer");
                            thread.start();
                            thread.join();
                        }

                    }
                }
            } catch (InterruptedException e) {
                Log.exception(Level.WARNING, e);
            } finally {
                setGuiVisible(false, false);

            }
        }
    }

    /**
     * Renames the file to a timestamped name and back; if both moves succeed, nothing holds the
     * file. Any IOException from either move means the file is still in use.
     */
    private boolean canMove(File core) {
        try {
            File tmp = new File(core.getAbsolutePath() + "." + System.currentTimeMillis());
            client.move(core, tmp);
            client.move(tmp, core);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public String getAppID() {
        return client.getSetup().getApplicationIdentifier();

    }

    public JDUpdateClient getClient() {
        return client;
    }

    public Setup getClientSetup() {
        return clientSetup;
    }

    /**
     * Returns the client's destination revision, or -1 when it has no update or reading the
     * revision throws.
     */
    private int getDestRevision(UpdateClient client) {
        try {
            if (client.getUpdate() == null) {
                return -1;
            } else {
                return client.getDestRevision();
            }
        } catch (Exception e) {
            return -1;
        }
    }

    public UIInterface getGui() {
        return gui;
    }

    public Window getGuiFrame() {
        return gui.getWindow();
    }

    public UpdateCallbackInterface getHandler() {
        return handler.get();
    }

    /**
     * Falls back to a fixed jar name when the running jar's name cannot be found.
     */
    public String getJarName() {
        try {
            return Application.getJarName(null);
        } catch (Exception e) {
            return "FenreTo.jar";
        }
    }

    public long getLatestUpdateCheck() {
        return latestUpdateCheck;
    }

    public LaunchState getLaunchState() {
        return launchState;
    }

    public LogSource getLogger() {
        return logger;
    }

    /**
     * TransportException is turned into a plain IOException for callers of this method.
     */
    public String[] getOptionalsList() throws IOException {
        try {
            return client.downloadOptionalsList();
        } catch (TransportException e) {
            throw new IOException();
        }
    }

    /**
     * Returns -1 when there is no update or no package response (the exception is caught) or when
     * reading the size fails.
     */
    private long getPackageSize(UpdateClient client) {
        try {
            return client.getUpdate().getPackageResponse().getSize();
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Returns copies, so callers cannot change the extension manager's request lists through them.
     */
    public List<String> getRequestedInstalls() {
        return new ArrayList<String>(client.getExtensionManager().getRequestedInstalls());
    }

    public List<String> getRequestedUnInstalls() {
        return new ArrayList<String>(client.getExtensionManager().getRequestedUninstalls());
    }

    public UpdateSettings getSettings() {
        return settings;
    }

    /**
     * A null or empty pending list counts as no pending update.
     */
    public boolean hasPendingClientUpdates() {
        List<AWFUpdatePackage> lst = client.getAWFFilesToInstall();
        if (lst != null && lst.size() > 0) {
            return true;
        }
        return false;

    }

    public boolean hasPendingSelfupdate() {

        return selfUpdateClient.hasPendingUpdate();

    }

    public boolean hasPendingUpdates() {
        return hasPendingSelfupdate() || hasPendingClientUpdates();
    }

    /**
     * Installs the pending .awf files with up to two fallbacks. A jar merge failure re-runs the
     * update loop without jar diffs, so full jars are fetched. If that still fails and more than
     * one package was pending, the whole update is fetched again in one loop, with the same merge
     * fallback. Any error left over goes to the handler, and the .awf files are deleted at the end
     * in every case.
     */
    public void installAWFFilesInclRetries(List<AWFUpdatePackage> filesToInstall) {
        try {
            try {
                installPendingAWFFiles();
            } catch (InstallException e) {
                /* Cleanup AWF files */
                deleteAllAwfs();
                // Looks for JarMergeException as the cause or the cause's cause; any other
                // InstallException is rethrown to the outer catch.
                if ((e.getCause().getCause() instanceof JarMergeException) || (e.getCause() instanceof JarMergeException)) {
                    logger.log(e);

                    logger.info("Jar Merging Failed. Try to load full Jars");
                    // While retrying, the default handler is told not to ask the user.
                    // jarMergeException is set so the server request carries the failure, and both
                    // are reset in the finally block.
                    defaultHandler.setDoNotAsk(true);
                    try {
                        jarMergeException = e;
                        // Marks a check as just done so the interval checker does not start
                        // another check during the retry.
                        latestUpdateCheck = System.currentTimeMillis();

                        runUpdateLoop(false);
                        client.getInstallLog();
                    } finally {
                        jarMergeException = null;
                        defaultHandler.setDoNotAsk(false);
                    }

                } else {
                    throw (e);
                }
            }
        } catch (Exception e1) {
            Exception error = e1;
            // Only multi-package installs get the single-package retry. Example: three pending
            // packages fail, so one fresh loop fetches a combined package; a single failed package
            // goes straight to the handler.
            if (filesToInstall.size() > 1) {
                /**
                 * java failed installing Updates.Install a newest version
                 */
                logger.info("Maybe the error is caused by several awf files. Try to update in one single awf");
                logger.log(e1);
                try {
                    try {
                        defaultHandler.setDoNotAsk(true);
                        try {
                            latestUpdateCheck = System.currentTimeMillis();

                            // Jar diffs stay enabled for this retry; the nested catch below falls
                            // back to full jars if merging fails again.
                            runUpdateLoop(true);
                            client.getInstallLog();
                        } finally {
                            defaultHandler.setDoNotAsk(false);
                        }

                    } catch (InstallException e) {
                        /* Cleanup AWF files */
                        deleteAllAwfs();
                        if ((e.getCause().getCause() instanceof JarMergeException) || (e.getCause() instanceof JarMergeException)) {
                            logger.info("Jar Merging Failed. Try to load full Jars");
                            defaultHandler.setDoNotAsk(true);
                            try {
                                jarMergeException = e;
                                latestUpdateCheck = System.currentTimeMillis();
                                runUpdateLoop(false);
                                client.getInstallLog();
                            } finally {
                                jarMergeException = null;
                                defaultHandler.setDoNotAsk(false);
                            }

                        } else {
                            throw (e);
                        }
                    } finally {
                        deleteAllAwfs();

                    }
                    // Success ends the method here; the finally blocks still delete the .awf
                    // files.
                    return;
                } catch (Exception e2) {
                    error = e2;
                }
            }
            // A handler returns false when it did not deal with the error, and the default handler
            // then takes it.
            if (!getHandler().handleException(error)) {
                runDefaultExceptionHandler(error);
            }
        } finally {
            deleteAllAwfs();

        }
    }

    /**
     * Interrupts any running update job, queues the installation requests and starts a manual
     * check. It then waits for the update thread to finish.
     */
    public void installExtension(String... parameters) throws InterruptedException {
        synchronized (this) {
            // interrupt a running update thread
            if (thread != null) {
                thread.interrupt();
            }

            for (String s : parameters) {
                client.getExtensionManager().requestInstallation(s);

            }
        }
        runUpdateCheck(true);
        waitForUpdate();

    }

    /**
     * Installs the pending .awf packages in order and writes a per-run history file under
     * logs/updatehistory. After each package it stores the new revision. It records changed
     * extension and plugin paths for cache invalidation and adds the merged InstallLog to
     * installLogs. The GUI poll stays up for at least 2 seconds.
     */
    public InstallLog installPendingAWFFiles() throws InterruptedException, InstallException, LocalIOException {

        final long startTime = System.currentTimeMillis();
        try {
            gui.startPoll(new PollCallback() {

                @Override
                public void run() {
                    final UpdateClient updater;
                    // Shows the self-update client while a self-update is running. When reverting,
                    // progress is inverted: a module value of 30 shows as 70. Otherwise 0 shows
                    // the prepare text, 100 or a negative value shows finalizing, and anything
                    // else shows installing.
                    if (runningSelfupdate) {
                        updater = selfUpdateClient;
                    } else {
                        updater = client;
                    }

                    if (updater.isReverting()) {
                        gui.setText(T.T.installframe_statusmsg_reverting());
                        gui.setProgress(100d - updater.getModuleProgressValue());
                    } else {
                        gui.setProgress(updater.getModuleProgressValue());
                        if (updater.getModuleProgressValue() == 0) {
                            gui.setText(T.T.installframe_statusmsg_prepare());
                        } else if (updater.getModuleProgressValue() == 100 || updater.getModuleProgressValue() < 0) {
                            gui.setText(T.T.installframe_statusmsg_finalizing());
                        } else {
                            gui.setText(T.T.installframe_statusmsg_installing());
                        }
                    }

                }
            });
            final List<AWFUpdatePackage> filesToInstall = client.getAWFFilesToInstall();
            final InstallLog installLog = new InstallLog();

            FileOutputStream fos = null;
            Writer output = null;
            try {
                // The file name joins the first package's source revision and the last package's
                // destination revision. Example: packages 100→110 and 110→120 give 100_to_120.log,
                // then 100_to_120_1.log, 100_to_120_2.log and so on if those names exist.
                File logFile = Application.getResource("logs/updatehistory/" + filesToInstall.get(0).getsRev() + "_to_" + filesToInstall.get(filesToInstall.size() - 1).getdRev() + ".log");
                logFile.getParentFile().mkdirs();

                int i = 1;
                while (logFile.exists()) {
                    logFile = Application.getResource("logs/updatehistory/" + filesToInstall.get(0).getsRev() + "_to_" + filesToInstall.get(filesToInstall.size() - 1).getdRev() + "_" + (i++) + ".log");
                }

                logFile.delete();
                // fos is kept separately so the finally block can close the raw stream even if
                // building the writer chain fails.
                output = new BufferedWriter(new OutputStreamWriter(fos = new FileOutputStream(logFile), "UTF-8"));
                log(output, new Date().toString());
                log(output, "\r\n");

                for (AWFUpdatePackage file : filesToInstall) {
                    try {
                        log(output, "Package: " + file.getFile().getName() + "\r\n");

                        installLog.getSourcePackages().add(file.getFile());
                        // A zero-length package still moves the stored revision forward to its
                        // destination revision before being deleted.
                        if (file.getFile().length() == 0) {
                            // an uninstalled extension
                            log(output, "Empty Package. (Uninstalled extension)\r\n");
                            client.writeSuperRevision(file.getdRev());
                            file.getFile().delete();
                            continue;
                        }
                        // Packages whose destination revision is below the stored revision are
                        // deleted unused; a package whose destination equals the stored revision
                        // is still installed.
                        if (file.getdRev() < client.readSuperRevision()) {

                            log(output, "Ignore Package. It's DRev <= CurrentRev " + client.readSuperRevision() + "\r\n");
                            file.getFile().delete();
                            continue;
                        }

                        // Wraps the local file in a package response sized by its length and marks
                        // the package as URL status, so the client installs this file as its
                        // current update.
                        PackageResponse response = new PackageResponse(file.getdRev(), null, file.getFile().length(), file.getFile().length(), false, null);

                        Pkg pkg = new Pkg(client, response);
                        pkg.setResponseStatus(ResponseStatus.URL);

                        client.setUpdate(pkg);
                        log(output, "Install\r\n");
                        client.runPackageInstallation(file.getFile(), true);
                        log(output, "Write Revision: " + file.getdRev() + "\r\n");
                        // The revision is stored right after each package, so if a later package
                        // fails, the packages already installed stay recorded.
                        client.writeSuperRevision(file.getdRev());
                        installLog.merge(client.getInstallLog());
                        // Collects the names logged so far: every plugin, extension and direct
                        // file is logged, and core files are logged only when not already listed
                        // under those sections.
                        HashSet<String> set = new HashSet<String>();

                        log(output, "----------------Plugins----------------\r\n");
                        for (String s : sortedList(client.getInstallLog().getModifiedPlugins())) {
                            set.add(s);
                            log(output, "   " + s + "\r\n");

                        }
                        log(output, "----------------Extensions----------------\r\n");
                        for (String s : sortedList(client.getInstallLog().getModifiedExtensionFiles())) {
                            set.add(s);
                            log(output, "   " + s + "\r\n");

                        }
                        log(output, "----------------Direct Files----------------\r\n");
                        for (String s : sortedList(client.getInstallLog().getModifiedDirects())) {
                            set.add(s);
                            log(output, "   " + s + "\r\n");

                        }
                        log(output, "----------------Core Files----------------\r\n");
                        for (String s : sortedList(client.getInstallLog().getModifiedFiles())) {
                            if (set.add(s)) {
                                log(output, "   " + s + "\r\n");

                            }

                        }

                    } catch (InstallException e) {
                        log(output, "----------------Exception!----------------\r\n");
                        log(output, Exceptions.getStackTrace(e));

                        try {
                            JarMergeException jm = Exceptions.getInstanceof(e, JarMergeException.class);
                            if (jm != null) {
                                deleteAllAwfs();
                            }

                        } catch (NullPointerException e1) {
                        }
                        try {
                            SignatureViolationException violation = Exceptions.getInstanceof(e, SignatureViolationException.class);
                            if (violation != null) {
                                deleteAllAwfs();
                            }

                        } catch (NullPointerException e1) {
                        }
                        throw (e);

                    }
                }
                // Reached only when every package installed, so the changed paths are recorded and
                // the .awf files deleted only after a full run.
                checkInstallLogForCacheInvalidation(installLog);
                deleteAllAwfs();
            } catch (IOException e) {
                // I/O errors while writing the log or reading packages are reported as
                // LocalIOException.
                throw LocalIOException.getInstance(e);
            } finally {
                // Each close step has its own try, so a writer that was never opened, or a failed
                // flush, does not hide the exception already in flight.
                try {
                    output.flush();
                } catch (Throwable e) {
                }
                ;
                try {
                    output.close();
                } catch (Throwable e) {
                }
                ;
                try {
                    fos.close();
                } catch (Throwable e) {
                }
                ;

            }
            // Only successful runs reach this point, so installLogs holds logs of completed
            // installs only.
            addInstallLog(installLog);
            return installLog;
        } finally {
            final long now = System.currentTimeMillis();
            // Keeps the progress display up for 2 seconds in total: an install that took 500 ms
            // sleeps another 1500 ms, and one that took longer does not sleep.
            final long wait = (2000l) - (now - startTime);
            if (wait > 0) {
                // make sure the progress is shown for at least 2 seconds
                Thread.sleep(wait);
            }
            gui.stopPoll();
        }

    }

    /**
     * Guarded by its own monitor instead of the manager, so readers are not blocked by long update
     * jobs that hold the manager's lock.
     */
    private List<InstallLog> installLogs = new ArrayList<InstallLog>();

    /**
     * Takes a snapshot and empties the list under one lock, so no log added at the same time is
     * lost; the returned list cannot be modified.
     */
    public List<InstallLog> clearInstallLogs() {
        final List<InstallLog> ret;
        synchronized (installLogs) {
            ret = Collections.unmodifiableList(new ArrayList<InstallLog>(installLogs));
            installLogs.clear();
        }
        return ret;
    }

    public List<InstallLog> getInstallLogs() {
        synchronized (installLogs) {
            return Collections.unmodifiableList(new ArrayList<InstallLog>(installLogs));
        }
    }

    private void addInstallLog(InstallLog installLog) {
        synchronized (installLogs) {
            installLogs.add(installLog);
        }

    }

    /**
     * Sends each message both to the updater log and to the history file.
     */
    private void log(Writer output, String msg) throws IOException {
        logger.info(msg);
        output.write(msg);
    }

    /**
     * Writes every changed extension path to the temp file invalidextensions and every changed
     * plugin path to invalidplugins. Each entry is preceded by CRLF so entries stay on separate
     * lines; nothing is written when a list is empty.
     */
    private void checkInstallLogForCacheInvalidation(InstallLog installLog) throws IOException {
        if (installLog.getModifiedExtensionFiles().size() > 0) {

            final StringBuilder sb = new StringBuilder();
            for (String p : installLog.getModifiedExtensionFiles()) {
                sb.append("\r\n");
                sb.append(p);
            }
            IO.writeStringToFile(Application.getTempResource("invalidextensions"), sb.toString(), true);

        }
        if (installLog.getModifiedPlugins().size() > 0) {

            StringBuilder sb = new StringBuilder();
            for (String p : installLog.getModifiedPlugins()) {
                sb.append("\r\n");
                sb.append(p);
            }
            IO.writeStringToFile(Application.getTempResource("invalidplugins"), sb.toString(), true);

        }
    }

    /**
     * Installs what a finished check left behind. A pending self-update is finished first.
     * Otherwise, if the log lists changed files or source packages, either the application is
     * restarted with -update (when some changed files need a restart) or the .awf files are
     * installed with retries. enabled is set to true again as soon as the thread has been started,
     * not when the job ends.
     */
    public void installPendingUpdates(final InstallLog log) {
        synchronized (this) {
            enabled = false;
            try {
                Runnable runable = new Runnable() {

                    public void run() {
                        try {

                            if (hasPendingSelfupdate()) {
                                runFinishSelfUpdate();
                            } else if (log.getModifiedFiles().size() > 0 || log.getSourcePackages().size() > 0) {
                                if (log.getModifiedRestartRequiredFiles().size() > 0) {
                                    RestartController.getInstance().directRestart(new ForcedRestartRequest("-update"));
                                } else {
                                    logger.info(JSonStorage.toString(log));

                                    installAWFFilesInclRetries(client.getAWFFilesToInstall());

                                }
                            }
                        } catch (Exception e) {
                            if (!getHandler().handleException(e)) {
                                runDefaultExceptionHandler(e);
                            }
                        } finally {
                            // The handler's running state and the thread slot are cleared whether
                            // the job succeeded or failed.
                            getHandler().setRunning(false);
                            thread = null;
                        }
                    }

                };
                if (Thread.currentThread() instanceof UpdateThread) {
                    runable.run();
                } else {

                    // Starting a second installer while a job occupies the slot is treated as an
                    // internal error.
                    if (thread != null) {
                        throw new WTFException("SOS");
                    }

                    thread = new UpdateThread(runable, "UpdaterInstaller");
                    thread.start();
                }
            } finally {
                enabled = true;
            }
        }

    }

    public boolean isExtensionInstalled(String id) {
        return client.getExtensionManager().isInstalled(id);

    }

    public boolean isGuiVisible() {
        return gui.isVisible();
    }

    /**
     * Hands over to LastChanceManager, which the constructor gave both clients.
     */
    public void lastChance(Exception e1) {
        LastChanceManager.getInstance().run();

    }

    /**
     * Used for the remaining download time: with both clients running, ETAs of 30 and 90 give 90;
     * with neither running, the result is -1, which the download poll shows as unknown.
     */
    protected long max(long client, long self) {
        if (runningClientupdate && runningSelfupdate) {
            return Math.max(client, self);
        } else if (runningClientupdate) {
            return client;
        } else if (runningSelfupdate) {
            return self;
        } else {
            return -1;
        }
    }

    /**
     * A local copy of the field is taken because a finishing job can set it to null at any moment.
     * A live job is interrupted; with no job, the window is simply hidden.
     */
    public void onCanceledByUser() {
        final Thread thread = this.thread;
        if (thread != null && thread.isAlive()) {
            System.out.println("Cancel");
            thread.interrupt();
        } else {
            System.out.println("Close");
            setGuiVisible(false, false);
        }

    }

    public void onSelfUpdateSuccessful() throws LocalIOException, InterruptedException {

        selfUpdateClient.onSelfUpdateSuccessful();

    }

    /**
     * Writes each line of the stream to the updater log as UTF-8. A byte-order mark is removed
     * from the start of any line that begins with one.
     */
    public void readInputStreamToString(InputStream fis) throws UnsupportedEncodingException, IOException, InterruptedException {
        BufferedReader f = null;
        try {
            f = new BufferedReader(new InputStreamReader(fis, "UTF8"));

            String line;
            while ((line = f.readLine()) != null) {
                if (line.startsWith("\uFEFF")) {
                    line = line.substring(1);
                }
                getLogger().info(line);

            }

        } finally {

        }

    }

    public void runDefaultExceptionHandler(Exception e) {
        defaultHandler.handleException(e);

    }

    public Process runExeAsynch(List<String> call, File root) throws IOException {
        return getHandler().runExeAsynch(call, root);
    }

    /**
     * Validates and completes a pending self-update. On failure, the directory holding the
     * self-update revision file is deleted recursively before the error is rethrown. The window is
     * hidden only on success.
     */
    public void runFinishSelfUpdate() throws SelfUpdateException, InterruptedException {
        gui.setIcon(null);
        gui.setText(T.T.installframe_statusmsg_selfupdate_validating());
        gui.setProgress(-1d);
        try {
            selfUpdateClient.finishSelfUpdate();
        } catch (SelfUpdateException e) {
            if (selfUpdateClient.getRevFile().getParentFile().exists()) {
                try {
                    Files.deleteRecursiv(selfUpdateClient.getRevFile().getParentFile());
                } catch (Exception e1) {
                    logger.log(e1);
                }
            }
            throw e;

        }
        setGuiVisible(false, false);

    }

    public void runStartUpCheck() {
        if (settings.isAutoUpdateCheckEnabled()) {
            runUpdateCheck(false);

        } else {
            logger.info("Auto UpdateCheck is Disabled");
        }
    }

    /**
     * Wraps the request in a PendingUpdate carrying the manual flag and the jar diff setting, and
     * runs it through startUpdate's single-thread guard.
     */
    public void runUpdateCheck(final boolean manually) {
        startUpdate(new PendingUpdate(this, manually, settings.isJarDiffEnabled()));

    }

    /**
     * The main update pipeline: check, create packages, download, extract and install the
     * self-update, then report to the handler through onResults. The handler can stop it before
     * each stage, and a veto ends with CanceledException. A jar merge failure while jar diffs are
     * on restarts the loop once with jar diffs off. Interruption or cancellation hides the window
     * and rethrows.
     */
    public void runUpdateLoop(final boolean jarDiffSupportEnabled) throws InterruptedException, IOException, TransportException, PackageCreateException, InstallException, URISyntaxException, ServerLockedException, InvalidKeySpecException, NoSuchAlgorithmException, SelfUpdateException, LastChanceException, CanceledException {

        if (!getHandler().doContinueLoopStarted()) {
            throw new CanceledException();
        }
        try {
            try {

                gui.setIcon(null);
                gui.setCancelText(T.T.literally_cancel());
                gui.setText(T.T.installframe_statusmsg_findupdates());
                gui.setProgress(3);
                try {
                    // Clears updates left from a previous loop so only this run's server answers
                    // are used.
                    client.setUpdate(null);
                    selfUpdateClient.setUpdate(null);
                    // In debug mode the dialog forces destination revisions and resets stored
                    // revisions for both clients, and closing it aborts as an interruption.
                    // Otherwise only the application client's destination is reset to -1.
                    if (isDebugMode()) {
                        DebugDialog debugDialog = new DebugDialog(this, client, selfUpdateClient);

                        try {
                            Dialog.getInstance().showDialog(debugDialog);
                            client.forceDestRevision(debugDialog.getJDDestRevision());
                            selfUpdateClient.forceDestRevision(debugDialog.getJDUDestRevision());
                            client.writeSuperRevision(debugDialog.getJDResetRevision());
                            selfUpdateClient.writeSuperRevision(debugDialog.getJDUResetRevision());

                        } catch (DialogNoAnswerException e) {
                            throw new InterruptedException("Debug Interrupt");
                        }
                    } else {
                        client.forceDestRevision(-1);
                    }
                    client.setJarMergingEnabled(jarDiffSupportEnabled);
                    selfUpdateClient.setJarMergingEnabled(jarDiffSupportEnabled);
                    gui.setProgress(-1);
                    clientSrcRevision = client.readRevision();
                    selfUpdateSrcRevision = selfUpdateClient.readRevision();
                    try {
                        // The updater check is on only for this first request, so the URL builder
                        // sends the real self-update revision as urev. The finally block turns it
                        // off again, so later requests send Integer.MAX_VALUE.
                        client.setUpdaterCheckEnabled(true);
                        gui.setText(T.T.installframe_statusmsg_connecting_to_server());
                        client.runUpdateCheck();
                    } finally {
                        client.setUpdaterCheckEnabled(false);
                        gui.setText(T.T.installframe_statusmsg_findupdates());

                    }

                    // A SELFUPDATE answer means the updater must update too. The self-update
                    // client checks first, with its progress pre-filled by a 6% step, and then the
                    // application client checks again.
                    if (client.getUpdate() != null && client.getUpdate().getResponseStatus() == ResponseStatus.SELFUPDATE) {
                        // download update Updater;
                        selfUpdateClient.getModuleProgress().reset();
                        selfUpdateClient.getModuleProgress().setStepVolume(0.06d);
                        selfUpdateClient.getModuleProgress().fillStep();
                        gui.setText(T.T.installframe_statusmsg_selfupdate());

                        selfUpdateClient.runUpdateCheck();
                        client.runUpdateCheck();

                    }
                    // Decides which clients still have work; if neither has, the final else branch
                    // reports the state to the handler.
                    updateRunningVariables();
                    try {
                        if (runningSelfupdate || runningClientupdate) {
                            gui.setProgress(5);
                            // Pre-fills 5% of the application client's progress before package
                            // creation starts.
                            client.getModuleProgress().reset();
                            client.getModuleProgress().setStepVolume(0.05d);
                            client.getModuleProgress().fillStep();

                            // Sizes and destination revisions fall back to -1 when a client has no
                            // update.
                            if (getHandler().doContinueUpdateAvailable(runningClientupdate, runningSelfupdate, getPackageSize(client), getPackageSize(selfUpdateClient), clientSrcRevision, selfUpdateSrcRevision, getDestRevision(client), getDestRevision(selfUpdateClient))) {
                                gui.setText(T.T.installframe_statusmsg_preparing());
                                gui.setProgress(-1);
                                gui.setIcon(null);
                                logger.info("Create Packages");
                                // Once either client's progress passes 5, shows the lower value of
                                // the running clients. The first ETA seen becomes a baseline, and
                                // the ETA text appears once the ETA drops below that baseline or
                                // the baseline is above 10000. Example: a baseline of 8000 waits
                                // until the ETA falls; a baseline of 20000 is shown at once,
                                // divided by 1000 and formatted as seconds.
                                gui.startPoll(new PollCallback() {
                                    long eta     = -1;
                                    boolean started = false;
                                    @Override
                                    public void run() {
                                        if (client.getModuleProgressValue() > 5 || selfUpdateClient.getModuleProgressValue() > 5) {
                                            double minP = Math.min(client.getModuleProgressValue(), selfUpdateClient.getModuleProgressValue());
                                            if (!runningClientupdate) {
                                                minP = selfUpdateClient.getModuleProgressValue();
                                            } else if (!runningSelfupdate) {
                                                minP = client.getModuleProgressValue();
                                            }

                                            gui.setProgress(minP);
                                            gui.setText(T.T.installframe_statusmsg_preparing());
                                            WaitResponse cwr = client.getUpdate()==null?null:client.getUpdate().getWaitResponse();
                                            WaitResponse swr = selfUpdateClient.getUpdate()==null?null:selfUpdateClient.getUpdate().getWaitResponse();
                                            if (cwr != null || swr != null) {
                                                long biggestETA = -1;
                                                if (cwr != null) {
                                                    biggestETA = cwr.getEta();
                                                }
                                                if (swr != null && swr.getEta() > biggestETA) {
                                                    biggestETA = swr.getEta();
                                                }
                                                if (eta < 0) {
                                                    eta = biggestETA;
                                                }
                                                if (biggestETA < eta || eta > 10000) {
                                                    started = true;
                                                }
                                                // show the eta once it decreases or the first eta is long
                                                if (started)   {
                                                    System.out.println(biggestETA/1000);
                                                    gui.setText(T.T.installframe_statusmsg_preparing() + "\r\n" + T.T.installframe_statusmsg_preparing_eta(TimeFormatter.formatSeconds(biggestETA/1000, 0)));
                                                }
                                            }
                                        }
                                    }
                                });
                                try {

                                    // The self-update package is created on a separate SelfRunner
                                    // thread while the application package is created on this
                                    // thread; waitForIt waits for the runner before the poll
                                    // stops.
                                    SelfRunner th = null;
                                    if (runningSelfupdate) {

                                        th = new SelfRunner("SelfUpdatePackageCreator") {

                                            @Override
                                            public void runit() throws LocalIOException, InterruptedException, TransportException, PackageCreateException, ServerLockedException, LastChanceException {
                                                selfUpdateClient.getModuleProgress().setIndeterminated(true);
                                                selfUpdateClient.createPackage();

                                            }
                                        };
                                        th.start();

                                    }
                                    if (runningClientupdate) {
                                        client.getModuleProgress().setIndeterminated(true);

                                        client.createPackage();
                                    }
                                    if (th != null) {
                                        th.waitForIt();
                                    }
                                } finally {
                                    gui.stopPoll();
                                }
                                // Creating packages can change whether a client is at head, so the
                                // flags are recomputed; if neither client still has work, the
                                // handler gets the results now.
                                updateRunningVariables();

                            } else {
                                throw new CanceledException();
                            }

                            if (!runningSelfupdate && !runningClientupdate) {
                                try {
                                    getHandler().onResults(runningClientupdate, runningSelfupdate, clientSrcRevision, getDestRevision(client), selfUpdateSrcRevision, getDestRevision(selfUpdateClient), packageAWFFile, packageAWFSelfupdateFile, selfUpdateClient.getWorkingDirectory(), getLaunchState() != LaunchState.START);
                                } catch (Exception e) {
                                    // Handler errors are passed on as the loop's own types:
                                    // InstallException and SelfUpdateException are rethrown
                                    // unchanged, and anything else is wrapped in InstallException.
                                    // The same mapping repeats at each onResults call below.
                                    if (e instanceof InstallException) {
                                        throw (InstallException) e;
                                    } else if (e instanceof SelfUpdateException) {
                                        throw (SelfUpdateException) e;
                                    } else {
                                        throw new InstallException(e);
                                    }
                                }
                                return;
                            }

                            if (getHandler().doContinuePackageAvailable(runningClientupdate, runningSelfupdate, getPackageSize(client), getPackageSize(selfUpdateClient), clientSrcRevision, selfUpdateSrcRevision, getDestRevision(client), getDestRevision(selfUpdateClient))) {
                                gui.setText(T.T.installframe_statusmsg_download());
                                logger.info("Download Packages");
                                gui.startPoll(new PollCallback() {

                                    @Override
                                    public void run() {
                                        // Download progress: percentages are averaged, speeds
                                        // summed and ETAs maxed across the running clients.
                                        // Example: 200 KB/s plus 300 KB/s shows as 500 KB/s. A
                                        // negative speed falls back to the plain download text,
                                        // and a negative ETA shows as unknown.
                                        gui.setProgress(avg(client.getModuleProgressValue(), selfUpdateClient.getModuleProgressValue()));
                                        long speed = sum(client.getDownloadSpeedBps(), selfUpdateClient.getDownloadSpeedBps());
                                        if (speed >= 0) {
                                            long eta = max(client.getDownloadETA(), selfUpdateClient.getDownloadETA());

                                            String timeleft = TimeFormatter.formatSeconds(eta, 0);
                                            if (eta < 0) {
                                                timeleft = T.T.literally_unknown();
                                            }
                                            gui.setText(T.T.installframe_statusmsg_downloadspeed(SizeFormatter.formatBytes(speed), timeleft));
                                        } else {
                                            gui.setText(T.T.installframe_statusmsg_download());
                                        }
                                    }

                                });
                                try {
                                    packageFileSelfUpdate = null;
                                    packageFile = null;
                                    // As during package creation, the self-update download runs on
                                    // its own thread in parallel with the application download.
                                    SelfRunner th = null;
                                    if (runningSelfupdate) {
                                        th = new SelfRunner("SelfUpdateDownloader") {

                                            @Override
                                            public void runit() throws InterruptedException, TransportException, PackageCreateException, InstallException, IOException, URISyntaxException, ServerLockedException, LastChanceException {

                                                packageFileSelfUpdate = selfUpdateClient.runPackageDownload();
                                            }
                                        };
                                        th.start();
                                    }
                                    if (runningClientupdate) {
                                        packageFile = client.runPackageDownload();
                                    }
                                    if (th != null) {
                                        th.waitForIt();
                                    }
                                } finally {
                                    gui.stopPoll();
                                }
                                updateRunningVariables();

                            } else {
                                throw new CanceledException();
                            }

                            // At least one package was downloaded, so extraction is offered to the
                            // handler.
                            if (packageFile != null || packageFileSelfUpdate != null) {
                                if (getHandler().doContinueReadyForExtracting(runningClientupdate, runningSelfupdate, packageFile, packageFileSelfUpdate)) {
                                    gui.setText(T.T.confirmdialog_new_update_available_frametitle());
                                    packageAWFFile = null;
                                    packageAWFSelfupdateFile = null;
                                    try {
                                        gui.setText(T.T.installframe_statusmsg_extracting());
                                        gui.startPoll(new PollCallback() {

                                            @Override
                                            public void run() {
                                                gui.setProgress(avg(client.getModuleProgressValue(), selfUpdateClient.getModuleProgressValue()));
                                            }
                                        });

                                        if (runningSelfupdate) {
                                            packageAWFSelfupdateFile = selfUpdateClient.runPackageExtraction(packageFileSelfUpdate);
                                        }
                                        if (runningClientupdate) {
                                            File file = client.runPackageExtraction(packageFile);
                                            File f;
                                            // The loop keeps generating package_<millis>.awf names
                                            // in the temp update directory until it finds one that
                                            // does not exist; its empty body simply retries until
                                            // the millisecond changes.
                                            for (f = Application.getTempResource("update/package_" + System.currentTimeMillis() + ".awf"); f.exists(); f = Application.getTempResource("update/package_" + System.currentTimeMillis() + ".awf")) {
                                            }
                                            // A JSON .info sidecar next to the .awf records the
                                            // app id, jar merge flag, source and destination
                                            // revisions, timestamp, extension lists and the .awf
                                            // file name.
                                            File info = new File(f.getAbsolutePath() + ".info");
                                            Pkg pkg = client.getUpdate();
                                            Info infoData = new Info();
                                            infoData.setAppID(client.getSetup().getApplicationIdentifier());
                                            infoData.setJarMerge(client.isJarMergingEnabled());
                                            infoData.setDestRevision(getDestRevision(client));
                                            infoData.setSourceRevision(pkg.getRevUrlParameter());
                                            infoData.setTimestamp(System.currentTimeMillis());
                                            infoData.setInstalledExtensions(new ArrayList<String>(pkg.getEidList()));
                                            infoData.setInstallExtensions(new ArrayList<String>(pkg.getEipList()));
                                            infoData.setUninstallExtensions(new ArrayList<String>(pkg.getEirList()));
                                            infoData.setFile(f.getName());

                                            // The target is deleted first so the rename can
                                            // succeed; a failed rename aborts with
                                            // InstallException.
                                            f.delete();
                                            if (!file.renameTo(f)) {
                                                throw new InstallException("Could not rename to " + f);
                                            }
                                            IO.secureWrite(info, JSonStorage.serializeToJson(infoData).getBytes("UTF-8"));
                                            // Removes the extraction working directory named after
                                            // the application identifier once the package has been
                                            // moved.
                                            Files.deleteRecursiv(Application.getTempResource("update/" + client.getSetup().getApplicationIdentifier()));
                                            packageAWFFile = f;

                                        }
                                        updateRunningVariables();
                                    } finally {
                                        gui.stopPoll();
                                    }
                                    // The self-update is installed here at once and its extracted
                                    // files and .awf are removed. The application .awf is only
                                    // handed to onResults in packageAWFFile.
                                    if (runningSelfupdate) {
                                        try {
                                            gui.startPoll(new PollCallback() {

                                                @Override
                                                public void run() {

                                                    // The same progress mapping as in
                                                    // installPendingAWFFiles, fixed to the self-update
                                                    // client.
                                                    final UpdateClient updater = selfUpdateClient;

                                                    if (updater.isReverting()) {
                                                        gui.setText(T.T.installframe_statusmsg_reverting());
                                                        gui.setProgress(100d - updater.getModuleProgressValue());
                                                    } else {
                                                        gui.setProgress(updater.getModuleProgressValue());
                                                        if (updater.getModuleProgressValue() == 0) {
                                                            gui.setText(T.T.installframe_statusmsg_prepare());
                                                        } else if (updater.getModuleProgressValue() == 100 || updater.getModuleProgressValue() < 0) {
                                                            gui.setText(T.T.installframe_statusmsg_finalizing());
                                                        } else {
                                                            gui.setText(T.T.installframe_statusmsg_installing());
                                                        }
                                                    }
                                                }
                                            });

                                            selfUpdateClient.runPackageInstallation(packageAWFSelfupdateFile, true);
                                            // Delete all recursive extracted files
                                            Files.deleteRecursiv(Application.getTempResource("update/" + selfUpdateClient.getSetup().getApplicationIdentifier()));
                                            packageAWFSelfupdateFile.delete();
                                        } finally {
                                            gui.stopPoll();
                                        }
                                    }
                                    try {
                                        // The last argument is true when the launch state is no
                                        // longer START.
                                        getHandler().onResults(runningClientupdate, runningSelfupdate, clientSrcRevision, getDestRevision(client), selfUpdateSrcRevision, getDestRevision(selfUpdateClient), packageAWFFile, packageAWFSelfupdateFile, selfUpdateClient.getWorkingDirectory(), getLaunchState() != LaunchState.START);
                                    } catch (Exception e) {
                                        if (e instanceof InstallException) {
                                            throw (InstallException) e;
                                        } else if (e instanceof SelfUpdateException) {
                                            throw (SelfUpdateException) e;
                                        } else {
                                            throw new InstallException(e);
                                        }
                                    }
                                    return;
                                } else {
                                    throw new CanceledException();
                                }
                            } else {
                                // Nothing was downloaded: this is fine only if the download step
                                // left both clients at head; otherwise the update failed.
                                if (!runningSelfupdate && !runningClientupdate) {
                                    try {
                                        getHandler().onResults(runningClientupdate, runningSelfupdate, clientSrcRevision, getDestRevision(client), selfUpdateSrcRevision, getDestRevision(selfUpdateClient), packageAWFFile, packageAWFSelfupdateFile, selfUpdateClient.getWorkingDirectory(), getLaunchState() != LaunchState.START);
                                    } catch (Exception e) {
                                        if (e instanceof InstallException) {
                                            throw (InstallException) e;
                                        } else if (e instanceof SelfUpdateException) {
                                            throw (SelfUpdateException) e;
                                        } else {
                                            throw new InstallException(e);
                                        }
                                    }
                                    return;
                                }
                                throw new InstallException("Could not Update");
                            }
                        } else {
                            try {
                                getHandler().onResults(runningClientupdate, runningSelfupdate, clientSrcRevision, getDestRevision(client), selfUpdateSrcRevision, getDestRevision(selfUpdateClient), packageAWFFile, packageAWFSelfupdateFile, selfUpdateClient.getWorkingDirectory(), getLaunchState() != LaunchState.START);
                            } catch (Exception e) {
                                if (e instanceof InstallException) {
                                    throw (InstallException) e;
                                } else if (e instanceof SelfUpdateException) {
                                    // A self-update error reported while no update was running
                                    // also clears the self-update temp files; cleanup errors are
                                    // ignored so the original error is thrown.
                                    try {
                                        selfUpdateClient.cleanupTmp();
                                    } catch (Exception e1) {

                                    }
                                    throw (SelfUpdateException) e;
                                } else {
                                    throw new InstallException(e);
                                }
                            }
                            return;
                        }
                    } catch (InstallException e) {
                        // Only the jar diff run retries without jar diffs; the nested call passes
                        // false, so it cannot recurse a second time.
                        if (jarDiffSupportEnabled) {
                            try {
                                JarMergeException jm = Exceptions.getInstanceof(e, JarMergeException.class);
                                if (jm != null) {
                                    logger.info("Jar Merging Failed. Try to load full Jars");
                                    deleteAllAwfs();
                                    runUpdateLoop(false);
                                    return;
                                }

                            } catch (NullPointerException e1) {
                            }
                        }
                        throw (e);

                    }

                } catch (InterruptedException e) {
                    // Resets the progress display and shows the interrupted text before hiding the
                    // window and rethrowing.
                    gui.setProgress(0);
                    gui.setText(T.T.installframe_statusmsg_interrupted());
                    setGuiVisible(false, true);
                    throw (e);
                }
            } catch (CanceledException e) {
                setGuiVisible(false, true);
                throw (e);

            }

        } finally {
            if (gui != null) {
            }

        }

    }

    /**
     * Joins the strings with the delimiter between them: ["a", "b"] with ", " gives "a, b"; an
     * empty list gives an empty string.
     */
    private String join(List<String> list, String del) {
        final StringBuilder sb = new StringBuilder();

        for (String s : list) {

            if (sb.length() > 0) {
                sb.append(del);
            }
            sb.append(s);
        }
        return sb.toString();
    }

    /**
     * Does nothing when headless. Otherwise, on the Swing event thread, it shows the given message
     * (or the up-to-date text for null) and sets progress to 100.
     */
    public void setGuiFinished(final String message) {
        if (Application.isHeadless()) {
            return;
        }
        new EDTRunner() {

            @Override
            protected void runInEDT() {
                gui.onHead();
                gui.setText(message == null ? T.T.guiless_you_are_up2date() : message);
                gui.setProgress(100);

            }
        };

    }

    /**
     * Runs on the Swing event thread and tells the handler only when visibility really changes,
     * for example hiding an already hidden window sends no callback.
     */
    public void setGuiVisible(final boolean b, final boolean toFront) {
        if (isGuiless() || Application.isHeadless()) {
            // guiless
            return;
        }
        new EDTRunner() {

            @Override
            protected void runInEDT() {
                final boolean old = gui.isVisible();
                gui.setVisible(b);
                if (toFront) {
                    gui.toFront();
                    gui.setExtendedState(JFrame.NORMAL);
                }
                if (old != b) {
                    getHandler().onGuiVisibilityChanged(gui.getWindow(), old, b);
                }
            }
        };

    }

    /**
     * A null or default callback resets to defaultHandler and returns early if that was already
     * active. Any other callback is wrapped so that a Throwable from it is logged and the default
     * handler answers instead. A running state reported by the previous handler is then passed on
     * by calling setRunning(true) on the new one.
     */
    public synchronized void setHandler(UpdateCallbackInterface callback) {
        final UpdateCallbackInterface previousHandler;
        if (callback == null || callback == defaultHandler) {
            previousHandler = handler.getAndSet(defaultHandler);
            if (previousHandler == defaultHandler) {
                return;
            }
        } else {

            previousHandler = handler.getAndSet(new UpdateCallbackInterface() {
                // Cached running state of the wrapper; null until setRunning is called on it, and
                // until then isRunning asks the wrapped callback.
                private Boolean isRunning = null;

                public HTTPProxy updateProxyAuth(int retries, HTTPProxy usedProxy, List<String> proxyAuths, URL url) {
                    try {
                        return callback.updateProxyAuth(retries, usedProxy, proxyAuths, url);
                    } catch (Throwable e) {
                        logger.log(e);
                        return defaultHandler.updateProxyAuth(retries, usedProxy, proxyAuths, url);

                    }
                };

                @Override
                public void updateGuiText(String text) {
                    try {
                        callback.updateGuiText(text);
                    } catch (Throwable e) {
                        logger.log(e);
                        defaultHandler.updateGuiText(text);
                    }

                }

                public void updateGuiProgress(double progress) {
                    try {
                        callback.updateGuiProgress(progress);
                    } catch (Throwable e) {
                        logger.log(e);
                        defaultHandler.updateGuiProgress(progress);
                    }

                }

                public void updateGuiIcon(ImageIcon icon) {
                    try {
                        callback.updateGuiIcon(icon);
                    } catch (Throwable e) {
                        logger.log(e);
                        defaultHandler.updateGuiIcon(icon);
                    }

                }

                @Override
                public void setRunning(boolean b) {
                    try {
                        // Stored before the callback runs, so the cached state is kept even if the
                        // callback throws.
                        isRunning = b;
                        callback.setRunning(b);
                    } catch (Throwable e) {
                        logger.log(e);
                        defaultHandler.setRunning(b);
                    }

                }

                public List<HTTPProxy> selectProxy(URL url) {

                    try {
                        return callback.selectProxy(url);
                    } catch (Throwable e) {
                        logger.log(e);
                        return defaultHandler.selectProxy(url);
                    }

                };

                public Process runExeAsynch(List<String> call, File root) throws IOException {

                    try {
                        return callback.runExeAsynch(call, root);
                    } catch (Throwable e2) {
                        logger.log(e2);
                        return defaultHandler.runExeAsynch(call, root);
                    }

                };

                public void onResults(boolean app, boolean updater, int clientRevision, int clientDestRevision, int selfRevision, int selfDestRevision, File clientAWF, File selfAWF, File selfWorkingDir, boolean jdLaunched) throws InterruptedException, IOException, Exception {
                    try {
                        callback.onResults(app, updater, clientRevision, clientDestRevision, selfRevision, selfDestRevision, clientAWF, selfAWF, selfWorkingDir, jdLaunched);
                    } catch (Throwable e) {
                        logger.log(e);
                        defaultHandler.onResults(app, updater, clientRevision, clientDestRevision, selfRevision, selfDestRevision, clientAWF, selfAWF, selfWorkingDir, jdLaunched);
                    }

                }

                ;

                public void onGuiVisibilityChanged(Window window, boolean oldValue, boolean newValue) {
                    try {
                        callback.onGuiVisibilityChanged(window, oldValue, newValue);
                    } catch (Throwable e) {
                        logger.log(e);
                        defaultHandler.onGuiVisibilityChanged(window, oldValue, newValue);
                    }

                }

                ;

                public boolean isRunning() {
                    try {

                        if (isRunning != null) {
                            return isRunning;
                        } else {
                            return callback.isRunning();
                        }
                    } catch (Throwable e) {
                        logger.log(e);
                        return defaultHandler.isRunning();
                    }

                };

                public boolean handleException(Exception e) {
                    try {
                        return callback.handleException(e);
                    } catch (Throwable e2) {
                        logger.log(e2);
                        // The fallback receives the original exception, not the one the callback
                        // threw.
                        return defaultHandler.handleException(e);
                    }

                };

                public Locator getGuiLocator() {
                    try {
                        return callback.getGuiLocator();
                    } catch (Throwable e) {
                        logger.log(e);
                        return defaultHandler.getGuiLocator();
                    }

                };

                public boolean doContinueUpdateAvailable(boolean app, boolean updater, long appDownloadSize, long updaterDownloadSize, int appRevision, int updaterRevision, int appDestRevision, int updaterDestRevision) {
                    try {
                        return callback.doContinueUpdateAvailable(app, updater, appDownloadSize, updaterDownloadSize, appRevision, updaterRevision, appDestRevision, updaterDestRevision);
                    } catch (Throwable e) {
                        logger.log(e);
                        return defaultHandler.doContinueUpdateAvailable(app, updater, appDownloadSize, updaterDownloadSize, appRevision, updaterRevision, appDestRevision, updaterDestRevision);
                    }

                };

                public boolean doContinueReadyForExtracting(boolean app, boolean updater, File appFile, File updaterFile) {
                    try {
                        return callback.doContinueReadyForExtracting(app, updater, appFile, updaterFile);
                    } catch (Throwable e) {
                        logger.log(e);
                        return defaultHandler.doContinueReadyForExtracting(app, updater, appFile, updaterFile);
                    }

                };

                public boolean doContinuePackageAvailable(boolean app, boolean updater, long appDownloadSize, long updaterDownloadSize, int appRevision, int updaterRevision, int appDestRevision, int updaterDestRevision) {
                    try {
                        return callback.doContinuePackageAvailable(app, updater, appDownloadSize, updaterDownloadSize, appRevision, updaterRevision, appDestRevision, updaterDestRevision);
                    } catch (Throwable e) {
                        logger.log(e);
                        return defaultHandler.doContinuePackageAvailable(app, updater, appDownloadSize, updaterDownloadSize, appRevision, updaterRevision, appDestRevision, updaterDestRevision);
                    }

                };

                public boolean doContinueLoopStarted() {
                    try {
                        return callback.doContinueLoopStarted();
                    } catch (Throwable e) {
                        logger.log(e);
                        return defaultHandler.doContinueLoopStarted();
                    }

                };
            });

        }
        // previousHandler can be null only before the constructor installs the default handler.
        if (previousHandler != null && previousHandler.isRunning()) {
            // running state is not applied to the new handler. do it manually.
            handler.get().setRunning(true);

        }

    }

    /**
     * The state is also forwarded to the application client; runUpdateLoop reports to the handler
     * whether it differs from START.
     */
    public void setLaunchState(LaunchState state) {
        getLogger().info("Launchstate: " + state);
        launchState = state;
        client.setLaunchState(state);

    }

    /**
     * Sorts a copy in natural String order, so the install log's collections are not reordered.
     */
    private List<String> sortedList(Collection<String> list) {
        final ArrayList<String> ret = new ArrayList<String>(list);
        Collections.sort(ret);
        return ret;
    }

    /**
     * Points the restart controller at the given root only for this forced restart; the root is
     * reset to null afterwards even if the restart throws.
     */
    public void start(File root, File dest, final String... args) throws IOException {

        try {
            RestartController.getInstance().setRoot(root);

            RestartController.getInstance().directRestart(new ForcedRestartRequest(args));
        } finally {
            RestartController.getInstance().setRoot(null);
        }
    }

    /**
     * Runs one check at once if auto checks are on, then sleeps until latestUpdateCheck plus the
     * interval, at least 100 ms. Example: a one-hour interval with the last check 40 minutes ago
     * sleeps 20 minutes. If that time has then passed (a strictly greater elapsed time), a check
     * is started; with auto checks off it sleeps 10 more seconds. An interrupt ends the thread.
     */
    public void startIntervalChecker() {
        intervalChecker = new Thread("UpdateChecker") {
            public void run() {
                try {
                    if (intervalChecker == null) {
                        return;
                    }
                    if (settings.isAutoUpdateCheckEnabled()) {
                        startUpdate(new PendingUpdate(UpdateManager.this, false, settings.isJarDiffEnabled()));
                    }
                    while (true) {
                        // wait until next interval
                        long timeToNextUpdate = settings.getUpdateInterval() - System.currentTimeMillis() + latestUpdateCheck;

                        // When the elapsed time exactly equals the interval, the test below fails
                        // and the next round sleeps only the 100 ms floor.
                        Thread.sleep(Math.max(100, timeToNextUpdate));

                        // another check may have run meanwhile, so test the interval again
                        synchronized (this) {
                            if (System.currentTimeMillis() - latestUpdateCheck > settings.getUpdateInterval()) {
                                if (settings.isAutoUpdateCheckEnabled()) {
                                    if (intervalChecker == null) {
                                        return;
                                    }
                                    startUpdate(new PendingUpdate(UpdateManager.this, false, settings.isJarDiffEnabled()));
                                } else {
                                    Thread.sleep(10000);
                                }
                            }
                        }

                    }
                } catch (InterruptedException e) {
                    Log.exception(Level.WARNING, e);
                }
            }
        };
        intervalChecker.start();
    }

    /**
     * Wraps the job so the handler's running flag and latestUpdateCheck are set before it runs,
     * and the running flag and thread slot are cleared after it, even when it fails. Called from
     * outside an UpdateThread, it silently does nothing while disabled or while another job holds
     * the slot.
     */
    private void startUpdate(final PendingUpdate runnable) {
        Runnable runable = new Runnable() {

            public void run() {
                try {
                    getHandler().setRunning(true);
                    latestUpdateCheck = System.currentTimeMillis();
                    runnable.run();
                } finally {
                    getHandler().setRunning(false);
                    thread = null;

                }
            }

        };
        synchronized (this) {
            if (Thread.currentThread() instanceof UpdateThread) {
                runable.run();
            } else {
                // only one update thread at a time
                if (!enabled) {
                    return;
                }
                if (thread != null) {

                    return;
                } else {

                    thread = new UpdateThread(runable, "Updater");
                    thread.start();
                }
            }
        }
    }

    /**
     * Used for download speed; with neither client running it returns 0 rather than -1, so the
     * poll still shows a speed line.
     */
    protected long sum(long client, long self) {
        if (runningClientupdate && runningSelfupdate) {
            return client + self;
        } else if (runningClientupdate) {
            return client;
        } else if (runningSelfupdate) {
            return self;
        } else {
            return 0;
        }
    }

    /**
     * Like installExtension, but the manual check is started while the lock is still held; it then
     * waits for the update thread outside the lock.
     */
    public void uninstallExtension(String... parameters) throws InterruptedException {
        synchronized (this) {
            // interrupt a running update thread
            if (thread != null) {
                thread.interrupt();
            }
            for (String s : parameters) {
                client.getExtensionManager().requestUninstallation(s);
            }
            runUpdateCheck(true);
        }
        waitForUpdate();

    }

    /**
     * An IllegalStateException from isAtHead is taken as nothing to do for that client.
     */
    private void updateRunningVariables() {
        try {
            runningSelfupdate = !selfUpdateClient.isAtHead();
        } catch (IllegalStateException e) {
            runningSelfupdate = false;
        }
        try {
            runningClientupdate = !client.isAtHead();
        } catch (IllegalStateException e) {
            runningClientupdate = false;
        }

    }

    /**
     * Copies the field first because the job clears it when it ends; returns at once when no job
     * is running.
     */
    public void waitForUpdate() throws InterruptedException {
        final Thread thread = this.thread;
        if (thread != null) {
            thread.join();
        }
    }

    /**
     * Interrupts the sleeping checker; nulling the field also stops it at its next check of the
     * field if the interrupt arrives while it is not sleeping.
     */
    public void stopIntervalChecker() {
        if (intervalChecker != null) {
            intervalChecker.interrupt();
            intervalChecker = null;
        }
    }

    public void setDebugMode(boolean b) {
        this.debugMode = b;
    }

    public boolean isDebugMode() {
        return debugMode;
    }
    public void setRestartEnabled(boolean b) {
        this.restartEnabled  = b;
    }
    public boolean isRestartEnabled() {
        return restartEnabled ;
    }

    public void setForceUpdateFlag(boolean b) {
        this.forceUpdateFlag = b;
    }

    public boolean isForceUpdateFlag() {
        return forceUpdateFlag;
    }

    public void setGuiless(boolean b) {
        this.guiless = b;
    }

    public boolean isGuiless() {
        return guiless;
    }

    /**
     * Only valid with a custom handler installed; with the default handler this throws
     * IllegalStateException. selectProxy below follows the same rule.
     */
    public HTTPProxy updateProxyAuth(int retries, HTTPProxy usedProxy, List<String> proxyAuths, URL url) {
        if (!hasJDHandler()) {
            throw new IllegalStateException("Handler not seT");
        }
        return getHandler().updateProxyAuth(retries, usedProxy, proxyAuths, url);
    }

    /**
     * True only when a handler other than the built-in default, that is a wrapped custom callback,
     * is active.
     */
    public boolean hasJDHandler() {
        UpdateCallbackInterface ret = getHandler();
        return ret != null && ret != defaultHandler;
    }

    public List<HTTPProxy> selectProxy(URL url) {
        if (!hasJDHandler()) {
            throw new IllegalStateException("Handler not seT");
        }
        return getHandler().selectProxy(url);
    }

}
