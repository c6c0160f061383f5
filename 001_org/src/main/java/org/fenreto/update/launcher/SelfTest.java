/*
 * Validates a freshly downloaded updater and installs it over the existing jar. run copies the
 * look-and-feel jars, runs the LastChanceManager check on a separate thread, and reports the
 * result through a poll file ("OK" or "FAILED reason"), waiting for that file to disappear. After
 * an OK it moves the installed jar and rev file to backups, copies the running jar and rev into
 * place, compares MD5 hashes, restores the backups on any mismatch and restarts with the
 * after-update switch. Rename, copy and delete go through helpers that retry until a timeout.
 * handleLastChanceException separately downloads, decrypts and starts a last-chance jar.
 */
package org.fenreto.update.launcher;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.util.concurrent.atomic.AtomicBoolean;

import org.jalvirix.updatesys.client.LastChanceException;
import org.jalvirix.updatesys.client.http.HttpClientInterface;
import org.jalvirix.updatesys.client.lastchance.LastChance;
import org.jalvirix.updatesys.transport.exchange.RunType;
import org.jalvirix.utils.Application;
import org.jalvirix.utils.Exceptions;
import org.jalvirix.utils.Hash;
import org.jalvirix.utils.IO;
import org.jalvirix.utils.StringUtils;
import org.jalvirix.utils.logging2.LogSource;
import org.fenreto.logging.LogController;
import org.fenreto.update.SelfUpdateException;
import org.fenreto.update.UpdateManager;
import org.fenreto.update.lastchance.LastChanceManager;
import org.fenreto.update.locale.T;

public class SelfTest {

    private UpdateManager updManager;
    /**
     * Handshake file under root; its removal signals that the result was picked up.
     */
    private File          pollFile;
    /**
     * Installed jar in root, the file that onSelfTestOK replaces.
     */
    private File          fenretoJar;
    private LogSource     logger;

    private SelfTest() {
        logger = LogController.getInstance().getLogger(SelfTest.class.getName());
    }

    public SelfTest(UpdateManager updManager, File root, String relPath) {
        this();
        this.updManager = updManager;
        pollFile = new File(root, relPath);
        fenretoJar = new File(root, updManager.getJarName());
    }

    public void run() {

        // Each copy failure is only logged, so a missing look-and-feel jar never stops the self
        // test.
        copy("libs/laf/synthetica.jar");
        copy("libs/laf/syntheticaJDCustom.jar");
        copy("libs/laf/syntheticaSimple2D.jar");

        // The parent directory is created and any earlier poll file removed before a new result is
        // written, so the deletion wait below cannot be satisfied by a stale file.
        pollFile.getParentFile().mkdirs();
        pollFile.delete();

        // Failures of the test itself go to onSelfTestFailed. Failures after a passed test, during
        // installation, instead restart the installed jar with the selfupdateerror switch and the
        // stack trace when restart is enabled, and fall back to lastChance if that start fails.
        try {
            runSelfTest();
            try {
                onSelfTestOK(pollFile, fenretoJar);
            } catch (Exception e) {

                logger.log(e);
                if (updManager.isRestartEnabled()) {

                    try {
                        updManager.start(fenretoJar.getParentFile(), fenretoJar, "-" + CommandSwitchConstants.SELFUPDATE_ERROR, Exceptions.getStackTrace(e));
                    } catch (IOException e1) {
                        updManager.lastChance(e1);
                    }

                }
            }
        } catch (Throwable e) {
            logger.log(e);
            onSelfTestFailed(e.getMessage());
        }

        // Sinks are flushed before System.exit because exit ends the JVM. Every path through run,
        // including a successful install, ends here with exit code 1.
        LogController.getInstance().flushSinks(true, true);
        System.exit(1);
    }

    /**
     * Copies relPath from the installed jar's directory to the application's resource location.
     * The existing target is deleted only when a source exists, and any exception is logged and
     * swallowed.
     */
    private void copy(String relPath) {
        try {
            File src = new File(fenretoJar.getParentFile(), relPath);
            File dst = Application.getResource(relPath);
            logger.info("Copy " + src + " to " + dst);
            if (src.exists()) {
                dst.delete();
            }
            dst.getParentFile().mkdirs();
            IO.copyFile(src, dst);
        } catch (Exception e) {
            logger.log(e);
        }
    }

