/*
 * Installs update packages for the updater itself into a separate working directory, then proves
 * them by launching a child JVM in self-test mode. The constructor wraps the caller's Setup
 * through convert, so this client uses its own update identity and a temp working directory apart
 * from the running application. runPackageInstallation(file, awfFormat) creates a fresh
 * installLog, which installFile and installJarDif fill, and then writes the target revision and a
 * log of installed paths. finishSelfUpdate copies config and look-and-feel jars into the working
 * directory, starts the self-test and polls for its result file, which validateSelfTestFile checks
 * before requesting shutdown. Revisions come from two places, the base revision file and a RevFile
 * inside the working directory, and readRevision takes the higher.
 */
package org.fenreto.update;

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
import java.lang.management.ManagementFactory;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

import org.jalvirix.console.AbstractConsole;
import org.jalvirix.console.ConsoleDialog;
import org.jalvirix.exceptions.WTFException;
import org.jalvirix.shutdown.ShutdownController;
import org.jalvirix.storage.config.handler.StorageHandler;
import org.jalvirix.updatesys.client.FailedActionException;
import org.jalvirix.updatesys.client.InstallException;
import org.jalvirix.updatesys.client.LocalIOException;
import org.jalvirix.updatesys.client.Setup;
import org.jalvirix.updatesys.client.UpdateClient;
import org.jalvirix.updatesys.client.install.BackupFileWriter;
import org.jalvirix.updatesys.client.install.InstallerAction;
import org.jalvirix.updatesys.client.jardelta.JarMergeException;
import org.jalvirix.utils.Application;
import org.jalvirix.utils.Files;
import org.jalvirix.utils.IO;
import org.jalvirix.utils.os.CrossSystem;
import org.fenreto.updatev2.SmartRlyExitRequest;

public class SelfUpdateClient extends UpdateClient {

    /**
     * Starts the self-test process and names the jar that is backed up during installation.
     */
    private UpdateManager     updateManager;
    /**
     * Relative paths installed by the current package run. It is null until
     * runPackageInstallation(file, awfFormat) creates a fresh list, and it is later sorted into
     * the install log file.
     */
    private ArrayList<String> installLog;
    /**
     * Cached result of getJarName.
     */
    private String            jarname;

    public static final String SELFTEST            = "selftest";
    public final static String SELFUPDATE_ERROR    = "selfupdateerror";
    public final static String AFTER_SELF_UPDATE   = "afterupdate";
    /**
     * Compared with the trimmed contents of the self-test result file to decide success.
     */
    public final static String OK                  = "OK";

    /**
     * Builds a Setup view in which the base setup's updater identifier becomes the application
     * identifier and getUpdaterIdentifier returns null, so this client updates the updater under
     * its own identity. Retries, poll interval, key, theme and servers pass through unchanged.
     * setPublicSignatureKey is ignored, and asking for a storage handler throws WTFException.
     */
    private static Setup convert(final Setup setup) {
        final Setup ret = new Setup() {

            @Override
            public String getApplicationIdentifier() {
                return setup.getUpdaterIdentifier();
            }

            @Override
            public int getMaxDownloadRetriesPerMirror() {
                return setup.getMaxDownloadRetriesPerMirror();
            }

            @Override
            public long getPackagePollInterval() {
                return setup.getPackagePollInterval();
            }

            @Override
            public String getPublicSignatureKey() {
                return setup.getPublicSignatureKey();
            }

            @Override
            public StorageHandler<?> _getStorageHandler() {
                throw new WTFException("Not Implemented");
            }

            @Override
            public String getTheme() {
                return setup.getTheme();
            }

            @Override
            public String getUpdaterIdentifier() {
                return null;
            }

            @Override
            public String[] getUpdateServers() {
                return setup.getUpdateServers();
            }

            @Override
            public String getWorkingDirectory() {
                // The working directory lies under the application's temp resources, for example
                // update/self/<updater id>/, which keeps installed files apart from the running
                // installation.
                return Application.getTempResource("update/self/" + setup.getUpdaterIdentifier() + "/").getAbsolutePath();
            }

            @Override
            public void setPublicSignatureKey(String key) {
            }
        };
        return ret;
    }

    public ArrayList<String> getInstallLog() {
        return installLog;
    }

