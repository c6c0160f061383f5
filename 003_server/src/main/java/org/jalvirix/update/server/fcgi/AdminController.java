/*
 * Serves the admin part of the update server and answers only callers on the loopback address. The
 * third path segment selects an action: delayed shutdown, an HTML list of scanned apps and
 * branches, a dump of both configs, a rescan that also resets packages, or a background SVN
 * update. The single instance's handle method is synchronized, so admin requests run one at a
 * time. The SVN update thread runs outside that lock and keeps the zipper paused until it ends. A
 * segment that matches no action, or a path too short to hold one, falls through to serving a
 * static file from the admin resources.
 */
package org.jalvirix.update.server.fcgi;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Locale;
import java.util.logging.Level;

import org.jalvirix.net.protocol.http.HTTPConstants;
import org.jalvirix.server.fcgi.FCGIInterfaceConfig;
import org.jalvirix.server.fcgi.HTTPServerRequest;
import org.jalvirix.server.fcgi.HTTPServerResponse;
import org.jalvirix.shutdown.ShutdownController;
import org.jalvirix.storage.config.JsonConfig;
import org.jalvirix.update.exchange.PackageException;
import org.jalvirix.update.server.App;
import org.jalvirix.update.server.AppBranchScanner;
import org.jalvirix.update.server.BranchPackage;
import org.jalvirix.update.server.Config;
import org.jalvirix.update.server.SVNController;
import org.jalvirix.update.server.pkg.PackageController;
import org.jalvirix.update.server.pkg.Zipper;
import org.jalvirix.utils.Application;
import org.jalvirix.utils.IO;
import org.jalvirix.utils.logging.Log;
import org.jalvirix.utils.zip.ZipIOException;
import org.tmatesoft.svn.core.SVNException;

public class AdminController {
    /**
     * Looked up by the third path segment, upper-cased; a segment that matches none of these names
     * throws and is served as a panel file instead.
     */
    public static enum AdminActions {
        /**
         * SHUTDOWN /admin/shutdown
         */
        SHUTDOWN,
        /**
         * PANEL /admin/{filepath}
         */
        PANEL,
        /**
         * BRANCHES /admin/branches
         */
        BRANCHES,
        /**
         * SCAN /admin/scan
         */
        SCAN,
        /**
         * CONFIG /admin/config
         */
        CONFIG,
        /**
         * SVN /admin/svn
         */
        SVN
    }

    /**
     * Created eagerly when the class loads, so getInstance never returns null.
     */
    private static final AdminController       INSTANCE = new AdminController();

    /**
     * get the only existing instance of AdminController. This is a
     * singleton
     */
    public static AdminController getInstance() {
        return AdminController.INSTANCE;
    }

    private static final byte[]                 OK       = "OK".getBytes();

    /**
     * Configuration loaded through JsonConfig; handle reads only the SVN server settings from it.
     */
    private final Config                        storage  = JsonConfig.create(Config.class);

    /**
     * Non-null while an SVN update thread is running. The synchronized handler sets it and the
     * thread clears it in its finally block, so a second SVN request in the meantime answers
     * "Running". It is volatile so that clearing from the updater thread is seen by later handler
     * calls.
     */
    private volatile Thread                     svnUpdater;

    /**
     * Create a new instance of AdminController. This is a singleton class.
     * Access the only existing instance by using
     * {@link AdminController#getInstance()}.
     */
    private AdminController() {

    }

    /**
     * Ends the whole JVM with status 1; only the delayed shutdown thread calls it.
     */
    private void exit() {

        System.exit(1);
    }

    /**
     * Writes each app name on its own line, followed by one line per branch prefixed with
     * "______/", e.g. "app<br>______/main<br>". The bytes use the platform default charset.
     */
    private byte[] getAppBranchList() {
        final StringBuilder sb = new StringBuilder();
        sb.append("<html>");
        for (final App a : AppBranchScanner.getInstance().getApps()) {
            sb.append(a.getName() + "<br>");
            for (final BranchPackage b : a.getBranches()) {
                sb.append("______/" + b.getName() + "<br>");
            }
        }
        sb.append("</html>");
        return sb.toString().getBytes();
    }

    /**
     * Replaces newlines with <br> and spaces with &nbsp; so the indentation of each config's text
     * form stays visible in a browser.
     */
    private byte[] getConfigData() {
        final StringBuilder sb = new StringBuilder();
        sb.append("<html>");
        sb.append(JsonConfig.create(Config.class).toString().replace("\n", "<br>").replace(" ", "&nbsp;"));
        sb.append("</br>");
        sb.append(JsonConfig.create(FCGIInterfaceConfig.class).toString().replace("\n", "<br>").replace(" ", "&nbsp;"));
        sb.append("</html>");
        return sb.toString().getBytes();
    }

