/*
 * Extends the update client so that .awf packages waiting in the temp "update" folder count toward
 * the reported revision and toward the extension lists sent with a package request.
 * getAWFFilesToInstall reads each package's JSON .info sidecar and returns a chain ordered by
 * timestamp, which readRevision and the request's list filters both build on.
 * runPackageInstallation starts a fresh InstallLog, which the install and remove overrides fill
 * with relative paths. After the install it records the package's extension changes in
 * JDExtensionManager.
 */
package org.fenreto.update;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.jalvirix.storage.JSonStorage;
import org.jalvirix.storage.TypeRef;
import org.jalvirix.updatesys.client.FailedActionException;
import org.jalvirix.updatesys.client.ImplBuilder;
import org.jalvirix.updatesys.client.InstallException;
import org.jalvirix.updatesys.client.LocalIOException;
import org.jalvirix.updatesys.client.Setup;
import org.jalvirix.updatesys.client.UpdateClient;
import org.jalvirix.updatesys.client.extensions.ExtensionManager;
import org.jalvirix.updatesys.client.install.BackupFileWriter;
import org.jalvirix.updatesys.client.install.InstallerAction;
import org.jalvirix.updatesys.transport.Pkg;
import org.jalvirix.utils.Application;
import org.jalvirix.utils.IO;
import org.jalvirix.utils.crypto.SignatureViolationException;
import org.fenreto.updatev2.InstallLog;

public class JDUpdateClient extends UpdateClient {

    /**
     * Its installed and requested lists are updated from a package's info once that package has
     * been installed.
     */
    public static final class JDExtensionManager extends ExtensionManager {

        public JDExtensionManager(UpdateClient updateClient) {
            super(updateClient);

        }

        /**
         * Does nothing here; the requested lists are instead pruned id by id in setInstalled and
         * setUninstalled.
         */
        @Override
        public void setRequestsDone() {

        }

        /**
         * Null or empty input returns before anything is written. Otherwise the ids join the
         * installed set, leave the requested installs, and both lists are persisted.
         */
        public void setInstalled(ArrayList<String> installExtensions) {
            if (installExtensions == null || installExtensions.size() == 0) {
                return;
            }
            installed.addAll(installExtensions);
            requestedInstalls.removeAll(installExtensions);
            writeInstalled();
            writeRequestedInstalls();

        }

        /**
         * Mirrors setInstalled: the ids leave both the installed set and the requested uninstalls,
         * and both lists are written back. Null or empty input writes nothing.
         */
        public void setUninstalled(ArrayList<String> uninstallExtensions) {
            if (uninstallExtensions == null || uninstallExtensions.size() == 0) {
                return;
            }
            installed.removeAll(uninstallExtensions);
            requestedUninstalls.removeAll(uninstallExtensions);
            writeInstalled();
            writeRequestedUninstalls();

        }

    }

    private LaunchState    launchState        = LaunchState.START;

    /**
     * False by default; here it is only stored by its setter and read by its getter.
     */
    private boolean        updaterCheckEnabled = false;
    /**
     * Replaced by reset, so it holds only the entries recorded since the last reset.
     */
    private InstallLog     installLog;

    public InstallLog getInstallLog() {
        return installLog;
    }

    public void setUpdaterCheckEnabled(boolean b) {
        updaterCheckEnabled = b;
    }

    public JDUpdateClient(Setup setup, ImplBuilder b) throws InvalidKeySpecException, NoSuchAlgorithmException, IOException {
        super(setup, b);
        // Runs here so that installLog is non-null before any install override adds to it.
        reset();
    }

    @Override
    protected ExtensionManager createExtensionManager() {
        return new JDExtensionManager(this);
    }

    @Override
    public JDExtensionManager getExtensionManager() {

        return (JDExtensionManager) super.getExtensionManager();
    }

