/*
 * Tracks installed extension IDs and pending install and uninstall requests, persisted in an
 * ExtensionsStorage JSON config. init must run first, because it creates the sets that every other
 * method uses. Requests are filtered against the installed set and written back at once.
 * runInstallation checks each new or removed server-option path against this JVM and OS and the
 * extensions that will be present, and moves failing files aside with a backup record. If nothing
 * throws, it commits the requests into the installed set.
 */
package org.jalvirix.updatesys.client.extensions;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Map;

import org.jalvirix.storage.config.JsonConfig;
import org.jalvirix.updatesys.client.InstallException;
import org.jalvirix.updatesys.client.UpdateClient;
import org.jalvirix.updatesys.client.install.BackupFileWriter;
import org.jalvirix.updatesys.client.install.DeleteFileOrFolder;
import org.jalvirix.updatesys.client.serveroptions.ServerOptionsManager;
import org.jalvirix.updatesys.transport.exchange.ServerOptions;
import org.jalvirix.utils.Application;
import org.jalvirix.utils.logging2.LogInterface;
import org.jalvirix.utils.os.CrossSystem;

public class ExtensionManager {
    protected ExtensionsStorage settings;
    protected HashSet<String>   requestedInstalls;
    protected HashSet<String>   requestedUninstalls;

    protected HashSet<String>   installed;

    protected UpdateClient      updateClient;
    protected LogInterface      logger;

    public ExtensionManager(UpdateClient updateClient) {
        this.updateClient = updateClient;
        logger = updateClient.getLogger();

    }

    /**
     * Order matters: installed IDs are loaded before requests are filtered, and installs before
     * uninstalls, so an uninstall of an ID that is only requested for install is kept.
     */
    public void init() throws IOException {
        installed = new HashSet<String>();
        requestedInstalls = new HashSet<String>();
        requestedUninstalls = new HashSet<String>();
        settings = JsonConfig.create(updateClient.getPathBuilder().getOptionalConfigPath(updateClient), ExtensionsStorage.class);
        String[] i = settings.getInstalled();
        String[] ri = settings.getRequestedInstalls();
        String[] rui = settings.getRequestedUninstalls();
        if (i != null) {
            for (String s : i) {
                installed.add(s);
            }
        }
        logger.info("Installed Extensions: " + installed);
        if (ri != null) {
            for (String s : ri) {
                if (canInstall(s)) {
                    requestedInstalls.add(s);
                }

            }
        }
        logger.info("Requested Extension Installations: " + requestedInstalls);

        if (rui != null) {
            for (String s : rui) {
                if (canUninstall(s)) {
                    requestedUninstalls.add(s);
                }
            }
        }
        logger.info("Requested Extension Uninstalls: " + requestedUninstalls);

    }

    private boolean canInstall(String s) {
        if (installed.contains(s)) {
            logger.info("Ignored Install Request. ID is already installed: " + s);
            return false;
        }

        return true;
    }

    /**
     * An uninstall request is allowed for an ID that is installed or currently requested for
     * install.
     */
    private boolean canUninstall(String s) {
        if (installed.contains(s) || requestedInstalls.contains(s)) {
            return true;
        } else {
            logger.info("Ignored Uninstall Request. ID is not installed: " + s);
            return false;
        }

    }

    public HashSet<String> getRequestedInstalls() {
        return requestedInstalls;
    }

    public void setRequestedInstalls(HashSet<String> requestedInstalls) {
        this.requestedInstalls = requestedInstalls;
    }

    public HashSet<String> getRequestedUninstalls() {
        return requestedUninstalls;
    }

    public void setRequestedUninstalls(HashSet<String> requestedUninstalls) {
        this.requestedUninstalls = requestedUninstalls;
    }

    public HashSet<String> getInstalled() {
        return installed;
    }

    public boolean isInstalled(final String id) {

        return installed.contains(id);
    }

    public void requestInstallation(String s) {
        if (canInstall(s)) {

            requestedInstalls.add(s);
            writeRequestedInstalls();
        }

    }

    /**
     * Each write replaces the whole stored array with the current set.
     */
    protected void writeRequestedInstalls() {
        settings.setRequestedInstalls(requestedInstalls.toArray(new String[requestedInstalls.size()]));

    }

    protected void writeRequestedUninstalls() {
        settings.setRequestedUninstalls(requestedUninstalls.toArray(new String[requestedUninstalls.size()]));

    }

    protected void writeInstalled() {
        settings.setInstalled(installed.toArray(new String[installed.size()]));

    }

    /**
     * Installs are added before uninstalls are removed, so an ID that is both requested for
     * install and for uninstall ends up not installed. All three arrays are then stored.
     */
    public void setRequestsDone() {

        installed.addAll(requestedInstalls);
        installed.removeAll(requestedUninstalls);
        requestedInstalls.clear();
        requestedUninstalls.clear();
        writeInstalled();
        writeRequestedInstalls();
        writeRequestedUninstalls();

    }