    /**
     * The path comes from CGIInterface: index 0 is the client revision, index 1 the action word,
     * and index 2 the admin command or the first segment of a panel file path.
     */
    public synchronized void handle(final HTTPServerRequest httpRequest, final HTTPServerResponse response, final String[] path) throws IOException, ZipIOException, PackageException {
        // the admin actions answer requests of this machine alone
        final String remote = httpRequest.getRemoteAddress();
        if (remote == null || !InetAddress.getByName(remote).isLoopbackAddress()) {
            response.setResponseCode(HTTPConstants.ResponseCode.ERROR_FORBIDDEN);
            return;
        }
        try {
            // Locale.ENGLISH keeps the upper-casing independent of the default locale, e.g. "scan"
            // always becomes "SCAN".
            switch (AdminActions.valueOf(path[2].toUpperCase(Locale.ENGLISH))) {
            case SHUTDOWN:
                // shutdown

                response.setResponseData("Shutdown in 5 sec.".getBytes());

                // Waiting five seconds leaves time for the "Shutdown in 5 sec." reply to go out
                // before the JVM exits. An interrupt only logs and exits sooner.
                new Thread() {
                    @Override
                    public void run() {
                        try {
                            Thread.sleep(5000);
                        } catch (final InterruptedException e) {
                            Log.exception(Level.WARNING, e);
                        }
                        exit();
                    }
                }.start();
                return;
            case BRANCHES:

                response.setResponseData(getAppBranchList());
                return;
            case CONFIG:
                response.setResponseData(getConfigData());
                return;
            case SCAN:
                // Rescans first and then drops the cached packages; the reply lists the freshly
                // scanned apps.
                AppBranchScanner.getInstance().update();
                PackageController.getInstance().reset();
                response.setResponseData(getAppBranchList());
                return;
            case SVN:
                final SVNServer svnData = storage.getSVNServer();
                // An SVN server block without a URL counts as not configured, just like a missing
                // block.
                if (svnData == null || svnData.getUrl() == null) {
                    response.setResponseData("SVN connector not configured".getBytes());

                } else if (svnUpdater == null) {
                    // paused until the updater thread has finished
                    Zipper.getInstance().setPause(true);
                    // Handle is synchronized, so this null check and the assignment cannot race
                    // with another admin request.
                    svnUpdater = new Thread("SVN Updater") {
                        @Override
                        public void run() {
                            try {

                                SVNController.getInstance().update();
                                // A required restart registers the restart hook and requests
                                // shutdown, yet the rescan and reset below still run.
                                if (SVNController.getInstance().isRestartRequired()) {

                                    ShutdownController.getInstance().addShutdownEvent(RestartHook.getInstance());
                                    ShutdownController.getInstance().requestShutdown();

                                }
                                AppBranchScanner.getInstance().update();
                                PackageController.getInstance().reset();
                                response.setResponseData(getAppBranchList());

                            } catch (final SVNException e) {
                                Log.exception(Level.WARNING, e);

                            } catch (final IOException e) {
                                Log.exception(Level.WARNING, e);
                            } catch (final ZipIOException e) {
                                Log.exception(Level.WARNING, e);
                            } catch (final PackageException e) {
                                Log.exception(Level.WARNING, e);

                            } finally {
                                // Runs after success, after each caught exception and after any
                                // unchecked one, so the zipper never stays paused and the slot is
                                // freed for the next SVN request.
                                Zipper.getInstance().setPause(false);
                                svnUpdater = null;

                            }

                        }

                    };
                    svnUpdater.start();
                    // The reply is sent at once; the update itself keeps running on its own
                    // thread.
                    response.setResponseData("Call done".getBytes());
                } else {
                    response.setResponseData("Running".getBytes());
                }
            }
        } catch (final RuntimeException e) {

            e.printStackTrace();

            final StringBuilder sb = new StringBuilder();
            // Joins every segment from index 2 onward. For example ["12","ADMIN","css","main.css"]
            // gives "/css/main.css", which becomes "css/main.css" below.
            for (int i = 2; i < path.length; i++) {
                sb.append("/");
                sb.append(path[i]);
            }
            // The leading slash is dropped and every ".." is removed from the joined path before
            // it is used as a resource name.
            String namespace = sb.length() > 0 ? sb.toString().substring(1).replace("..", "") : "";
            // A last segment without a dot is treated as a folder. "tools" becomes "tools/" and
            // then "tools/index.html", and an empty path becomes "index.html".
            if (!path[path.length - 1].contains(".") && !namespace.endsWith("/") && namespace.length() > 0) {
                namespace += "/";
            }
            if (namespace.trim().length() == 0 || namespace.endsWith("/")) {
                namespace += "index.html";
            }
            // Loads the file from the application's resources under "admin/".
            response.setResponseData(IO.readURL(Application.getRessourceURL("admin/" + namespace), -1));

        }
    }

}