    /**
     * The .info sidecar must exist and parse before anything is installed. Any failure there is
     * wrapped in InstallException, and super.runPackageInstallation is never reached.
     */
    @Override
    public void runPackageInstallation(File file, boolean awfFormat) throws InterruptedException, InstallException {
        Info info = null;
        try {
            File infoFile = new File(file.getAbsolutePath() + ".info");
            if (!infoFile.exists()) {
                throw new InstallException("InfoFile is missing: " + infoFile);
            }
            info = JSonStorage.restoreFromString(IO.readFileToString(infoFile), new TypeRef<Info>() {
            });

        } catch (Exception e) {
            throw new InstallException(e);
        }

        // Each installation gets a fresh log. The extension lists are only updated if super
        // returns without throwing. setUninstalled runs second, so its removals apply after the
        // additions.
        reset();
        super.runPackageInstallation(file, awfFormat);
        getExtensionManager().setInstalled(info.getInstallExtensions());
        getExtensionManager().setUninstalled(info.getUninstallExtensions());

    }

    public void reset() {

        installLog = new InstallLog();
    }

    @Override
    protected boolean isJarUpdateEntryLoggingEnabled() {
        return true;
    }

    /**
     * Does not write the revision file. It creates an empty marker file in the temp "update"
     * folder whose name carries the app id, the destination revision, the current revision and a
     * timestamp. readRevision here is this class's override, so sr already includes pending
     * packages. The marker has no .info sidecar, so getAWFFilesToInstall skips it. An existing
     * file is left alone.
     */
    @Override
    protected void internalWriteRevision() throws LocalIOException {

        final File dummyFile = Application.getTempResource("update/id=" + getSetup().getApplicationIdentifier() + "_jm=false" + "_dr=" + getDestRevision() + "_sr=" + readRevision() + "_ct=" + System.currentTimeMillis() + ".awf");
        if (!dummyFile.exists()) {
            try {
                if (!dummyFile.createNewFile()) {
                    throw new LocalIOException("Could not create File", dummyFile);
                }
            } catch (IOException e) {

                throw LocalIOException.getInstance(e);
            }
        }

    }