    /**
     * Copies a jar File to local. watch for filename issues (subfolder in original package).
     * 
     * @param backuplist
     * @param local
     * @param relPath
     * @throws FailedActionException
     */
    @Override
    protected void jarCopy(BackupFileWriter backuplist, File local, String relPath) throws FailedActionException {
        // Leaves an existing local jar untouched. Otherwise it copies the file at the same
        // relative path from the running application, first creating a missing parent folder
        // through installFolder with the backup list. A missing original is skipped silently, and
        // any failure is wrapped as a JarMergeException inside FailedActionException.
        try {
            if (local.exists()) return;
            // original bestimmen
            final File orgFile = Application.getResource(relPath);
            if (orgFile.exists()) {
                if (!local.getParentFile().exists()) {
                    installFolder(backuplist, getPathBuilder().toRelPath(this, local.getParentFile()), null, false);
                }
                IO.copyFile(orgFile, local);
            }
            return;

        } catch (Exception e) {
            throw new FailedActionException(new JarMergeException(local.getName() + "copy  error", e));
        }

    }

    @Override
    protected ArrayList<InstallerAction> installFile(BackupFileWriter backuplist, InputStream input, String relPath, String signature) throws FailedActionException {
        // Records each installed path before delegating, but only once a package run has created
        // installLog.
        if (installLog != null) installLog.add(relPath);
        return super.installFile(backuplist, input, relPath, signature);
    }

    /**
     * Takes its setup and builder from the given updater, with the setup converted so it works on
     * the self-update working directory.
     */
    public SelfUpdateClient(JDUpdateClient updater, UpdateManager updateManager) throws InvalidKeySpecException, NoSuchAlgorithmException, IOException {
        super(convert(updater.getSetup()), updater.getBuilder());

        this.updateManager = updateManager;
    }

    /**
     * Copies a file from the running installation into root at the same relative path and replaces
     * any existing destination. A missing source is skipped. finishSelfUpdate uses it to place
     * config and look-and-feel jars in the working directory before the self-test starts.
     */
    public void move(File root, String relPath) throws IOException {
        File src = Application.getResource(relPath);
        if (!src.exists()) return;
        File dest = new File(root, relPath);
        dest.getParentFile().mkdirs();
        dest.delete();
        getLogger().info("Copy CFG " + src + " -> " + dest);
        IO.copyFile(src, dest);
        getLogger().info("File exists: " + dest.exists() + " " + dest.length() + " bytes - " + dest);
    }

    @Override
    protected void installJarDif(String relPath, String filename) {
        // Records jar delta entries as "JD: relPath/filename". It adds to installLog without a
        // null check, so it relies on a package run having created the list.
        installLog.add("JD: " + relPath + "/" + filename);
    }

