/*
 * Installs an application by downloading it from a remote update server, and removes it again on
 * uninstall, as an install4j action. install calls installByID for the updater module when its ID
 * differs from the app ID, then for the app. Each call runs an UpdateClient built by createClient,
 * which sends progress and status text to the install4j progress interface. The HTTP client comes
 * from createBuilder; it is built once per action instance and picks proxies through three static
 * caches. uninstall walks each stored file list in uninstallByID and deletes only files that still
 * match their recorded hash or timestamp, then clears working folders.
 */
package org.jalvirix.install4j.updatesys;

import com.btr.proxy.search.ProxySearch;
import com.install4j.api.actions.AbstractInstallOrUninstallAction;
import com.install4j.api.context.Context;
import com.install4j.api.context.InstallerContext;
import com.install4j.api.context.UninstallerContext;
import com.install4j.api.context.UserCanceledException;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;

import org.jalvirix.storage.JSonStorage;
import org.jalvirix.storage.config.handler.StorageHandler;
import org.jalvirix.updatesys.client.DefaultPathBuilder;
import org.jalvirix.updatesys.client.FileList;
import org.jalvirix.updatesys.client.FileListWalker;
import org.jalvirix.updatesys.client.FileModifyException;
import org.jalvirix.updatesys.client.ImplBuilder;
import org.jalvirix.updatesys.client.InstallException;
import org.jalvirix.updatesys.client.LastChanceException;
import org.jalvirix.updatesys.client.LocalIOException;
import org.jalvirix.updatesys.client.ModuleProgress;
import org.jalvirix.updatesys.client.PackageCreateException;
import org.jalvirix.updatesys.client.PathBuilder;
import org.jalvirix.updatesys.client.ServerLockedException;
import org.jalvirix.updatesys.client.Setup;
import org.jalvirix.updatesys.client.UpdateClient;
import org.jalvirix.updatesys.client.UrlFactoryInterface;
import org.jalvirix.updatesys.client.defaultimpl.DefaultImplBuilder;
import org.jalvirix.updatesys.client.defaultimpl.UrlFactoryImpl;
import org.jalvirix.updatesys.client.defaultimpl.http.HttpClientImpl;
import org.jalvirix.updatesys.client.defaultimpl.http.ProxySelectorImpl;
import org.jalvirix.updatesys.client.defaultimpl.http.SortedHashSet;
import org.jalvirix.updatesys.client.http.HttpClientInterface;
import org.jalvirix.updatesys.transport.TransportException;
import org.jalvirix.utils.Application;
import org.jalvirix.utils.Files;
import org.jalvirix.utils.Hash;
import org.jalvirix.utils.IO;
import org.jalvirix.utils.StringUtils;
import org.jalvirix.utils.formatter.SizeFormatter;
import org.jalvirix.utils.formatter.TimeFormatter;
import org.jalvirix.utils.logging.Log;
import org.jalvirix.utils.net.httpconnection.HTTPProxy;
import org.jalvirix.utils.net.httpconnection.HTTPProxyStorable;
import org.jalvirix.utils.swing.dialog.Dialog;
import org.jalvirix.utils.swing.dialog.DialogNoAnswerException;

/**
 * Configured through its bean properties appID, updaterID, publicKey and proxyVoleEnabled, which
 * install, uninstall and createSetup read when they run.
 */
public class Webinstaller extends AbstractInstallOrUninstallAction {
    /**
     * Serves both as the only server that createSetup returns and as the URL whose first proxy
     * install stores in the "proxy" variable.
     */
    private static final String HTTP_UPDATE_APPWORK_ORG_JCGI = "http://update.installer.example/jcgi/";
    private String appID;
    private String updaterID;
    private String publicKey;

    public String getAppID() {
        return appID;
    }

    public void setAppID(String appID) {
        this.appID = appID;
    }

    public String getUpdaterID() {
        return updaterID;
    }

