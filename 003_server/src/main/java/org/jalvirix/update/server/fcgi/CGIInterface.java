/*
 * Handles update-protocol requests over FastCGI. The request URI, minus its first six characters,
 * is split on slashes or backslashes. The first segment is the client revision, checked against
 * the configured client info, and the second selects the action. Package and server-list requests
 * share a Package from PackageController keyed by hash, app and branch, and lock it so status
 * checks and creation don't interleave. A PackageException with a type goes back as an "Error"
 * header with 200; any other failure returns its stack trace with 500.
 */
package org.jalvirix.update.server.fcgi;

import java.io.IOException;
import java.util.Locale;

import org.jalvirix.net.protocol.http.HTTPConstants;
import org.jalvirix.server.fcgi.FCGIHandler;
import org.jalvirix.server.fcgi.FCGIInterface;
import org.jalvirix.server.fcgi.HTTPHeader;
import org.jalvirix.server.fcgi.HTTPServerRequest;
import org.jalvirix.server.fcgi.HTTPServerResponse;
import org.jalvirix.storage.config.JsonConfig;
import org.jalvirix.update.exchange.PackageException;
import org.jalvirix.update.exchange.PackageStatus;
import org.jalvirix.update.exchange.UpdateFile;
import org.jalvirix.update.exchange.UpdatePackage;
import org.jalvirix.update.server.App;
import org.jalvirix.update.server.AppBranchScanner;
import org.jalvirix.update.server.Config;
import org.jalvirix.update.server.pkg.PackageController;
import org.jalvirix.utils.Exceptions;
import org.jalvirix.utils.Regex;
import org.jalvirix.utils.logging.Log;

public class CGIInterface implements FCGIHandler {

    /**
     * Created eagerly when the class loads, so getInstance never returns null.
     */
    private static final CGIInterface INSTANCE   = new CGIInterface();

    /**
     * get the only existing instance of CGIInterface. This is a
     * singleton
     */
    public static CGIInterface getInstance() {
        return CGIInterface.INSTANCE;
    }

    private final Config       storage = JsonConfig.create(Config.class);

    /**
     * Read once at construction. When it is null, the revision check and the client-update headers
     * are skipped for every request.
     */
    private final ClientInfo   clientInfo;

    /**
     * Create a new instance of CGIInterface. This is a singleton class.
     * Access the only existing instance by using
     * {@link CGIInterface#getInstance()}.
     */
    private CGIInterface() {

        this.clientInfo = storage.getClientInfo();
    }

    /**
     * Negative revisions always pass, and others pass only from the configured revision up. With
     * 12 configured, "11" is outdated while "12" and "-1" pass. Non-numeric text throws
     * NumberFormatException, which onRequest answers with 500.
     */
    private boolean checkVersion(final String revision) {
        final int rev = Integer.parseInt(revision);

        if (rev >= 0 && rev < clientInfo.getRevision()) {
            return false;
        }

        return true;

    }

    private String getClientUrl() {
        // Chooses a URL by the current milliseconds modulo the URL count, spreading clients across
        // the list. With three URLs and a time ending in 1001, 1001 % 3 gives index 2. An empty
        // array throws ArithmeticException.
        return clientInfo.getUrls()[(int) (System.currentTimeMillis() % clientInfo.getUrls().length)];
    }

    private void handleBranchlistRequest(final HTTPServerRequest httpRequest, final HTTPServerResponse response, final String app, final String currentBranch) {

        final App application = AppBranchScanner.getInstance().getApp(app);
        if (application != null) {
            // Unknown apps get 404; known apps get the app's branch-list data whatever branch was
            // asked for.
            response.setResponseData(application.getBranchlistData());
            response.setResponseCode(HTTPConstants.ResponseCode.SUCCESS_OK);
        } else {
            response.setResponseCode(HTTPConstants.ResponseCode.ERROR_NOT_FOUND);
        }

    }

    private void handleFilelistRequest(final HTTPServerRequest httpRequest, final HTTPServerResponse response, final String app, final String branch, final String cachedHash) throws PackageException {
        // A null hash asks PackageController for the branch package itself rather than a
        // hash-specific one.
        final org.jalvirix.update.server.pkg.Package pkg = PackageController.getInstance().getPackage(null, app, branch);

        response.getResponseHeaders().add(new HTTPHeader("Content-Type", "binary/octet-stream"));
        System.out.println("<" + cachedHash + " == " + pkg.getBranch().getFileList().getHash() + "<");
        // Data is sent only when the client's hash differs from the branch file list's hash. A
        // matching hash gets 200 with no body.
        if (!cachedHash.equals(pkg.getBranch().getFileList().getHash())) {
            response.setResponseData(pkg.getBranch().getFileList().getData());
        }

    }

    private void handlePackageRequest(final HTTPServerRequest httpRequest, final HTTPServerResponse response, final String app, final String branch, final String hash) throws PackageException {

        final org.jalvirix.update.server.pkg.Package pkg = PackageController.getInstance().getPackage(hash, app, branch);
        // Locks the shared package so concurrent requests for the same hash parse and create it
        // once.
        synchronized (pkg) {

            switch (pkg.getStatus()) {
            // Only an UNKNOWN package reads the POST body and is created; the case then falls
            // through to the break. Any other status is left untouched.
            case UNKNOWN:

                pkg.setUpdatePackage(parse(httpRequest.getPostData()));
                PackageController.getInstance().create(pkg);
            default:
                // Status already known
                break;
            }

            // The body is just the status name, e.g. "READY", which the client polls for.
            response.setResponseData(pkg.getStatus().name().getBytes());
        }

    }