    /**
     * Runs the newly installed jar as a child JVM and waits for it to write its result file. The
     * result path carries the current time, so each run gets a fresh name that must not exist
     * beforehand.
     */
    public void finishSelfUpdate() throws SelfUpdateException, InterruptedException {
        File root = Application.getTemp().getParentFile();

        final String relSelfTest = "tmp/selftest_" + System.currentTimeMillis();
        File selfTestFile = Application.getResource(relSelfTest);

        selfTestFile.delete();
        // A file that already exists and cannot be deleted would let the poll below see a result
        // before the test ran, so the method aborts here.
        if (selfTestFile.exists()) { throw new SelfUpdateException("Cannot delete " + selfTestFile); }
        List<String> call = new ArrayList<String>();

        call.add(CrossSystem.getJavaBinary());

        // Reuses this JVM's options except agent libraries and the native library path. Arguments
        // that do not start with a dash are dropped.
        List<String> lst = ManagementFactory.getRuntimeMXBean().getInputArguments();
        for (String h : lst) {
            if (h.startsWith("-agentlib:")) continue;
            if (h.startsWith("-Djava.library.path=")) continue;
            if (h.startsWith("-")) {
                getLogger().info("Added argument " + h);
                call.add(h);
                continue;
            }

        }

        // The child runs FenreTo.jar from the working directory with: -selftest <relative result
        // path> <root>. Root is the parent of the application temp folder.
        call.add("-jar");
        call.add(new File(getWorkingDirectory(), "FenreTo.jar").getAbsolutePath());
        call.add("-selftest");
        call.add(relSelfTest);
        call.add(root.getAbsolutePath());

        Process process = null;
        try {
            // Copies look-and-feel jars plus update and connection settings from the running
            // installation into the working directory before the test starts.
            move(getWorkingDirectory(), "libs/laf/synthetica.jar");
            move(getWorkingDirectory(), "libs/laf/syntheticaJDCustom.jar");
            move(getWorkingDirectory(), "libs/laf/syntheticaSimple2D.jar");
            move(getWorkingDirectory(), "cfg/updateclient/Setup.json");
            move(getWorkingDirectory(), "cfg/updateclient/HttpSettings.proxy.json");
            move(getWorkingDirectory(), "cfg/updateclient/HttpSettings.json");
            move(getWorkingDirectory(), "cfg/org.fenreto.settings.InternetConnectionSettings.json");
            move(getWorkingDirectory(), "cfg/org.fenreto.settings.InternetConnectionSettings.customproxylist.json");
            move(getWorkingDirectory(), "cfg/org.fenreto.settings.InternetConnectionSettings.directgatewaylist.json");

            getLogger().info("Call " + call + " in " + root);
            for (String s : call)
                getLogger().info(s);
            process = updateManager.runExeAsynch(call, root);
            if (process == null && CrossSystem.isOS2()) {
                logger.info("Could not start ProcessBuilder on OS2");
            }
            if (process == null) throw new SelfUpdateException("Could not start the selftest");

            // Polls once a second. Passing 300000 ms (5 minutes) fails, and so does any exit of
            // the child, because the code treats the child ending as unexpected.
            long start = System.currentTimeMillis();
            while (true) {
                Thread.sleep(1000);
                logger.info("Test ");
                if (Thread.interrupted()) throw new InterruptedException();
                if (System.currentTimeMillis() - start > 300000) {// 5min
                    logger.info("5 min ex ");
                    throw new SelfUpdateException("Selftest took more than 5 minutes");
                }
                try {
                    // exitValue throws IllegalThreadStateException while the child still runs, so
                    // the catch branch is the normal path.
                    process.exitValue();
                    logger.info("Exit Value ok ");
                    throw new SelfUpdateException("Selftest has been terminated unexpectedly");
                } catch (IllegalThreadStateException e) {
                    logger.info("Running ");
                    // expected
                    if (selfTestFile.exists()) {
                        logger.info("File exists ");
                        // Waits 2 seconds after the file appears before reading it, which makes
                        // reading a partly written result less likely.
                        Thread.sleep(2000);
                        boolean b = validateSelfTestFile(selfTestFile);
                        // A false validation result means the shutdown request was refused, and it
                        // is reported as InterruptedException. A true result keeps the loop
                        // polling.
                        if (!b) throw new InterruptedException("Vetos in Shutdown");
                    }
                }

            }

        } catch (IOException e1) {
            throw new SelfUpdateException(e1);
        } finally {
            // make sure we do not leave an open process running if possible.
            try {
                // Destroying the child in finally also ends it on timeout, interruption or
                // failure.
                if (process != null) process.destroy();
            } catch (final Throwable e) {
                getLogger().log(e);
            }
        }
    }

    /**
     * When the updater jar exists in the working directory, an "EMPTY" marker log goes next to the
     * RevFile and the target revision goes into the RevFile. Otherwise the log goes to
     * logs/updatehistory in the application and the base class writes the revision. A move from
     * revision 120 to 125 gives a log named self_120_to_125.log.
     */
    @Override
    protected void internalWriteRevision() throws LocalIOException {
        if (new File(getWorkingDirectory(), getJarName()).exists()) {
            File logFile = new File(getRevFile().getParentFile(), "self_" + readRevision() + "_to_" + getDestRevision() + ".log");
            try {
                logger.info("Write LogFile: " + logFile);
                logger.info("EMPTY");
                if (logFile.exists()) logFile.delete();
                logFile.getParentFile().mkdirs();
                IO.writeStringToFile(logFile, "EMPTY");
            } catch (IOException e) {

                throw LocalIOException.getInstance(e);
            }
            getRevFile().write(getDestRevision());
        } else {
            File logFile = Application.getResource("logs/updatehistory/self_" + readRevision() + "_to_" + getDestRevision() + ".log");
            logger.info("Write LogFile: " + logFile);
            logger.info("EMPTY");
            try {
                if (logFile.exists()) logFile.delete();
                logFile.getParentFile().mkdirs();
                IO.writeStringToFile(logFile, "EMPTY");
            } catch (IOException e) {

                throw LocalIOException.getInstance(e);
            }
            super.internalWriteRevision();
        }

    }

    /**
     * Only saves the working directory's logs and removes the directory.
     */
    public void onSelfUpdateSuccessful() throws LocalIOException, InterruptedException {
        cleanupTmp();
    }

    @Override
    protected boolean isJarUpdateEntryLoggingEnabled() {
        return true;
    }