    /**
     * Written by the public setters and read by the getters; AtomicBoolean makes values set on one
     * thread visible to others.
     */
    private AtomicBoolean primaryLastChanceOkay   = new AtomicBoolean(false);
    private AtomicBoolean secondaryLastChanceOkay = new AtomicBoolean(false);

    public boolean isPrimaryLastChanceSuccessfully() {
        return primaryLastChanceOkay.get();
    }

    public boolean isSecondaryLastChanceSuccessfully() {
        return secondaryLastChanceOkay.get();
    }

    public void setPrimaryLastChanceSuccessfully(boolean b) {

        System.out.println("PrimaryLastChanceSuccessfully: " + b);
        this.primaryLastChanceOkay.set(b);
    }

    public void setSecondaryLastChanceSuccessfully(boolean b) {
        System.out.println("SecondaryLastChanceSuccessfully: " + b);
        this.secondaryLastChanceOkay.set(b);

    }

    /**
     * Marks the manager as running a self test and starts its run on a new thread unless already
     * started. It then polls once per second with no upper limit until the manager reports
     * finished. A stored exception is rethrown, and a missing self-test flag counts as failure.
     */
    public void runSelfTest() throws Throwable {
        LastChanceManager.getInstance().setSelfTest(true);

        if (!LastChanceManager.getInstance().isStarted()) {

            Thread t = new Thread("LastChanceSelfTest") {
                public void run() {
                    LastChanceManager.getInstance().run();
                }
            };
            t.start();
        }
        while (!LastChanceManager.getInstance().isFinished()) {
            Thread.sleep(1000);
        }
        if (LastChanceManager.getInstance().getException() != null) {
            throw LastChanceManager.getInstance().getException();
        }

        if (!LastChanceManager.getInstance().isSelfTestLastChanceFlag()) {
            throw new Exception("Selftest Last Chance Failed");
        }
    }

    /**
     * reason comes from Throwable.getMessage and may be null, which is written as "FAILED null".
     * The wait allows 30 s in one-second steps; timeout, write failure or interruption all go to
     * updManager.lastChance.
     */
    private void onSelfTestFailed(String reason) {
        try {
            IO.writeStringToFile(pollFile, "FAILED " + reason);
            boolean exists = true;
            Timeout to = new Timeout(30 * 1000);

            while (exists) {
                Thread.sleep(1000);
                exists = pollFile.exists();
                if (to.hasTimedOut()) throw new Exception(pollFile + " still available. " + to);
            }
        } catch (Exception e) {
            updManager.lastChance(e);

        }
    }