    /**
     * Set to true in install when a cfg/uid file already exists in the content directory; the URL
     * builder sends it to the server as reinstall=1 or reinstall=0.
     */
    private boolean reinstall = false;
    /**
     * Built lazily in createHTTPClient and then returned to every later UpdateClient, so the
     * updater and the app installs share one client and one proxy selector; install reads that
     * selector after both modules are done.
     */
    protected HttpClientImpl httpClient;
    /**
     * Filled from the install4j variable "proxylist" in install; getProxies skips it while it is
     * null, and a failed read leaves it unchanged.
     */
    private List<HTTPProxyStorable> proxylist;
    private boolean proxyVoleEnabled = false;
    /**
     * Returned by the proxy selector's create*Cache overrides, so these caches are static and
     * outlive any one selector; getProxies moves the proxies in the per-host or the global success
     * set to the front of each list and stores the finished list per host.
     */
    public static final HashSet<HTTPProxy> PROXY_ALL_SUCCESS_CACHE = new AllSuccessCache();
    public static final HashMap<String, HashSet<HTTPProxy>> PROXY_SUCCESS_CACHE = new SuccessCache();
    public static final HashMap<String, List<HTTPProxy>> PROXY_CACHE = new ProxyCache();

    public boolean isProxyVoleEnabled() {
        return proxyVoleEnabled;
    }

    public void setProxyVoleEnabled(boolean proxyVoleEnabled) {
        this.proxyVoleEnabled = proxyVoleEnabled;
    }

    public String getPublicKey() {
        return publicKey;
    }

    public void setPublicKey(String publicKey) {
        this.publicKey = publicKey;
    }

    public void setUpdaterID(String updaterID) {
        this.updaterID = updaterID;
    }