    @Override
    public String readInputStreamToString(InputStream fis) throws UnsupportedEncodingException, IOException, InterruptedException {

        BufferedReader f = null;
        StringBuilder ret = new StringBuilder();
        try {

            // Construct BufferedReader from InputStreamReader

            f = new BufferedReader(new InputStreamReader(fis, "UTF8"));

            String line;
            final String sep = System.getProperty("line.separator");
            while ((line = f.readLine()) != null) {
                if (ret.length() > 0)
                    ret.append(sep);
                else if (line.startsWith("\ufeff")) {
                    line = line.substring(1);
                }
                getLogger().info(line);
                ret.append(line);

            }

            return ret.toString();

        } catch (IOException e) {
            throw e;
        } catch (final RuntimeException e) {
            throw e;
        } catch (final Error e) {
            throw e;
        }
    }

    @Override
    public void runPackageInstallation(File file) throws InterruptedException, InstallException {
        super.runPackageInstallation(file);
    }

    protected String getJarName() {

        try {
            // The name is cached after the first lookup. If the lookup throws
            // IllegalStateException, "FenreTo.jar" is used.
            if (jarname != null) return jarname;
            return jarname = Application.getJarName(null);

        } catch (IllegalStateException e) {
            // getRessource failed.
            jarname = "FenreTo.jar";
            return "FenreTo.jar";
        }
    }

    /**
     * Succeeds only when the trimmed file content is exactly "OK"; any other content throws
     * SelfUpdateException. On success the file is deleted on exit, and a headless console shows a
     * restart notice under the console lock. Standard streams then switch to buffering, and the
     * method returns the boolean the shutdown controller gives for the exit request.
     */
    public boolean validateSelfTestFile(final File file) throws SelfUpdateException, IOException {

        final String selfTestResult = IO.readFileToString(file);
        logger.info("Validate:  " + selfTestResult);
        getLogger().info("SelfTest Results: \r\n" + selfTestResult);

        if (OK.equals(selfTestResult.trim())) {
            logger.info("OK");
            file.deleteOnExit();
            logger.info("Self Update successful");
            if (Application.isHeadless() && AbstractConsole.newInstance() != null) {
                synchronized (AbstractConsole.LOCK) {
                    ConsoleDialog cd = new ConsoleDialog("Restart Required");

                    cd.start();
                    cd.println("FenreTo Updated Itself and will exit now.");
                    cd.println("Please restart FenreTo after a few seconds.");
                    cd.println("Make sure that there is no running FenreTo process before restarting.");
                    cd.end();

                    Application.STD_OUT.setBufferEnabled(true);
                    Application.ERR_OUT.setBufferEnabled(true);
                }
            }
            return ShutdownController.getInstance().requestShutdown(new SmartRlyExitRequest());

        } else {
            logger.info("Exception");
            throw new SelfUpdateException("Unexpected Selftest Result: " + selfTestResult);
        }
    }

    /**
     * Left empty. Revisions here are written by internalWriteRevision, writeSuperRevision and
     * runPackageInstallation.
     */
    @Override
    public void writeRevisionFile() {
        // do nothing
    }

    /**
     * Writes the revision as UTF-8 decimal text to the base revision file, for example 125 as
     * "125". Any failure is wrapped as LocalIOException.
     */
    public void writeSuperRevision(int revision) throws LocalIOException {

        try {
            IO.secureWrite(getRevisionFile(), ("" + revision).getBytes("UTF-8"));

        } catch (Exception e) {
            throw LocalIOException.getInstance(e);
        }
    }

    /**
     * Backs up the updater jar in the working directory as <jar>.backup before installing and
     * deletes the backup afterwards. If the jar is absent after installation, the target revision
     * goes to the base revision file and the RevFile is deleted. If the jar is present, the
     * revision goes into the RevFile, which hasPendingUpdate then sees as ahead.
     */
    @Override
    public void runPackageInstallation(File file, boolean awfFormat) throws InterruptedException, InstallException {
        installLog = new ArrayList<String>();

        File jd = new File(getWorkingDirectory(), updateManager.getJarName());
        File jdTmp = new File(jd.getAbsolutePath() + ".backup");
        try {
            if (jd.exists()) {
                if (jdTmp.exists()) jdTmp.delete();
                IO.copyFile(jd, jdTmp);

            }
            // Read before installing, so the log name shows the revision the package started from.
            int preRevision = readRevision();
            RevFile revFile = getRevFile();
            super.runPackageInstallation(file, awfFormat);
            if (!jd.exists()) {
                IO.secureWrite(getRevisionFile(), (getDestRevision() + "").getBytes("UTF-8"));
                revFile.delete();
            } else {
                revFile.write(getDestRevision());
            }
            writeInstallLog(file, preRevision);

        } catch (IOException e) {
            // On an IO failure the backup replaces the jar: the jar is deleted only if a backup
            // exists, and then the backup is renamed back.
            if (jdTmp.exists()) jd.delete();
            jdTmp.renameTo(jd);
            throw new InstallException(LocalIOException.getInstance(e));
        } finally {
            jdTmp.delete();
        }

    }