    /**
     * The OK handshake waits up to 30 s, polling every 50 ms, for the poll file to vanish. It then
     * waits until dest can be opened for writing, before touching the installed files.
     */
    public void onSelfTestOK(File pollFile, File dest) throws Exception {
        logger.info("Write PollFile: " + pollFile);

        IO.writeStringToFile(pollFile, "OK");

        boolean exists = true;
        Timeout to = new Timeout(30000);
        while (exists) {
            Thread.sleep(50);
            exists = pollFile.exists();
            if (to.hasTimedOut()) {
                throw new Exception(pollFile + " still available. " + to);
            }
        }
        // Shares the Timeout started above, so both waits together get 30 s; if deletion took 20
        // s, only 10 s remain for dest to become writable.
        while (!isWritable(dest)) {
            Thread.sleep(500);
            if (to.hasTimedOut()) {
                throw new Exception(dest + " is not writeable. " + to);
            }
        }
        logger.info("PollFile Deletion detected: " + pollFile);
        updManager.setGuiVisible(true, true);
        updManager.getGui().setCancelText(null);
        // -1 is passed as the progress value while the new jar is being validated and installed.
        updManager.getGui().setProgress(-1);
        updManager.getGui().setText(T.T.installframe_statusmsg_selfupdate_validating());

        // The running jar: taken from the application resources when this class runs from a jar,
        // otherwise resolved against the current working directory.
        File orgFile = Application.getResource(fenretoJar.getName());
        if (!Application.isJared(SelfTest.class)) {
            orgFile = new File(fenretoJar.getName());
        }
        if (!orgFile.exists()) {
            throw new SelfUpdateException("I do not exist! " + orgFile);
        }
        // Path of the rev file kept per updater identifier next to the installed jar; it is
        // installed and verified together with the jar.
        File destRev = new File(dest.getParentFile(), "update/versioninfo/" + updManager.getClientSetup().getUpdaterIdentifier() + "/rev");
        // createBackup renames each original away and returns null if it did not exist, so after
        // this dest is normally absent, as copyFile requires.
        File backup = createBackup(dest);
        File revBackup = createBackup(destRev);
        logger.info("Rev Backup: " + revBackup + " exists: " + (revBackup != null && revBackup.exists()) + "( org-> " + destRev);
        logger.info("Jar Backup: " + backup + " exists: " + (backup != null && backup.exists()) + "( org-> " + dest);
        logger.info("Jar: " + dest + " exists: " + (dest.exists()));
        // Installation runs only when the jar backup exists; without it the method throws "Could
        // Not create Jar Backup", leaving nothing to revert to.
        if (backup != null && backup.exists()) {

            File srcRev = Application.getResource("rev");
            if (!Application.isJared(SelfTest.class)) {
                srcRev = new File("rev");
            }
            try {

                // A missing source rev is skipped here, but the hash check in finally still
                // compares it with destRev.
                if (srcRev.exists()) {
                    logger.info(srcRev + " > " + destRev);
                    destRev.delete();
                    destRev.getParentFile().mkdirs();
                    IO.copyFile(srcRev, destRev);
                }
                logger.info("Copy Logs");
                try {
                    // Copies every self_*.log found in the parent of the temp folder into
                    // logs/updatehistory beside dest. Any error while copying logs is logged only
                    // and never aborts the install.
                    for (String name : Application.getTemp().getParentFile().list()) {
                        if (name.startsWith("self_") && name.endsWith(".log")) {
                            logger.info("Copy LogFile " + Application.getResource(name));
                            File dstFile = new File(dest.getParentFile(), "logs/updatehistory/" + name);
                            delete(dstFile, 10000);

                            dstFile.getParentFile().mkdirs();

                            IO.copyFile(Application.getResource(name), dstFile);

                        }
                    }
                } catch (Throwable e) {
                    logger.log(e);
                }
                logger.info("Delete " + dest);
                // Normally already absent after the backup rename; the delete covers a file that
                // reappeared. copyFile then copies with MD5 verification within 30 s.
                delete(dest, 10000);
                logger.info("Copy " + orgFile + " to " + dest);
                copyFile(orgFile, dest, 30000);

            } catch (IOException e) {
                logger.log(e);
                try {
                    if (backup.exists()) {
                        dest.delete();
                        renameTo(backup, dest, 300000);
                    }

                } catch (Throwable e2) {
                    throw new SelfUpdateException(e, "Revert Failed: " + e2.getMessage());

                }
                throw new SelfUpdateException(e);
            } finally {
                // Runs after success and after the catch above has thrown. Backups are deleted
                // only when both the jar and rev MD5 hashes match their sources; any mismatch
                // restores the jar from its backup, deletes destRev and renames the rev backup
                // back.
                boolean ok = false;
                logger.info("Finally");
                if (equals(Hash.getMD5(orgFile), Hash.getMD5(dest))) {
                    logger.info("Jar Hash OK");
                    if (equals(Hash.getMD5(srcRev), Hash.getMD5(destRev))) {
                        logger.info("REV Hash OK");

                        if (revBackup != null) {
                            revBackup.delete();
                        }
                        if (backup != null) {
                            backup.delete();
                        }
                        ok = true;
                    }
                }
                if (!ok) {
                    logger.info("REVERT");
                    if (backup != null && backup.exists()) {
                        logger.info("REVERT " + dest);
                        delete(dest, 10000);
                        renameTo(backup, dest, 60000);
                    }
                    // rev
                    delete(destRev, 10000);
                    if (revBackup != null) {
                        logger.info("REVERT " + destRev);
                        renameTo(revBackup, destRev, 60000);
                    }
                }
                if (dest.exists()) {

                } else {
                    // fatal. copy failed. backup missing. or what ever.
                }

            }
            // Starts the newly installed jar with the after-update switch, then returns to run,
            // which exits the process.
            if (updManager.isRestartEnabled()) {
                logger.info("Restart " + fenretoJar.getParentFile() + " - " + fenretoJar);

                updManager.start(fenretoJar.getParentFile(), fenretoJar, "-" + CommandSwitchConstants.AFTER_SELF_UPDATE);
            } else {
                logger.info("No Restart");
            }
            return;
        }
        throw new SelfUpdateException("Could Not create Jar Backup");
    }