    private void handleServerlistRequest(final HTTPServerRequest httpRequest, final HTTPServerResponse response, final String app, final String branch, final String hash) throws PackageException {
        final org.jalvirix.update.server.pkg.Package pkg = PackageController.getInstance().getPackage(hash, app, branch);
        synchronized (pkg) {
            // Both branches answer 200, so the client tells a pending package from a finished one
            // by the body: a status name or the mirrors data.
            if (pkg.getStatus() != PackageStatus.READY) {
                response.setResponseCode(HTTPConstants.ResponseCode.SUCCESS_OK);
                response.setResponseData(pkg.getStatus().name().getBytes());
                return;
            }

            response.setResponseCode(HTTPConstants.ResponseCode.SUCCESS_OK);
            response.setResponseData(pkg.getMirrorsData());
            return;
        }

    }

    public void onRequest(final HTTPServerRequest httpRequest, final HTTPServerResponse response) {
        try {
            // handle the path (splitted by / and \)
            final String[] path = httpRequest.getRequestURI().substring(6).split("[/\\\\]");

            // Outdated clients get 200 with only the ClientUpdate and ClientUpdateHash headers and
            // no body, before the method or action is looked at.
            if (clientInfo != null && !checkVersion(path[0])) {
                Log.L.info("Outdated client request: " + path[0]);
                response.setResponseCode(HTTPConstants.ResponseCode.SUCCESS_OK);
                response.getResponseHeaders().add(new HTTPHeader("ClientUpdate", getClientUrl()));
                response.getResponseHeaders().add(new HTTPHeader("ClientUpdateHash", clientInfo.getHash()));
                return;
            }

            // Only GET and POST are served; any other method gets 503.
            switch (httpRequest.getRequestMethod()) {
            case GET:
            case POST:
                response.setResponseCode(HTTPConstants.ResponseCode.SUCCESS_OK);

                // select the action
                switch (Action.valueOf(path[1].toUpperCase(Locale.ENGLISH))) {

                case REQUEST:
                    // REQUEST/{appname}/{branch}/{cachedFilelistHash}/{update/server}.zip
                    handlePackageRequest(httpRequest, response, path[2], path[3], path[4]);
                    break;

                case FILELIST:

                    // FILELIST/{appname}/{branch}/{cachedFilelistHash}
                    handleFilelistRequest(httpRequest, response, path[2], path[3], path[4]);
                    break;

                case SERVERLIST:
                    // SERVERLIST/{appname}/{branch}/{cachedFilelistHash}/{update/server}.zip
                    handleServerlistRequest(httpRequest, response, path[2], path[3], path[4]);
                    break;

                case BRANCHLIST:
                    // BRANCHLIST/{appname}/{branch}
                    handleBranchlistRequest(httpRequest, response, path[2], path[3]);
                    break;

                case ADMIN:
                    // Receives the full path array, so AdminController reads its command from
                    // index 2.
                    AdminController.getInstance().handle(httpRequest, response, path);
                    // ADMIN/*
                    break;
                }

                break;

            default:
                response.setResponseCode(HTTPConstants.ResponseCode.SERVERERROR_SERVICE_UNAVAILABLE);
            }

        } catch (final PackageException e) {
            // A typed PackageException is reported as an "Error" header with 200 and no stack
            // trace.
            if (e.getType() != null) {
                response.getResponseHeaders().add(new HTTPHeader("Error", e.getType().name()));
                response.setResponseCode(HTTPConstants.ResponseCode.SUCCESS_OK);
            } else {

                response.setResponseData(Exceptions.getStackTrace(e).getBytes());
                response.setResponseCode(HTTPConstants.ResponseCode.SERVERERROR_INTERNAL);
            }
        } catch (final Throwable e) {

            response.setResponseData(Exceptions.getStackTrace(e).getBytes());
            response.setResponseCode(HTTPConstants.ResponseCode.SERVERERROR_INTERNAL);

        }

    }

    /**
     * Each line holds a 64-character hash, one separator character and then the file path. "<64
     * chars> lib/a.jar" gives an UpdateFile of "lib/a.jar" and that hash. A line shorter than 65
     * characters throws StringIndexOutOfBoundsException. The body is decoded with the platform
     * default charset.
     */
    private UpdatePackage parse(final byte[] postData) {
        final UpdatePackage ret = new UpdatePackage();
        for (final String line : Regex.getLines(new String(postData))) {
            ret.add(new UpdateFile(line.substring(65).trim(), line.substring(0, 64)));
        }
        return ret;

    }

    public void start() throws IOException {
        // Opens the configured FastCGI ports with this instance as the handler for every request.
        final FCGIInterface intf = new FCGIInterface(storage.getFCGIPorts(), this);

        intf.start();

    }

}