    /**
     * The anonymous Pkg compares the extension lists with what pending packages will already
     * install or uninstall. This keeps the request from repeating or contradicting them.
     */
    @Override
    protected Pkg createPkgRequest() {
        return new Pkg(this) {

            private HashMap<String, Integer> installExtensionsInAWF;
            private HashMap<String, Integer> uninstallExtensionsInAWF;

            // collect the newest revision per extension id from the pending awf packages
            {
                // Example: two pending packages with destination revisions 12 and 15 that both
                // install id x leave x mapped to 15. If reading one package's list fails, the
                // error is printed and the rest of that list is skipped. Ids already put from it
                // stay, and its uninstall loop still runs.
                List<AWFUpdatePackage> readyToInstall = JDUpdateClient.this.getAWFFilesToInstall();
                installExtensionsInAWF = new HashMap<String, Integer>();
                uninstallExtensionsInAWF = new HashMap<String, Integer>();
                if (readyToInstall != null) {
                    for (AWFUpdatePackage pkg : readyToInstall) {
                        try {
                            for (String id : pkg.getInfo().getInstallExtensions()) {
                                Integer old = installExtensionsInAWF.get(id);
                                if (old == null || old < pkg.getInfo().getDestRevision()) {
                                    installExtensionsInAWF.put(id, pkg.getInfo().getDestRevision());
                                }

                            }
                        } catch (Exception e) {
                            e.printStackTrace();

                        }
                        try {
                            for (String id : pkg.getInfo().getUninstallExtensions()) {
                                Integer old = uninstallExtensionsInAWF.get(id);
                                if (old == null || old < pkg.getInfo().getDestRevision()) {
                                    uninstallExtensionsInAWF.put(id, pkg.getInfo().getDestRevision());
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                }

            }

            // Builds the list from installed ids, then from requested installs. Ids requested for
            // uninstall are skipped, and so are ids a pending package uninstalls at a newer
            // revision than any pending install.
            @Override
            public List<String> getEidList() {

                ArrayList<String> ret = new ArrayList<String>();
                for (String s : JDUpdateClient.this.getExtensionManager().getInstalled()) {
                    if (JDUpdateClient.this.getExtensionManager().getRequestedUninstalls().contains(s)) {
                        continue;
                    }
                    Integer uninstallRev = uninstallExtensionsInAWF.get(s);
                    Integer installRev = installExtensionsInAWF.get(s);
                    // Example: pending uninstall at 15 and install at 12 drops the id; install at
                    // 15 and uninstall at 15 keeps it, since the test is strictly greater.
                    if (uninstallRev != null && (installRev == null || uninstallRev > installRev)) {
                        continue;
                    }

                    ret.add(s);
                }

                for (String s : JDUpdateClient.this.getExtensionManager().getRequestedInstalls()) {
                    if (JDUpdateClient.this.getExtensionManager().getRequestedUninstalls().contains(s)) {
                        continue;
                    }

                    Integer uninstallRev = uninstallExtensionsInAWF.get(s);
                    Integer installRev = installExtensionsInAWF.get(s);
                    if (uninstallRev != null && (installRev == null || uninstallRev > installRev)) {
                        continue;
                    }
                    ret.add(s);
                }

                return ret;

            }

            // Keeps the entries of eip that pending packages do not already install.
            @Override
            public List<String> getEipList() {

                ArrayList<String> ret = new ArrayList<String>();

                for (String s : eip) {
                    Integer uninstallRev = uninstallExtensionsInAWF.get(s);
                    Integer installRev = installExtensionsInAWF.get(s);
                    // Ties go to the install: install at 15 and uninstall at 15 drops the id,
                    // while uninstall at 16 keeps it.
                    if (installRev != null && (uninstallRev == null || uninstallRev <= installRev)) {
                        continue;
                    }

                    ret.add(s);
                }
                return ret;
            }

            // Keeps the entries of eir that pending packages do not already uninstall. A tie
            // between revisions counts as already uninstalled.
            @Override
            public List<String> getEirList() {

                ArrayList<String> ret = new ArrayList<String>();

                for (String s : eir) {
                    Integer uninstallRev = uninstallExtensionsInAWF.get(s);
                    Integer installRev = installExtensionsInAWF.get(s);
                    if (uninstallRev != null && (installRev == null || installRev <= uninstallRev)) {
                        continue;
                    }

                    ret.add(s);
                }
                // Any id that is still wanted for install after filtering is removed, so no id is
                // both installed and removed.
                ret.removeAll(getEipList());
                return ret;
            }

            @Override
            public int getDstUrlParameter() {

                if (getEip().size() <= 0 && getEirList().size() != 0) {
                }

                return super.getDstUrlParameter();
            }
        };

    }

    /**
     * Lists the .awf files in the temp "update" folder that have a .info sidecar. It parses each
     * sidecar and sorts by timestamp. It returns only the leading run of packages whose revisions
     * link up. A missing folder gives a null array and so an empty result.
     */
    public List<AWFUpdatePackage> getAWFFilesToInstall() {
        File[] awfs = Application.getTempResource("update").listFiles(new FilenameFilter() {

            @Override
            public boolean accept(File dir, String name) {
                return name.endsWith(".awf") && new File(dir, name).isFile() && new File(dir, name + ".info").exists();
            }
        });
        ArrayList<AWFUpdatePackage> list = new ArrayList<AWFUpdatePackage>();

        if (awfs != null) {
            for (File awf : awfs) {

                File infoFile = new File(awf.getAbsolutePath() + ".info");
                try {

                    Info info = JSonStorage.restoreFromString(IO.readFileToString(infoFile), new TypeRef<Info>() {
                    });
                    // Revisions below -1, a negative timestamp, or a sidecar naming another file
                    // all count as broken.
                    if (info.getSourceRevision() < -1 || info.getDestRevision() < -1 || info.getTimestamp() < 0) {

                        throw new Exception("Invalid Naming: " + awf.getName());
                    }
                    if (!info.getFile().equals(awf.getName())) {

                        throw new Exception("Invalid Naming: " + awf.getName());
                    }
                    list.add(new AWFUpdatePackage(awf, info));
                } catch (Exception e) {
                    // file not readable or not in valid revision format
                    infoFile.delete();
                    // A broken package is deleted along with its sidecar, so later scans no longer
                    // list it.
                    awf.delete();
                    e.printStackTrace();
                }

            }
        }
        // sort by timestamp
        Collections.sort(list, new Comparator<AWFUpdatePackage>() {

            @Override
            public int compare(AWFUpdatePackage o1, AWFUpdatePackage o2) {
                return Long.compare(o1.getInfo().getTimestamp(), o2.getInfo().getTimestamp());
            }
        });
        ArrayList<AWFUpdatePackage> ret = new ArrayList<AWFUpdatePackage>();
        // Starting at -1 lets the first package through. Example: 10→12, 12→15, 17→20 keeps the
        // first two; 17 is greater than 15, so the loop stops there. A source revision at or below
        // the previous destination still links.
        int rev = -1;
        for (AWFUpdatePackage pkg : list) {
            if (pkg.getsRev() > rev && rev >= 0) {
                break;
            }
            rev = pkg.getdRev();

            ret.add(pkg);
        }
        return ret;
    }

    /**
     * The base revision, without the pending packages that readRevision adds.
     */
    public int readSuperRevision() {
        return super.readRevision();

    }

    @Override
    public int readRevision() {
        int revision = super.readRevision();
        List<AWFUpdatePackage> lst = getAWFFilesToInstall();
        if (lst.size() == 0) {
            return revision;
        }
        // If the earliest pending package starts above the base revision, the chain does not
        // connect and the base is reported. Example: base 12 with pending 10→12 and 12→15 gives
        // max(15, 12) = 15.
        if (lst.get(0).getsRev() > revision) {
            return revision;
        } else {
            return Math.max(lst.get(lst.size() - 1).getdRev(), revision);

        }

    }

    /**
     * Records each touched relative path before delegating. removeFile and installJar do the same,
     * so one log lists every change made since the last reset.
     */
    @Override
    protected ArrayList<InstallerAction> installFile(BackupFileWriter backuplist, InputStream input, String relPath, String signature) throws FailedActionException {
        if (installLog != null) {
            installLog.add(relPath);
        }

        return super.installFile(backuplist, input, relPath, signature);
    }

    @Override
    protected void removeFile(BackupFileWriter backuplist, InputStream input, String relPath) throws IOException, SignatureViolationException {
        if (installLog != null) {
            installLog.add(relPath);
        }
        super.removeFile(backuplist, input, relPath);
    }

    /**
     * Only records a "JD: " entry built from the folder and file name; it does not call super.
     */
    @Override
    protected void installJarDif(String relPath, String filename) {
        if (installLog != null) {
            installLog.add("JD: " + relPath + "/" + filename);
        }
    }

    @Override
    protected void installFolder(BackupFileWriter backuplist, String relPath, String signature, boolean validateSignature) throws FailedActionException {
        super.installFolder(backuplist, relPath, signature, validateSignature);
    }

    @Override
    protected void installJar(BackupFileWriter backuplist, InputStream input, String relPath, String signature, String jarSignature) throws FailedActionException {
        if (installLog != null) {
            installLog.add(relPath);
        }
        super.installJar(backuplist, input, relPath, signature, jarSignature);
    }

    public void setLaunchState(LaunchState state) {
        this.launchState = state;
    }

    public boolean isUpdaterCheckEnabled() {
        return this.updaterCheckEnabled;
    }

    @Override
    protected boolean isFileListSupportEnabled() {
        return super.isFileListSupportEnabled();
    }

    /**
     * Writes the revision as decimal UTF-8 text straight to the revision file. Any failure is
     * rethrown as LocalIOException.
     */
    public void writeSuperRevision(int superRevision) throws LocalIOException {
        try {
            IO.secureWrite(getRevisionFile(), ("" + superRevision).getBytes("UTF-8"));
        } catch (Exception e) {
            throw LocalIOException.getInstance(e);

        }

    }

    public void cleanUp() {
    }

}