    /**
     * Returns false after passing any exception, checked or not, to install4j as a critical error,
     * and true once both modules and the uid copy-back have finished.
     */
    public boolean install(final InstallerContext context) throws UserCanceledException {
        // Overall progress for the whole install; the overrides only delegate, and the value
        // reaches the UI through progressUpdater and the client's progress object in createClient.
        final ModuleProgress md = new ModuleProgress() {
            @Override
            public void setStepValue(double v) {
                super.setStepValue(v);
            }

            @Override
            public void setStepValue(long value, long total) {
                super.setStepValue(value, total);
            }

            @Override
            public void setStepVolume(double stepVolume) {
                super.setStepVolume(stepVolume);
            }

            @Override
            public void setStepVolumeLocked(boolean locked) {
                super.setStepVolumeLocked(locked);
            }

            @Override
            public void setStepID(Object stepIdentifier) {
                super.setStepID(stepIdentifier);
            }
        };
        // Polls md every 500 ms and shows its value times 100 as the percent, for example 0.37
        // becomes 37; it returns when interrupted, which the finally block does on every exit
        // path.
        final Thread progressUpdater = new Thread() {
            @Override
            public void run() {
                while (true) {
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        return;
                    }
                    context.getProgressInterface().setPercentCompleted((int) (md.getValue() * 100));
                }
            }
        };
        try {
            System.out.println("Import proxyList");
            // Unchecked cast of the install4j variable; any failure is printed and the install
            // goes on without the list.
            proxylist = (List<HTTPProxyStorable>) context.getVariable("proxylist");
            System.out.println(JSonStorage.toString(proxylist));
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            // An existing cfg/uid in the content directory marks a reinstall. It replaces the copy
            // under the application resource location. Otherwise only the cfg folder is created so
            // the later copy-back has a parent.
            final File uid = new File(context.getContentDirectory(), "cfg/uid");
            if (uid.exists()) {
                reinstall = true;
                Application.getResource("cfg/uid").delete();
                Application.getResource("cfg").mkdirs();
                IO.copyFile(uid, Application.getResource("cfg/uid"));
            } else {
                uid.getParentFile().mkdirs();
            }
            progressUpdater.start();

            // The updater module is installed first with a step volume of .1, and only when its ID
            // is set and differs from the app ID, so the same module is never installed twice.
            if (StringUtils.isNotEmpty(getUpdaterID()) && !getUpdaterID().equals(this.getAppID())) {
                md.setStepVolume(.1d);
                installByID(context, getUpdaterID(), md);
                md.fillStep();
            }

            // The app module gets volume 1; fillStep after each installByID completes that step
            // even if the client's last progress value fell short.
            md.setStepVolume(1d);
            installByID(context, getAppID(), md);
            md.fillStep();
            // remember the proxy used for the update server
            context.setVariable("proxy", HTTPProxy.getStorable(this.httpClient.getProxySelector().getProxies(new URL(HTTP_UPDATE_APPWORK_ORG_JCGI)).get(0)));

            // The content directory's cfg/uid is replaced by whatever the application resource
            // location now holds, or left absent if that copy no longer exists.
            uid.delete();

            if (Application.getResource("cfg/uid").exists()) {
                IO.copyFile(Application.getResource("cfg/uid"), uid);
            }
        } catch (final Exception e) {
            Log.exception(Level.WARNING, e);
            context.handleCriticalException(e);
            return false;
        } finally {
            // Runs on success and on failure, so the polling thread never outlives the action.
            progressUpdater.interrupt();
        }
        return true;

    }

    /**
     * Imports old version info, runs the client's steps in order, then exports the new revision
     * folder into the content directory. The order is update check, package creation, download,
     * extraction, installation, then writing the revision file. When the server reports it is
     * locked, it waits 30 seconds with a countdown and calls itself again. It keeps doing this for
     * as long as that exception recurs.
     */
    public void installByID(final InstallerContext context, final String id, final ModuleProgress md) throws InvalidKeySpecException, NoSuchAlgorithmException, IOException, TransportException, InterruptedException, PackageCreateException, ServerLockedException, LastChanceException, LocalIOException, InstallException, URISyntaxException {
        UpdateClient client = createClient(context, id, md);

        // import existing versioninfo

        File vi = new File(context.getContentDirectory(), "update/versioninfo/" + id);
        // The old rev file is removed before the import, in line with readRevision returning -1,
        // so the imported version info carries no revision number.
        new File(vi, "rev").delete();
        // The resource-side folder is wiped and recreated so it holds only what is copied from the
        // content directory, or nothing on a first install.
        File localVi = Application.getResource("update/versioninfo/" + id);
        if (localVi.exists()) {
            Files.deleteRecursiv(localVi);
        }
        localVi.mkdirs();
        if (vi.exists()) {
            IO.copyFolderRecursive(vi, localVi, true);
        }
        try {
            // Each detail message is set just before its step runs, so the UI names the step in
            // progress.
            context.getProgressInterface().setStatusMessage(context.getMessage("run_webinstaller"));
            context.getProgressInterface().setDetailMessage(context.getMessage("webinstaller_download_rev"));
            client.runUpdateCheck();
            context.getProgressInterface().setDetailMessage(context.getMessage("webinstaller_create_package"));

            client.createPackage();
            context.getProgressInterface().setDetailMessage(context.getMessage("webinstaller_download_package"));
            File packageFile = client.runPackageDownload();

            context.getProgressInterface().setDetailMessage(context.getMessage("webinstaller_extract_package"));
            File awf = client.runPackageExtraction(packageFile);
            context.getProgressInterface().setDetailMessage(context.getMessage("webinstaller_install_package"));
            client.runPackageInstallation(awf, true);
            client.writeRevisionFile();

            // This is the same folder as vi; it is replaced as a whole by the folder that holds
            // the freshly written revision file.
            File destRev = new File(context.getContentDirectory(), "update/versioninfo/" + id);
            if (destRev.exists()) {
                Files.deleteRecursiv(destRev);
            }
            destRev.mkdirs();

            IO.copyFolderRecursive(client.getRevisionFile().getParentFile(), destRev, true);
            // The resource-side copy is deleted once exported, so a later call for the same ID
            // starts from the content directory again.
            Files.deleteRecursiv(client.getRevisionFile().getParentFile());

        } catch (ServerLockedException e) {
            context.getProgressInterface().setStatusMessage(context.getMessage("webinstaller_busy"));
            context.getProgressInterface().setDetailMessage(context.getMessage("webinstaller_please_wait"));
            // Sleeps one second before each message, so it shows 30 after the first second and 1
            // after the thirtieth, then retries.
            for (int i = 0; i < 30; i++) {
                Thread.sleep(1000);
                context.getProgressInterface().setDetailMessage(context.getMessage("webinstaller_please_wait_sec", ((30 - i) + "")));
            }
            // then try again
            installByID(context, id, md);
        }

    }

    /**
     * Builds an UpdateClient for one module ID whose callbacks and progress object report to the
     * install4j progress interface and feed the shared overall progress md.
     */
    public UpdateClient createClient(final InstallerContext context, String id, final ModuleProgress md) throws InvalidKeySpecException, NoSuchAlgorithmException, IOException {
        final UpdateClient client = new UpdateClient(createSetup(id, context.getContentDirectory()), createBuilder()) {
            // Always reports that no revision is installed.
            public int readRevision() {
                // report no installed revision
                return -1;
            }

            @Override
            protected void onFileWritten(File local, File backup) throws FileModifyException {
                super.onFileWritten(local, backup);
                // Shows the path of the folder holding the written file, relative to the content
                // directory, not the file's own name.
                context.getProgressInterface().setDetailMessage(context.getMessage("webinstaller_install_file", Files.getRelativePath(context.getContentDirectory(), local.getParentFile())));

            }

            @Override
            protected void onFolderCreated(File relFile) throws IOException {
                super.onFolderCreated(relFile);
                context.getProgressInterface().setDetailMessage(context.getMessage("webinstaller_install_folder", Files.getRelativePath(context.getContentDirectory(), relFile)));
            }

            @Override
            protected void onFileOrFolderRemoved(File file, File removed) throws IOException {
                super.onFileOrFolderRemoved(file, removed);
            }
        };
        // This per-client progress is separate from md; its overrides copy values into md and the
        // UI.
        client.setModuleProgress(new ModuleProgress() {
            @Override
            public void setIndeterminated(boolean indeterminated) {
                // Indeterminate mode goes both to the install4j progress bar and to md, so the
                // outer progress matches.
                super.setIndeterminated(indeterminated);
                context.getProgressInterface().setIndeterminateProgress(isIndeterminated());
                md.setIndeterminated(indeterminated);
            }

            @Override
            public void fillStep() {
                super.fillStep();
            }

            @Override
            public void reset() {
                super.reset();

            }

            @Override
            public void setStepValue(long value, long total) {

                super.setStepValue(value, total);

            }

            @Override
            public void setStepVolume(double stepVolume) {
                super.setStepVolume(stepVolume);

            }

            @Override
            public void setStepVolumeLocked(boolean locked) {
                super.setStepVolumeLocked(locked);
            }

            @Override
            public void setStepID(Object stepIdentifier) {
                super.setStepID(stepIdentifier);

                // Compared after super has stored it, so getStepID returns the new step; only
                // extraction and cleanup get their own detail text.
                System.out.println("StepID: " + stepIdentifier);
                if (UpdateClient.Module.EXTRACTION == getStepID()) {
                    context.getProgressInterface().setDetailMessage(context.getMessage("webinstaller_extracting_package"));

                } else if (UpdateClient.Module.CLEANUP == getStepID()) {
                    context.getProgressInterface().setDetailMessage(context.getMessage("webinstaller_finishing"));

                }

            }

            @Override
            public void setStepValue(double v) {
                super.setStepValue(v);
                // The client's whole progress value becomes md's current step value, so md moves
                // within the share set by setStepVolume in install.
                md.setStepValue(getValue());

                if (UpdateClient.Module.DOWNLOAD == getStepID()) {

                    // Speed and ETA are shown only once speed is positive; the ETA in seconds is
                    // multiplied by 1000 for the formatter, so 90 becomes 90000 ms.
                    if (client.getDownloadSpeedBps() > 0) {
                        context.getProgressInterface().setDetailMessage(context.getMessage("webinstaller_eta", SizeFormatter.formatBytes(client.getDownloadSpeedBps()), TimeFormatter.formatMilliSeconds(client.getDownloadETA() * 1000l, 0)));
                    }

                }

            }

        });

        return client;
    }

    /**
     * Builds a new builder on each call, but the HTTP client it returns is the one cached in the
     * action.
     */
    private ImplBuilder createBuilder() {
        return new DefaultImplBuilder() {

            public PathBuilder createPathbuilder(final UpdateClient updateClient) {
                return new DefaultPathBuilder() {

                    // Version info is stored under update/versioninfo/, the relative path
                    // installByID imports from and exports to, and where uninstallByID looks for
                    // filelist.txt.
                    public static final String BASE = "update/versioninfo/";

                    protected String getStorageBase() {

                        return BASE;
                    }

                };
            }

            public HttpClientInterface createHTTPClient(final UpdateClient client) {
                // Reuses the client from an earlier module, so proxy choice and caches carry over
                // between the updater and app installs.
                if (Webinstaller.this.httpClient != null) {
                    return Webinstaller.this.httpClient;
                }
                // Built with the first client's logger; later clients reuse it with that logger.
                Webinstaller.this.httpClient = new HttpClientImpl(client.getLogger());

                Webinstaller.this.httpClient.setProxySelector(new ProxySelectorImpl(Webinstaller.this.httpClient) {

                    private ProxySelector myProxySelector;
                    {
                        // Proxy-vole detection is set up once, when the selector is created, so
                        // changing the flag later has no effect on an existing selector; asking
                        // the user for a proxy is always turned on.
                        if (isProxyVoleEnabled()) {

                            ProxySearch proxySearch = ProxySearch.getDefaultProxySearch();

                            this.myProxySelector = proxySearch.getProxySelector();
                        }
                        this.setAskUserForProxyEnabled(true);
                    }

                    // These overrides hand out the static caches, so every selector built by this
                    // class shares them.
                    protected HashMap<String, List<HTTPProxy>> createCache() {
                        return PROXY_CACHE;
                    }

                    protected HashSet<HTTPProxy> createAllSuccessCache() {
                        return PROXY_ALL_SUCCESS_CACHE;
                    }

                    protected HashMap<String, HashSet<HTTPProxy>> createSuccessCache() {
                        return PROXY_SUCCESS_CACHE;
                    }

                    @Override
                    public List<HTTPProxy> getProxies(final URL url) {
                        // Lists are cached per host, so any URL on a host reuses the first list
                        // built for it, even if the proxy sources have changed since.
                        List<HTTPProxy> ret = cache.get(url.getHost());
                        if (ret != null) {
                            return ret;
                        }
                        // Candidates are gathered from the imported list, a custom proxy,
                        // proxy-vole, Windows and system settings, plus a direct connection. The
                        // order they are added in does not matter, because the list is sorted
                        // below.
                        SortedHashSet<HTTPProxy> set = new SortedHashSet<HTTPProxy>();
                        HashSet<HTTPProxy> success = successCache.get(url.getHost());

                        if (proxylist != null) {
                            for (HTTPProxyStorable pd : proxylist) {
                                set.add(HTTPProxy.getHTTPProxy(pd));
                            }
                        }

                        if (customProxy != null) {
                            set.add(customProxy);
                        }

                        if (isProxyVoleEnabled()) {
                            try {
                                // Failures in proxy-vole lookup are printed and the other sources
                                // are still used.
                                ArrayList<HTTPProxy> vole = this.getProxyVoleProxies(url.toURI());
                                set.addAll(vole);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        if (windowsProxies != null) {
                            set.addAll(windowsProxies);
                        }
                        if (systemProxies != null) {
                            set.addAll(systemProxies);
                        }
                        // add direct connection
                        set.add(HTTPProxy.NONE);
                        ret = new ArrayList<HTTPProxy>();
                        // Null entries from any source are dropped before sorting.
                        for (Iterator<HTTPProxy> iterator = set.iterator(); iterator.hasNext();) {
                            HTTPProxy proxy = iterator.next();
                            if (proxy != null) {
                                ret.add(proxy);
                            }

                        }
                        // Sorts by type ordinal, highest first, with a null type counting as -1 so
                        // it ends up last. Ties fall to a case-insensitive order on host:port. For
                        // an exact host:port tie, the entry with more credentials comes first. For
                        // example, with the same type and host, one proxy with user and password
                        // scores 2 and one without scores 0, so the first goes ahead.
                        Collections.sort(ret, new Comparator<HTTPProxy>() {

                            @Override
                            public int compare(HTTPProxy o1, HTTPProxy o2) {
                                int t1 = -1;
                                int t2 = -1;
                                if (o2.getType() != null) {
                                    t2 = o2.getType().ordinal();
                                }
                                if (o1.getType() != null) {

                                    t1 = o1.getType().ordinal();
                                }

                                int ret = t2 - t1;
                                if (ret != 0) {
                                    return ret;
                                }

                                String so1 = o1.getHost() + ":" + o1.getPort();
                                String so2 = o2.getHost() + ":" + o2.getPort();
                                ret = so1.compareToIgnoreCase(so2);
                                if (ret == 0) {
                                    System.out.println(so1 + " equals " + so2);
                                    Integer io1 = (StringUtils.isEmpty(o1.getUser()) ? 0 : 1) + (StringUtils.isEmpty(o1.getPass()) ? 0 : 1);
                                    Integer io2 = (StringUtils.isEmpty(o2.getUser()) ? 0 : 1) + (StringUtils.isEmpty(o2.getPass()) ? 0 : 1);

                                    return io2.compareTo(io1);
                                    // eventually equal but with different auth
                                    // data
                                }
                                return ret;
                            }
                        });

                        // Proxies in the host's success set are moved to the front, or, if the
                        // host has none, those in the global set; removing them first avoids
                        // duplicates, and their order follows set iteration. Entries from these
                        // sets are added even if no source had offered them.
                        if (success != null) {
                            ret.removeAll(success);
                            ret.addAll(0, success);
                        } else {
                            ret.removeAll(allSuccessCache);
                            ret.addAll(0, allSuccessCache);
                        }
                        // Stored before returning, so later calls for this host skip all of the
                        // above.
                        cache.put(url.getHost(), ret);
                        return ret;
                    }

                    // Turns the proxy-vole selector's answer into HTTPProxy entries. DIRECT
                    // becomes NONE, HTTP stays HTTP and SOCKS becomes SOCKS5. Entries whose
                    // address is not an InetSocketAddress are printed and skipped. The result is
                    // empty when detection is off or nothing is found.
                    private ArrayList<HTTPProxy> getProxyVoleProxies(final URI uri) {
                        ArrayList<HTTPProxy> lst = new ArrayList<HTTPProxy>();

                        if (myProxySelector != null) {
                            List<Proxy> plist = myProxySelector.select(uri);
                            if (plist != null) {
                                for (Proxy p : plist) {
                                    String host = null;
                                    int port = -1;

                                    if (p.address() instanceof InetSocketAddress) {
                                        host = ((InetSocketAddress) p.address()).getHostName();
                                        port = ((InetSocketAddress) p.address()).getPort();

                                        switch (p.type()) {

                                        case DIRECT:
                                            lst.add(HTTPProxy.NONE);
                                            break;
                                        case HTTP:
                                            lst.add(new HTTPProxy(HTTPProxy.TYPE.HTTP, host, port));
                                            break;
                                        case SOCKS:
                                            lst.add(new HTTPProxy(HTTPProxy.TYPE.SOCKS5, host, port));
                                            break;
                                        }

                                    } else {
                                        System.out.println("Cannot handle Proxy adress: " + p.address());
                                    }
                                }

                                return lst;
                            }
                        }

                        return lst;
                    }

                });
                return Webinstaller.this.httpClient;
            }

            // Adds the webinstaller flag and the reinstall flag to each request URL; reinstall is
            // read when the URL is built, so it has the value install set.
            public UrlFactoryInterface createUrlBuilder(final UpdateClient client) {
                return new UrlFactoryImpl(client) {

                    protected void append(StringBuilder sb) {

                        sb.append("&webinstaller=1&reinstall=" + (reinstall ? 1 : 0));
                    }

                };
            }

        };
    }

    /**
     * Fixed client setup for one module. It uses the single update server, the "standard" theme, a
     * 1000 poll interval and 3 download retries per mirror. The signature key is read from the
     * action property. There is no storage handler and no updater identifier, and
     * setPublicSignatureKey ignores its argument.
     */
    private Setup createSetup(final String appid, final File workingDirectory) {

        return new Setup() {
            public StorageHandler<?> _getStorageHandler() {
                return null;
            }

            public void setPublicSignatureKey(String key) {

            }

            public String getWorkingDirectory() {
                return workingDirectory.getAbsolutePath();
            }

            public String getUpdaterIdentifier() {

                return null;
            }

            public String[] getUpdateServers() {
                return new String[] { HTTP_UPDATE_APPWORK_ORG_JCGI };
            }

            public String getTheme() {

                return "standard";
            }

            public String getPublicSignatureKey() {

                return getPublicKey();
            }

            public long getPackagePollInterval() {
                return 1000;
            }

            public int getMaxDownloadRetriesPerMirror() {
                return 3;
            }

            public String getApplicationIdentifier() {
                return appid;
            }
        };
    }

    /**
     * Returns true at once if the content directory is already gone. Otherwise it removes the
     * updater's files and then the app's, clears working folders, and asks whether to keep the
     * settings. It then removes top-level crash and error logs. It returns false after reporting
     * any exception as critical.
     */
    public boolean uninstall(final UninstallerContext context) throws UserCanceledException {
        if (!context.getContentDirectory().exists()) {
            return true;
        }
        final ModuleProgress md = new ModuleProgress();
        final Thread progressUpdater = new Thread() {
            @Override
            public void run() {
                while (true) {
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        return;
                    }
                    context.getProgressInterface().setPercentCompleted((int) (md.getValue() * 100));
                }
            }
        };
        try {

            progressUpdater.start();

            md.setStepVolume(.2d);
            // Called with the updater ID even when it equals the app ID or is unset; an ID with no
            // filelist.txt only builds a client and deletes nothing.
            uninstallByID(context, getUpdaterID(), md);
            md.fillStep();

            md.setStepVolume(1d);
            uninstallByID(context, getAppID(), md);
            md.fillStep();

            uninstallFolder(new File(context.getContentDirectory(), "logs"));
            uninstallFolder(new File(context.getContentDirectory(), "captchas"));
            uninstallFolder(new File(context.getContentDirectory(), "themes"));

            try {

                // A normal return means the user chose to keep cfg; a DialogNoAnswerException is
                // taken as "no" and removes it.
                Dialog.getInstance().showConfirmDialog(256, getMessage(context, "keep_settings_title", "Keep Settings?"), getMessage(context, "keep_settings_message", "Do you want to keep your settings and Linklists?"), null, // icon
                        getMessage(context, "ButtonYes", "Yes"), getMessage(context, "ButtonNo", "No"));

            } catch (DialogNoAnswerException e) {
                // "no" case

                uninstallFolder(new File(context.getContentDirectory(), "cfg"));

            }

            uninstallFolder(new File(context.getContentDirectory(), "update"));
            uninstallFolder(new File(context.getContentDirectory(), "tmp"));
            new File(context.getContentDirectory(), "src.dat").delete();

            // Only the top level of the content directory is scanned; hs_err_pid files are JVM
            // crash logs.
            for (File f : context.getContentDirectory().listFiles()) {
                if (f.getName().startsWith("hs_err_pid")) {
                    f.delete();
                }
                if (f.getName().startsWith("install4jError")) {
                    f.delete();
                }

            }
        } catch (final Exception e) {
            Log.exception(Level.WARNING, e);
            context.handleCriticalException(e);
            return false;
        } finally {
            progressUpdater.interrupt();
        }
        return true;

    }

    /**
     * Falls back to defValue when the lookup throws or returns null or an empty string.
     */
    private String getMessage(Context context, String key, String defValue) {
        String ret = null;
        try {
            ret = context.getMessage(key);
        } catch (Exception e) {

        }

        if (StringUtils.isEmpty(ret)) {
            ret = defValue;
        }
        return ret;
    }

    private void uninstallFolder(File file) throws IOException {
        if (file.exists()) {
            Files.deleteRecursiv(file, false);
        }

    }

    /**
     * Builds a client only for its logger and progress wiring, then walks the module's
     * filelist.txt. A file is deleted only if its SHA-256 matches the recorded hash, or, without
     * hash support, if its modification time equals the recorded timestamp. So files changed after
     * install stay. Folders from the list are collected and removed afterwards if empty.
     */
    private void uninstallByID(final UninstallerContext context, final String id, final ModuleProgress md) throws InvalidKeySpecException, NoSuchAlgorithmException, IOException {
        final UpdateClient client = new UpdateClient(createSetup(id, context.getContentDirectory()), createBuilder()) {
            public int readRevision() {
                // report no installed revision
                return -1;
            }

            @Override
            protected void onFileWritten(File local, File backup) throws FileModifyException {
                super.onFileWritten(local, backup);
            }

            @Override
            protected void onFolderCreated(File relFile) throws IOException {
                super.onFolderCreated(relFile);
                context.getProgressInterface().setDetailMessage(context.getMessage("webinstaller_install_folder", relFile.getAbsolutePath()));

            }

            @Override
            protected void onFileOrFolderRemoved(File file, File removed) throws IOException {
                super.onFileOrFolderRemoved(file, removed);
            }
        };
        client.setModuleProgress(new ModuleProgress() {

            @Override
            public void setStepValue(double v) {
                super.setStepValue(v);
                md.setStepValue(getValue());

                if (UpdateClient.Module.DOWNLOAD == getStepID()) {

                    if (client.getDownloadSpeedBps() > 0) {
                        context.getProgressInterface().setDetailMessage(context.getMessage("webinstaller_eta", SizeFormatter.formatBytes(client.getDownloadSpeedBps()), TimeFormatter.formatMilliSeconds(client.getDownloadETA() * 1000l, 0)));
                    }

                }

            }

        });

        // The file list sits in the version info folder that installByID exported into the content
        // directory.
        File file = new File(context.getContentDirectory(), "update/versioninfo/" + id + "/filelist.txt");

        if (file.exists()) {
            final FileList fl = new FileList(client, file, client.getLogger());
            final ArrayList<File> folders = new ArrayList<File>();
            fl.walk(new FileListWalker() {

                public void folderStep(String path) {
                    File file = new File(context.getContentDirectory(), path);
                    folders.add(file);

                }

                public void fileStep(String hash, String path, long timestamp, double percent) {
                    File file = new File(context.getContentDirectory(), path);
                    System.out.println(percent);
                    // Files already gone are skipped, so a second uninstall of the same ID does no
                    // harm.
                    if (!file.exists()) {
                        return;
                    }
                    if (fl.isHashSupportEnabled()) {

                        if (Hash.getSHA256(file).equals(hash)) {
                            file.delete();
                            System.out.println("Delete " + file);
                        }
                    } else {
                        if (file.lastModified() == timestamp) {
                            file.delete();
                            System.out.println("Delete " + file);
                        }
                    }
                }
            });

            // Deleting a folder succeeds only when it is empty, so passes repeat until one removes
            // nothing. For example, with [a, a/b], the first pass fails on a but removes a/b, the
            // second removes a, and the third stops the loop.
            boolean removedAtLeastOne = true;
            // delete all empty folders.
            while (removedAtLeastOne) {
                removedAtLeastOne = false;
                for (File f : folders) {
                    if (f.exists()) {
                        if (f.delete()) {
                            removedAtLeastOne = true;
                            System.out.println("Delete " + f);
                        }
                    }

                }

            }
        }
        System.out.println("DONE");

    }
}