    /**
     * Writes a log named self_<preRevision>_to_<RevFile revision>.log beside the RevFile. It holds
     * a timestamp, the package name and each installed path, sorted and indented by three spaces,
     * with CRLF line ends. Nothing is written when no package run has created installLog.
     */
    protected void writeInstallLog(File file, int preRevision) throws LocalIOException {
        if (getInstallLog() != null) {
            FileOutputStream fos = null;
            Writer output = null;
            try {
                File logFile = new File(getRevFile().getParentFile(), "self_" + preRevision + "_to_" + getRevFile().read() + ".log");
                logFile.getParentFile().mkdirs();
                logFile.delete();
                logger.info("Write LogFile: " + logFile);
                output = new BufferedWriter(new OutputStreamWriter(fos = new FileOutputStream(logFile), "UTF-8"));
                output.write(new Date().toString());
                output.write("\r\n");
                output.write("Package: " + file.getName() + "\r\n");
                HashSet<String> set = new HashSet<String>();
                for (String s : sortedList(getInstallLog())) {
                    set.add(s);
                    logger.info(s);
                    output.write("   " + s + "\r\n");
                }

            } catch (IOException e) {

                throw LocalIOException.getInstance(e);
            }

            finally {
                // Flush and close failures are ignored, so they cannot replace an exception thrown
                // from the try block.
                try {
                    output.flush();
                } catch (final Throwable e) {
                }
                try {
                    output.close();
                } catch (final Throwable e) {
                }
                try {
                    fos.close();
                } catch (final Throwable e) {
                }
            }
        }

    }

    /**
     * Sorts a copy, leaving the caller's collection order unchanged.
     */
    private List<String> sortedList(Collection<String> list) {
        ArrayList<String> ret = new ArrayList<String>(list);
        Collections.sort(ret);
        return ret;
    }

    /**
     * Reads only the base revision and skips the RevFile that readRevision also consults.
     */
    public int superReadRevision() {
        return super.readRevision();
    }

    /**
     * Returns the higher of the base revision and the RevFile revision; with 120 and 125 it
     * returns 125.
     */
    @Override
    public int readRevision() {
        int rev = super.readRevision();
        int revFile = getRevFile().read();

        if (revFile > rev) { return revFile; }
        return rev;

    }

    /**
     * Creates a new RevFile on every call, bound to the working directory and sharing this
     * client's logger.
     */
    public RevFile getRevFile() {
        RevFile revfile = new RevFile(getWorkingDirectory());
        revfile.setLogger(getLogger());
        return revfile;

    }

    /**
     * Copies the working directory's logs into logs/selftest and then deletes the working
     * directory. It makes up to five attempts with 4 second pauses between them, and the fifth
     * failure is thrown as LocalIOException.
     */
    public void cleanupTmp() throws LocalIOException, InterruptedException {
        int max = 5;
        while (true) {
            File logs = new File(getWorkingDirectory(), "logs");
            try {
                IO.copyFolderRecursive(logs, Application.getResource("logs/selftest"), true);
                Files.deleteRecursiv(getWorkingDirectory());
                return;
            } catch (Exception e) {
                if (--max > 0) {
                    Thread.sleep(4000);
                } else
                    throw LocalIOException.getInstance(e);
            }
        }
    }

    /**
     * An update is pending when the updater jar sits in the working directory and its RevFile is
     * ahead of the base revision.
     */
    public boolean hasPendingUpdate() {
        if (new File(getWorkingDirectory(), getJarName()).exists() && getRevFile().read() > superReadRevision()) return true;
        return false;
    }

    /**
     * Lists the names of .log files beside the RevFile. A missing folder yields an empty list, and
     * any exception returns the names gathered so far.
     */
    public List<String> getPendingLogList() {
        ArrayList<String> ret = new ArrayList<String>();
        try {
            File[] files = getRevFile().getParentFile().listFiles(new FilenameFilter() {
                @Override
                public boolean accept(final File dir, final String name) {
                    return name.endsWith(".log");
                }
            });
            if (files != null) {
                for (File f : files) {
                    ret.add(f.getName());
                }
            }
        } catch (Exception e) {

        }
        return ret;
    }

}