    /**
     * Opening in append mode tests for a write lock without truncating the file; any failure to
     * open counts as not writable and is logged.
     */
    private boolean isWritable(File dest) {
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(dest, true);
            return true;
        } catch (Throwable e) {
            logger.log(e);
            return false;

        } finally {
            try {
                fos.close();
            } catch (Throwable e) {

            }
        }
    }

    public static void main(String[] args) {
        File file;
        boolean writable;
        System.out.println(writable = new SelfTest().isWritable(file = new File("C:\\Users\\user\\.jd_home\\JDownloader.jar")));
        if (!writable) {
            file.delete();
        }
    }

    /**
     * All MD5 comparisons in this class go through StringUtils.equals.
     */
    private boolean equals(String a, String b) {

        return StringUtils.equals(a, b);
    }

    /**
     * Picks the first path dest + ".backup." + i that is free or can be deleted. For example, if
     * ".backup.1" exists and cannot be deleted, ".backup.2" is tried. It then moves dest there
     * within 30 s and returns that path, or null when dest does not exist.
     */
    protected File createBackup(File dest) throws IOException, InterruptedException {
        logger.info("Create backup: " + dest);
        if (!dest.exists()) {
            logger.info("Does not exist: " + dest);
            return null;
        }
        int i = 1;
        File backup = new File(dest.getAbsolutePath() + ".backup." + i);
        while (backup.exists()) {
            backup.delete();
            if (backup.exists()) {
                i++;
                backup = new File(dest.getAbsolutePath() + ".backup." + i);
            }
        }
        logger.info("Create backup at: " + backup);
        renameTo(dest, backup, 30000);
        return backup;
    }

    /**
     * The source must exist and the target must not. The source MD5 is taken once before copying,
     * and a copy whose hash differs fails at once. When the target is still missing after a copy
     * attempt, it retries every 500 ms until msTimeout.
     */
    private void copyFile(File from, File to, int msTimeout) throws IOException, InterruptedException {

        Timeout to2 = new Timeout(msTimeout);
        if (!from.exists()) { throw new IOException("Could not copy " + from + " to " + to + " Source does not exist "); }
        if (to.exists()) { throw new IOException("Could not copy " + from + " to " + to + " Dest exists "); }
        String hash = Hash.getMD5(from);
        while (!to.exists()) {
            if (to2.hasTimedOut()) { throw new IOException("Could not copy " + from + " to " + to + " timeout " + to2); }
            if (!from.exists()) { throw new IOException("Could not copy " + from + " to " + to + " Source does not exist FATAL!"); }
            if (to.exists()) { throw new IOException("Could not copy " + from + " to " + to + " Dest exists  FATAL!"); }

            IO.copyFile(from, to);
            if (to.exists()) {
                if (hash.equals(Hash.getMD5(to))) return;
                throw new IOException("Could not copy " + from + " to " + to + " MD5 Missmatch");

            }
            Thread.sleep(500);
        }

    }

    /**
     * Each attempt tries File.renameTo first. If that does not leave the source gone and the
     * target present, it copies and then deletes the source with up to 60 s of retries. A pause of
     * 500 ms separates attempts until msTimeout. Any state where the source vanished or the target
     * appeared unexpectedly throws instead of retrying.
     */
    private void renameTo(File from, File to, int msTimeout) throws IOException, InterruptedException {
        logger.info("Rename " + from + " to " + to);
        Timeout to2 = new Timeout(msTimeout);
        if (!from.exists()) { throw new IOException("Could not move " + from + " to " + to + " Source does not exist "); }
        if (to.exists()) { throw new IOException("Could not move " + from + " to " + to + " Dest exists "); }
        while (from.exists() || !to.exists()) {
            if (to2.hasTimedOut()) { throw new IOException("Could not move " + from + " to " + to + " timeout " + to2); }
            if (!from.exists()) { throw new IOException("Could not move " + from + " to " + to + " Source does not exist FATAL!"); }
            if (to.exists()) { throw new IOException("Could not move " + from + " to " + to + " Dest exists  FATAL!"); }
            logger.info("Rename");
            from.renameTo(to);
            if (!from.exists() && to.exists()) {
                logger.info("Done");
                return;
            }
            if (!from.exists()) { throw new IOException("Could not move " + from + " to " + to + " Source does not exist FATAL!"); }
            if (to.exists()) { throw new IOException("Could not move " + from + " to " + to + " Dest exists  FATAL!"); }
            logger.info("Copy");
            IO.copyFile(from, to);
            if (to.exists()) {
                logger.info("Copy ok. delete source");
                delete(from, 60000);
            }
            if (!from.exists() && to.exists()) {
                logger.info("Done");
                return;
            }
            Thread.sleep(500);
            logger.info("Retry");
        }

    }

    /**
     * A null or already missing file returns at once. Otherwise deletion is retried every 500 ms
     * and an IOException is thrown when ms runs out.
     */
    private void delete(File file, int ms) throws IOException, InterruptedException {
        if (file == null) return;
        logger.info("Delete " + file);
        if (!file.exists()) {
            logger.info("Delete OK " + file);
            return;
        }
        Timeout to2 = new Timeout(ms);

        while (file.exists()) {
            if (to2.hasTimedOut()) { throw new IOException("Could not delete " + file + " timeout " + to2); }
            file.delete();
            if (!file.exists()) {
                logger.info("Delete OK " + file);
                return;
            }
            if (file.exists()) {
                Thread.sleep(500);
            }
        }

    }

    /**
     * Returns true only when a last-chance jar was downloaded, decrypted with the update client's
     * public key and started. Every throwable, including a failed download, yields false.
     */
    public boolean handleLastChanceException(LastChanceException e) {
        File srcFile = null;
        File dstFile = null;
        boolean selfTest = false;
        String root = null;
        try {
            try {
                // root is the absolute parent of the temp folder and stays null if it cannot be
                // determined; it is handed to startLastChance.
                File dir = Application.getTemp();
                File rootFile = dir.getParentFile();
                root = rootFile.getAbsolutePath();
            } catch (Throwable e2) {
                e2.printStackTrace();
            }
            selfTest = RunType.ST.equals(e.getPkg().getUpdateClient().getRunType());

            srcFile = File.createTempFile("lastChanceSrc" + System.currentTimeMillis() + "", "lch");
            dstFile = File.createTempFile("lastChanceDst" + System.currentTimeMillis() + "", ".jar");
            boolean downloadOkay = false;
            /*
             * first try the download with the update client's http client, if that does not work, fall back to LastChance.lastChanceDownload
             */
            try {

                // createTempFile already created srcFile; it is removed so the download starts
                // with no file at that path.
                srcFile.delete();
                srcFile.getParentFile().mkdirs();
                HttpClientInterface client = e.getPkg().getUpdateClient().getBuilder().createHTTPClient(e.getPkg().getUpdateClient());

                client.download(new URL(e.getLastChanceURL()), srcFile, null);
                if (LastChance.decryptLastChanceJar(srcFile, dstFile, e.getPkg().getUpdateClient().getPublicKey())) {
                    downloadOkay = true;
                }

            } catch (Throwable e2) {
                e2.printStackTrace();
            }
            // Fallback download through LastChance.lastChanceDownload with 30 s connect and 60 s
            // read timeouts, followed by the same decryption step.
            if (!downloadOkay) {
                srcFile.delete();
                srcFile.getParentFile().mkdirs();

                int connectTimeout = 30000;
                int readTimeout = 60000;
                if (RunType.ST.equals(e.getPkg().getUpdateClient().getRunType())) {
                    connectTimeout = 30000;
                    readTimeout = 60000;
                }
                LastChance.lastChanceDownload(e.getLastChanceURL(), srcFile, connectTimeout, readTimeout);
                if (LastChance.decryptLastChanceJar(srcFile, dstFile, e.getPkg().getUpdateClient().getPublicKey())) {
                    downloadOkay = true;
                }
            }
            if (downloadOkay) {
                LastChance chance = new LastChance(dstFile);
                if (chance.startLastChance(root)) {

                    return true;

                }
            }
            return false;
        } catch (Throwable e2) {
            e2.printStackTrace();
            return false;
        } finally {

            // The downloaded file is always removed. The decrypted jar is removed only in
            // self-test runs, so in other run types it remains in the temp folder after this
            // method returns.
            if (srcFile != null) {
                srcFile.delete();

            }
            if (selfTest && dstFile != null) {
                dstFile.delete();
            }
        }
    }
}