    public void requestUninstallation(String id) {
        if (canUninstall(id)) {
            requestedUninstalls.add(id);
            writeRequestedUninstalls();
        }

    }

    /**
     * Paths from both the new and removed entries go through installServerOptionUpdate against the
     * compiled options. setRequestsDone is reached only if no step threw, so a failure leaves the
     * requests pending.
     */
    public void runInstallation(ServerOptionsManager serverOptionsManager, File backupFile) throws InstallException {

        CompiledServerOptions cso = serverOptionsManager.compile();
        logger.info(cso.toString());

        logger.info("New Entries: \r\n" + serverOptionsManager.getNewEntries());
        logger.info("Removed Entries: \r\n" + serverOptionsManager.getRemovedEntries());

        BackupFileWriter backup = null;
        try {
            backup = new BackupFileWriter(backupFile, true);
            logger.info(cso.toString());
            for (Map.Entry<String, String> e : serverOptionsManager.getNewEntries().entrySet()) {
                if (e.getValue() == null) {

                    installServerOptionUpdate(cso, backup, e.getKey());
                } else {
                    installServerOptionUpdate(cso, backup, e.getKey());

                }
            }

            for (Map.Entry<String, String> e : serverOptionsManager.getRemovedEntries().entrySet()) {
                installServerOptionUpdate(cso, backup, e.getKey());

            }
            // a failing close is an error too, so the requests stay pending
            backup.close();
        } catch (Exception e) {
            throw new InstallException(e);
        } finally {
            // Catching Throwable also covers a null backup when the BackupFileWriter constructor
            // failed.
            try {
                backup.close();
            } catch (Throwable e) {

            }
        }
        setRequestsDone();

    }

    /**
     * Each BooleanTristate set to FALSE excludes the matching JVM or OS; any other value excludes
     * nothing. For example, getWindows() FALSE on Windows gives false.
     */
    public boolean validateServerOption(ServerOptions so) {
        if (so.getJvm32Bit() == ServerOptions.BooleanTristate.FALSE && !Application.is64BitJvm()) {
            return false;
        }
        if (so.getJvm64Bit() == ServerOptions.BooleanTristate.FALSE && Application.is64BitJvm()) {
            return false;
        }

        if (so.getLinux() == ServerOptions.BooleanTristate.FALSE && CrossSystem.isLinux()) {
            return false;
        }

        if (so.getWindows() == ServerOptions.BooleanTristate.FALSE && CrossSystem.isWindows()) {
            return false;
        }
        if (so.getMac() == ServerOptions.BooleanTristate.FALSE && CrossSystem.isMac()) {
            return false;
        }

        if (so.getOs32Bit() == ServerOptions.BooleanTristate.FALSE && !CrossSystem.is64BitOperatingSystem()) {
            return false;
        }
        if (so.getOs64Bit() == ServerOptions.BooleanTristate.FALSE && CrossSystem.is64BitOperatingSystem()) {
            return false;
        }

        HashSet<String> removeList = getRequestedUninstalls();

        // With a parent list, the option holds only if some parent not pending uninstall is
        // installed or requested for install. Example: parents ["x"] with x installed but
        // requested for uninstall gives false, and an empty list also gives false. Without a
        // parent list it holds.
        if (so.getParentIDList() != null) {

            for (String s : so.getParentIDList()) {
                if (removeList != null && removeList.contains(s)) {
                    continue;
                }
                if (requestedInstalls.contains(s)) {
                    return true;
                }
                if (installed.contains(s)) {
                    return true;
                }

            }
            return false;

        }

        return true;
    }

    /**
     * Does nothing when there are no options for the path, the file does not exist, or the options
     * still hold; otherwise the file is moved aside.
     */
    private void installServerOptionUpdate(CompiledServerOptions cso, BackupFileWriter backup, String path) throws IOException {
        ServerOptions so = cso.getServerOption(path);
        if (so == null) {
            return;

        }
        File file = updateClient.getPathBuilder().fromRelPath(updateClient, path);
        if (!file.exists()) {
            return;
        }
        if (validateServerOption(so)) {
            return;
        } else {

            // Children are handled first, each with its own options and backup record, skipping
            // files already renamed with the .updRemoved suffix.
            if (file.isDirectory()) {
                for (File f : file.listFiles()) {

                    if (!f.getName().endsWith(".updRemoved")) {
                        installServerOptionUpdate(cso, backup, updateClient.getPathBuilder().toRelPath(updateClient, f));

                    }
                }
            }
            logger.info("Remove " + file);
            // The target is path plus ".updRemoved". An existing file there is backed up first,
            // then the file is moved and a DeleteFileOrFolder entry for the path is written to the
            // backup.
            File removed = updateClient.convertRelPath(path + ".updRemoved");
            // uninstall
            File bu = UpdateClient.backupIfExists(removed);
            if (bu != null) {
                logger.info("Remove file already existed..backuped: " + bu);
            }
            UpdateClient.move(file, removed);
            backup.write(new DeleteFileOrFolder(path));
        }

    }
}
