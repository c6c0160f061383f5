/*
 * Runs the client side of an update cycle. runUpdateCheck or createPackage asks the update servers
 * for a package description and stores the answer in the update field. runPackageDownload fetches
 * the package from weighted mirrors, with resume and SHA-256 checks. runPackageExtraction can
 * unpack it first, and runPackageInstallation writes each archive entry after checking its
 * signature against the RSA key from Setup. Because download, extraction, installation and
 * getDestRevision all read update, one of the request methods or setUpdate must run before them.
 * Install changes are recorded in a backup list file so revert can undo them on failure and
 * cleanup can finish them on success, while progress flows through one shared ModuleProgress.
 */
package org.jalvirix.updatesys.client;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.DigestInputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.jalvirix.exceptions.WTFException;
import org.jalvirix.storage.JSonStorage;
import org.jalvirix.storage.TypeRef;
import org.jalvirix.updatesys.client.events.UpdateClientEvent;
import org.jalvirix.updatesys.client.events.UpdateClientEventSender;
import org.jalvirix.updatesys.client.extensions.ExtensionManager;
import org.jalvirix.updatesys.client.http.HttpClientInterface;
import org.jalvirix.updatesys.client.http.ProgressCallback;
import org.jalvirix.updatesys.client.install.BackupFileReader;
import org.jalvirix.updatesys.client.install.BackupFileWriter;
import org.jalvirix.updatesys.client.install.CleanupException;
import org.jalvirix.updatesys.client.install.DeleteFileOrFolder;
import org.jalvirix.updatesys.client.install.InstallerAction;
import org.jalvirix.updatesys.client.install.MergeJarFilesAction;
import org.jalvirix.updatesys.client.install.NewFileInstallAction;
import org.jalvirix.updatesys.client.install.ReplaceExistingFileInstallAction;
import org.jalvirix.updatesys.client.install.RevertException;
import org.jalvirix.updatesys.client.jardelta.JarDeltaMerge;
import org.jalvirix.updatesys.client.jardelta.JarMergeException;
import org.jalvirix.updatesys.client.jardelta.UpdateNotifyInterface;
import org.jalvirix.updatesys.client.serveroptions.ServerOptionsManager;
import org.jalvirix.updatesys.transport.DataExchange;
import org.jalvirix.updatesys.transport.Pkg;
import org.jalvirix.updatesys.transport.TransportException;
import org.jalvirix.updatesys.transport.UID;
import org.jalvirix.updatesys.transport.UpdateServerOfflineException;
import org.jalvirix.updatesys.transport.exchange.ClientOptions;
import org.jalvirix.updatesys.transport.exchange.DownloadMirror;
import org.jalvirix.updatesys.transport.exchange.DownloadUrlList;
import org.jalvirix.updatesys.transport.exchange.ErrorCode;
import org.jalvirix.updatesys.transport.exchange.JarSignature;
import org.jalvirix.updatesys.transport.exchange.PackageResponse;
import org.jalvirix.updatesys.transport.exchange.RemovedFile;
import org.jalvirix.updatesys.transport.exchange.ResponseStatus;
import org.jalvirix.updatesys.transport.exchange.RunType;
import org.jalvirix.updatesys.transport.exchange.ServerOptions;
import org.jalvirix.updatesys.transport.exchange.UpdateSignature;
import org.jalvirix.updatesys.transport.exchange.WaitResponse;
import org.jalvirix.utils.Application;
import org.jalvirix.utils.Hash;
import org.jalvirix.utils.IO;
import org.jalvirix.utils.StringUtils;
import org.jalvirix.utils.awfc.AWFCEntry;
import org.jalvirix.utils.awfc.AWFCInputStream;
import org.jalvirix.utils.crypto.SignatureViolationException;
import org.jalvirix.utils.encoding.Base64;
import org.jalvirix.utils.logging2.LogInterface;
import org.jalvirix.utils.processes.ProcessBuilderFactory;
import org.tukaani.xz.XZInputStream;

/**
 * Subclasses can hook into installation through the protected no-op methods jarCopy,
 * onFileWritten, onFolderCreated, onFileOrFolderRemoved, installJarDif and packageWait. They can
 * also switch behaviour by overriding isFileListSupportEnabled, isJarUpdateEntryLoggingEnabled and
 * isChangeLogEnabled, and change the request or manager objects through the create... factory
 * methods.
 */
public class UpdateClient {

    /**
     * Step identifiers passed to ModuleProgress.setStepID so observers can tell which phase the
     * progress values belong to; createPackage picks CREATE_PACKAGE_WAITING or
     * CREATE_PACKAGE_BUILDING from the eta in each wait response.
     */
    public static enum Module {
        CREATE_PACKAGE,
        CREATE_PACKAGE_BUILDING,
        CREATE_PACKAGE_WAITING,
        INSTALLING,
        PREPARE_INSTALL,
        DOWNLOAD,
        REVERT,
        CLEANUP,
        SPEEDTEST,
        EXTRACTION
    }

    /**
     * Anonymous subclasses keep the full generic type available at runtime, which JSonStorage
     * needs to rebuild typed objects from JSON text.
     */
    public final static TypeRef<ServerOptions> TYPE_SERVEROPTIONS              = new TypeRef<ServerOptions>() {

                                                                               };
    public static final TypeRef<HashMap<String, String>> TYPE_HASHMAP_STRING_STRING = new TypeRef<HashMap<String, String>>() {
                                                                               };

    /**
     * Renames an existing file to the first free name of the form path.backup_N, counting N up
     * from 1, and returns that name; if x.backup_1 already exists, x goes to x.backup_2. Returns
     * null when the file does not exist, so callers can tell whether anything was moved aside.
     */
    public static File backupIfExists(File removed) {

        if (removed.exists()) {
            File newName;
            int i = 1;
            // The do-while always tries .backup_1 first, because i starts at 1 and the name is
            // built before the existence test.
            do {
                newName = new File(removed.getAbsolutePath() + ".backup_" + i);
                i++;
            } while (newName.exists());
            removed.renameTo(newName);
            return newName;

        }
        return null;
    }

    /**
     * Moves src to dest by rename and, when rename fails for a plain file, by copying and then
     * deleting the source. Directories have no copy fallback and raise LocalIOException instead.
     * Missing parent folders of dest are created first, so dest's parent must not be null. An
     * IOException from the copy is wrapped through LocalIOException.getInstance, so callers only
     * see LocalIOException or the WTFException below.
     */
    public static void move(File src, File dest) throws LocalIOException {
        try {
            // Throws only when dest already exists as the other kind. A missing dest reports false
            // for both isDirectory and isFile, so one of the two comparisons is always equal,
            // whether src is a file or a folder.
            if (src.isDirectory() != dest.isDirectory() && src.isFile() != dest.isFile()) { throw new WTFException(src.getAbsolutePath() + " - " + dest.getAbsolutePath() + " Folder File mismatch"); }
            dest.getParentFile().mkdirs();
            boolean ok = src.renameTo(dest);
            if (!ok) {

                // renameTo can fail across partitions, and a folder cannot be copied here, so that
                // case ends the move with an error.
                if (src.isDirectory()) { throw new LocalIOException("Cannot rename dir to " + dest.getAbsolutePath(), src.getAbsolutePath()); }

                IO.copyFile(src, dest);

                // If the source cannot be deleted after copying, the copy is removed again so the
                // file is not left in two places, and the failure is reported.
                if (!src.delete()) {
                    dest.delete();
                    throw new LocalIOException("Could not delete file after copy", src.getAbsolutePath());
                }

            }

        } catch (IOException e) {
            throw LocalIOException.getInstance(e);
        }
    }

    /**
     * Reads the whole stream as UTF-8 text, joining lines with the platform line separator, so
     * line breaks in the result depend on the OS. A trailing line break is dropped because
     * readLine strips it. The reader is never closed, which leaves the caller's stream open;
     * installPackage relies on that, since it keeps reading further entries from the same stream
     * after calling this.
     */
    public static String readEntry(InputStream input) throws IOException {
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(input, "UTF-8"));
            StringBuilder ret = new StringBuilder();

            String sep = System.getProperty("line.separator");
            String line;

            while ((line = reader.readLine()) != null) {
                if (ret.length() > 0) {
                    ret.append(sep);
                } else {

                    // The else branch runs while nothing has been appended yet: for the first
                    // line, and for later lines when all earlier ones were empty. Only there is a
                    // leading byte order mark removed.
                    if (line.startsWith("\uFEFF")) {
                        line = line.substring(1);
                    }
                }
                ret.append(line);
            }
            return ret.toString();
        } finally {
        }

    }

    private RunType                              runType                  = RunType.SO;

    /**
     * RSA key decoded in the constructor from Setup's Base64 X.509 text, or null when Setup gives
     * none; every verify call in this class passes it.
     */
    private final PublicKey                      publicKey;
    private final ExtensionManager               extensionManager;

    /**
     * Created through the overridable createServerOptionsManager, then initialised at the end of
     * the constructor and again at the start of each installPackage.
     */
    protected final ServerOptionsManager         serverOptionsManager;

    protected LogInterface                       logger;

    /**
     * Client identifier kept in uidFile and refreshed by updateUID; a value without an underscore
     * is discarded and fetched again from the server.
     */
    private String                               uid;

    /**
     * Created in the constructor and again at the start of installPackage when
     * isFileListSupportEnabled returns true; otherwise it stays null, which cleanup and
     * revertOnException both check for.
     */
    private FileList                             filelist;

    /**
     * Last server answer to a package request. Most methods branch on its response status or read
     * its package response, so it must be set before they run.
     */
    protected Pkg                                update;

    /**
     * Index into updateServers used by getUpdateServer; runUpdateCheck moves it forward when a
     * server is offline and never moves it back.
     */
    private int                                  updateServerIndex;

    private final String[]                       updateServers;

    /**
     * Backup list of InstallerAction records written during installPackage and read back by revert
     * and cleanup; a missing or empty file means there is nothing to undo or finish.
     */
    private final File                           backupFile;

    protected File                               workingDirectory;

    /**
     * 64 KiB copy buffer, allocated at the start of installPackage and runPackageExtraction and
     * set back to null in their finally blocks. installJar reads through it, and in this class
     * installJar is only called from installPackage while the buffer exists.
     */
    private byte[]                               buffer;

    /**
     * Holds the installed revision as decimal text; readRevision turns a missing or unreadable
     * file into -1.
     */
    private final File                           revisionFile;

    private ModuleProgress                       moduleProgress;

    /**
     * cleanup writes each action whose cleanup step threw into this file.
     */
    private final File                           failedCleanupsFile;

    private boolean                              jarMergingEnabled        = true;

    private final ImplBuilder                    builder;

    /**
     * Bytes per second, updated by the download progress callback from bytes received since
     * connecting, not counting the resume offset. It is -1 until a full second has passed, and
     * runPackageSpeedtest resets it to -1 before measuring.
     */
    protected long                               downloadSpeedBps;

    public static int                            PROTOCOL_VERSION         = 1;

    /**
     * Seconds left, derived from downloadSpeedBps, or -1 while the speed is unknown or zero.
     */
    private long                                 downloadETA;
    /**
     * True only while revert is running; the finally block in revert clears it again.
     */
    private boolean                              reverting;

    private final PathBuilder                    pathBuilder;
    private final File                           uidFile;
    /**
     * Filled by installPackage with one entry per .clientOptions archive path.
     * runPackageInstallation then applies it and hands it to cleanup.
     */
    private HashMap<String, ClientOptions>       clientOptionsMap;

    /**
     * -1 means no forced revision; set through forceDestRevision.
     */
    private int                                  forcedDestRevision       = -1;

    /**
     * Set by getNextMirror each time it hands out a mirror, so it names the mirror of the latest
     * download attempt.
     */
    private DownloadMirror                       lastUsedDownloadMirror;
    /**
     * Suffix followed by a counter for originals moved aside by installFile and installJar:
     * app.jar becomes app.jar.updRevertBackup1, or app.jar.updRevertBackup2 if the first name is
     * taken.
     */
    private static final String                  UPD_REVERT_BACKUP        = ".updRevertBackup";
    private static TypeRef<ClientOptions>        TYPE_CLIENTOPTIONS       = new TypeRef<ClientOptions>() {
                                                                          };
    protected final HttpClientInterface          httpClient;
    private final UrlFactoryInterface            urlBuilder;

    private final Setup                          setup;
    private final UpdateClientEventSender        eventSender;

    /**
     * Builds collaborators in a fixed order: the logger and path builder come first, because later
     * builder calls and path lookups receive this partly built object. The working directory is
     * Setup's path, resolved through Application.getResource when it is relative, or the parent of
     * Application.getTemp when it is empty. createExtensionManager and createServerOptionsManager
     * are called from here, so a subclass override runs before that subclass's own field
     * initialisers.
     */
    public UpdateClient(Setup setup, ImplBuilder builder) throws InvalidKeySpecException, NoSuchAlgorithmException, IOException {

        this.logger = builder.createLogger(this);
        this.pathBuilder = builder.createPathbuilder(this);
        this.eventSender = new UpdateClientEventSender();
        this.setup = setup;
        this.builder = builder;
        this.httpClient = builder.createHTTPClient(this);
        this.urlBuilder = builder.createUrlBuilder(this);
        this.moduleProgress = new ModuleProgress();
        this.backupFile = pathBuilder.getBackupFile(this);
        // The folder for the backup list is created up front so BackupFileWriter can create the
        // file later.
        this.backupFile.getParentFile().mkdirs();
        this.failedCleanupsFile = pathBuilder.getFailedCleanupsFile(this);
        this.uidFile = pathBuilder.getUIDFile(this);
        // Without a key string in Setup the key stays null; createKey and signature checks then
        // have no key to work with.
        this.publicKey = setup.getPublicSignatureKey() != null ? KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(setup.getPublicSignatureKey()))) : null;

        this.updateServerIndex = 0;
        this.revisionFile = pathBuilder.getRevisionFile(this);
        this.updateServers = setup.getUpdateServers();
        final String path = setup.getWorkingDirectory();
        if (!StringUtils.isEmpty(path)) {
            this.workingDirectory = new File(path);
            if (!this.workingDirectory.isAbsolute()) {
                this.workingDirectory = Application.getResource(path);
            }
        } else {
            this.workingDirectory = Application.getTemp().getParentFile();
        }
        // The extension manager is created and initialised before the file list and before
        // ServerOptionsManager.init runs.
        this.serverOptionsManager = createServerOptionsManager();
        this.extensionManager = createExtensionManager();
        this.extensionManager.init();

        this.getWorkingDirectory().mkdirs();
        if (isFileListSupportEnabled()) {
            this.filelist = new FileList(this, pathBuilder.getFilelist(this), getLogger());
        }
        this.serverOptionsManager.init();
    }

    /**
     * @param clientOptionsMap
     * @throws InstallException
     */
    private void applyClientOptions(HashMap<String, ClientOptions> clientOptionsMap) throws InstallException {

        // For each recorded .clientOptions entry, strips that suffix to find the target file and
        // only acts if the file exists. The options then apply in a fixed order: executable flag,
        // install command, delete. A flag change that does not stick on disk, or any failure to
        // run the command, raises InstallException and leaves the remaining entries unprocessed.
        for (Map.Entry<String, ClientOptions> entry : clientOptionsMap.entrySet()) {

            final String clientOptionPath = entry.getKey();
            final ClientOptions options = entry.getValue();
            // Example: the key bin/tool.clientOptions gives the relative path bin/tool.
            String path = entry.getKey().substring(0, clientOptionPath.length() - ".clientOptions".length());
            final File file = getPathBuilder().fromRelPath(this, path);
            getLogger().info("Apply CLientOption: " + clientOptionPath);
            getLogger().info(JSonStorage.toString(options));

            if (file.exists()) {
                // Only TRUE and FALSE act; any other value leaves the permission as it is. After
                // each change the flag is read back, so a file system that ignores the change
                // fails the install.
                if (options.getExecutable() == ServerOptions.BooleanTristate.TRUE) {
                    getLogger().info("Set Executable to " + options.getExecutable() + ": " + file);
                    file.setExecutable(true);
                    if (!file.canExecute()) { throw new InstallException("Could not set " + file + " executable to" + options.getExecutable()); }
                } else if (options.getExecutable() == ServerOptions.BooleanTristate.FALSE) {
                    getLogger().info("Set Executable to " + options.getExecutable() + ": " + file);
                    file.setExecutable(false);
                    if (file.canExecute()) { throw new InstallException("Could not set " + file + " executable to" + options.getExecutable()); }

                }
                if (options.getInstallCMDLine() != null) {
                    try {
                        ArrayList<String> cmdList = new ArrayList<String>();
                        // An empty command array runs the file itself. Otherwise each %s1 in an
                        // argument is replaced by the file's absolute path, for example ["sh",
                        // "%s1"] becomes ["sh", "/app/bin/tool"].
                        if (options.getInstallCMDLine().length == 0) {
                            cmdList.add(file.getAbsolutePath());
                        } else {

                            for (String s : options.getInstallCMDLine()) {
                                cmdList.add(s.replace("%s1", file.getAbsolutePath()));
                            }
                        }
                        ProcessBuilder processBuilder = ProcessBuilderFactory.create(cmdList);

                        getLogger().info("Start Process: " + cmdList);
                        final StringBuilder sb = new StringBuilder();
                        final Process process = processBuilder.start();

                        // Both output streams of the child are drained on their own threads so the
                        // child cannot stall on a full pipe while waitFor blocks. Both threads
                        // append to one StringBuilder, so each append pair is synchronized on it.
                        new Thread("ErrorStreamReader") {
                            public void run() {
                                try {
                                    final String ret = readInputStreamToString(process.getErrorStream());
                                    synchronized (sb) {
                                        sb.append(cmdList + " ErrorStream: \r\n");
                                        sb.append(ret);
                                    }
                                } catch (Exception e) {

                                    getLogger().log(e);
                                }

                            }

                        }.start();
                        new Thread("InputStreamReader") {
                            public void run() {
                                try {

                                    final String ret = readInputStreamToString(process.getInputStream());
                                    synchronized (sb) {
                                        sb.append(cmdList + " InputStream: \r\n");
                                        sb.append(ret);
                                    }
                                } catch (Exception e) {

                                    getLogger().log(e);
                                }

                            }

                        }.start();
                        getLogger().info("Wait For Process");
                        // The return code is only logged; a nonzero code does not fail the
                        // install.
                        int ret = process.waitFor();
                        getLogger().info("Started: " + cmdList + " ReturnCode: " + ret);
                        getLogger().info(sb.toString());

                    } catch (Exception e) {
                        throw new InstallException(e);
                    }

                }
                // Deletion happens after any command has finished, so the command can still use
                // the file.
                if (options.getDeleteAfterClientOptions() == ServerOptions.BooleanTristate.TRUE) file.delete();
            }

            getLogger().info("Done");
        }
    }

    /**
     * Delegates to the HTTP client; whether a running download stops depends on that client.
     */
    public void cancel() {

        this.httpClient.cancel();

    }

    /**
     * Checks freespace on the partition the folder $folder is on. will throw an
     * Exception if less than $size byte + 10 MB are free
     * 
     * @param path
     *            a file or folder on the partition to check
     * 
     * @param spaceCheck
     *            additionally required space(+10 mb buffer)
     * 
     * @throws InstallException
     */
    private void checkFreeDiskSpace(File path, long spaceCheck) throws InstallException {
        // A path that does not exist skips the check entirely, so callers pass folders that are
        // expected to exist.
        if (!path.exists()) { return; }

        long freeSpace = path.getFreeSpace();
        // Example: spaceCheck 50 MiB gives needed 60 MiB; with 55 MiB free this throws with a
        // shortfall of 5 MiB. Since the test is <=, exactly 60 MiB free also fails.
        long needed = spaceCheck + 10 * 1024 * 1024l;
        if (freeSpace <= needed) { throw new DiskSpaceException(path, Math.abs(freeSpace - needed), needed); }

    }

    /**
     * Thread.interrupted clears the flag, so the interruption is carried on by the exception
     * rather than by the thread state.
     */
    private void checkInterruption() throws InterruptedException {
        if (Thread.interrupted()) {
            getLogger().info("Thread was interrupted: " + Thread.currentThread());
            throw new InterruptedException("Updater has been interruped");
        }

    }

    /**
     * Only an ERROR response whose code is LOCKED is turned into ServerLockedException; other
     * errors pass through for the caller to handle.
     */
    private void checkLocked(Pkg update) throws ServerLockedException {
        if (update.getResponseStatus() == ResponseStatus.ERROR) {
            if (update.getErrorResponse().getErrorCode() == ErrorCode.LOCKED) { throw new ServerLockedException(update); }
        }
    }

    /**
     * Replays the backup list after a successful install, calling cleanup on each action with the
     * file list and client options. An action that fails is copied to failedCleanupsFile and the
     * loop moves on, and one CleanupException is thrown at the end. Once the list has been read to
     * its end it is deleted, so revert has nothing left to undo afterwards. The finally block
     * closes the file list whenever the method gets past the empty-list check.
     */
    private void cleanup(HashMap<String, ClientOptions> clientOptionsMap) throws CleanupException {

        if (!backupFile.exists() || backupFile.length() == 0) { return; }

        this.moduleProgress.setStepID(Module.CLEANUP);
        BackupFileReader reader = null;
        boolean errors = false;
        BackupFileWriter failedCleanupsWriter = null;
        try {
            failedCleanupsWriter = new BackupFileWriter(failedCleanupsFile, true);
            reader = new BackupFileReader(backupFile);
            InstallerAction entry;
            while ((entry = reader.read()) != null) {
                entry.setLogger(logger);
                // An interruption ends the loop before the list is deleted, so the remaining
                // actions stay recorded.
                checkInterruption();
                try {
                    entry.cleanup(this, filelist, clientOptionsMap);
                } catch (CleanupException e) {

                    failedCleanupsWriter.write(entry);
                    logger.info("Could not clean up " + entry);

                    errors = true;

                }
                moduleProgress.setStepValue(reader.getProgress());
                System.out.println(moduleProgress);

            }

            try {
                reader.close();
            } catch (Throwable e) {
            }
            // From here on the install can no longer be reverted through the backup list.
            backupFile.delete();

        } catch (InterruptedException e) {
            throw new CleanupException(e);
        } catch (IOException e) {
            throw new CleanupException(e);
        } finally {
            try {
                failedCleanupsWriter.close();
            } catch (Throwable e) {
            }
            try {
                reader.close();
            } catch (Throwable e) {
            }

            if (filelist != null) {
                try {

                    filelist.close();
                } catch (Exception e) {

                }
            }
        }

        // Thrown only after every entry was tried and the list was removed, so a failed cleanup
        // does not leave actions for revert.
        if (errors) { throw new CleanupException("Cleanup errors occured.check Log"); }

    }

    public File convertRelPath(String relPath) {

        return getPathBuilder().fromRelPath(this, relPath);

    }

    public String convertToRelPath(File f) {
        return getPathBuilder().toRelPath(this, f);
    }

    protected ExtensionManager createExtensionManager() {
        return new ExtensionManager(this);
    }

    /**
     * Returns the 32-byte SHA-256 of the UTF-8 text of Setup's public key. Callers use bytes 0-15
     * as the AES IV and bytes 16-31 as the AES-128 key, so decryption depends only on that key
     * string, which Setup must therefore supply.
     */
    private byte[] createKey() throws NoSuchAlgorithmException, UnsupportedEncodingException {
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        byte[] key = md.digest(setup.getPublicSignatureKey().getBytes("UTF-8"));

        return key;
    }

    /**
     * Polls the server until the package request leaves the WAIT state. It reuses the stored
     * update when there is one, so the answer from a prior runUpdateCheck is acted on first. Each
     * answer is stored in update before it is handled: EMPTY writes the revision file and returns,
     * URL and OK return, LASTCHANCE and ERROR throw, and WAIT sleeps through packageWait, then
     * asks again and fetches any changelog again.
     */
    public Pkg createPackage() throws InterruptedException, TransportException, PackageCreateException, ServerLockedException, LastChanceException, LocalIOException {

        // This step takes 0.05 of the bar; building later raises its share to 0.25.
        moduleProgress.setStepVolume(0.05);
        moduleProgress.setStepID(Module.CREATE_PACKAGE);
        try {
            Pkg update = this.update;
            if (update == null) {
                update = get(createPkgRequest());
                runChangelogDownload(update);
            }
            long starttime = System.currentTimeMillis();
            long delta = -1;
            boolean building = false;
            boolean buildQueue = false;

            while (true) {

                switch (update.getResponseStatus()) {
                case LASTCHANCE:
                    this.update = update;
                    throw new LastChanceException(update);
                case EMPTY:
                    this.update = update;
                    internalWriteRevision();
                    return update;
                case ERROR:
                    this.update = update;
                    if (update.getErrorResponse().getErrorCode() == ErrorCode.LOCKED)
                    {
                        throw new ServerLockedException(update);
                    }
                    throw new PackageCreateException(update);
                case URL:
                    this.update = update  ;
                    return update;
                case WAIT:

                    this.update = update;

                    // A negative eta means the request is queued: the bar goes indeterminate, and
                    // this happens only once because buildQueue stays true until building starts.
                    if (!buildQueue && update.getWaitResponse().getEta() < 0) {
                        buildQueue = true;
                        this.moduleProgress.setIndeterminated(true);
                        this.moduleProgress.setStepID(Module.CREATE_PACKAGE_WAITING);
                    }
                    // The first positive eta switches to the building step; the queued step is
                    // filled so its share counts as done.
                    if (!building && update.getWaitResponse().getEta() > 0) {

                        building = true;
                        buildQueue = false;

                        this.moduleProgress.fillStep();
                        this.moduleProgress.setStepID(Module.CREATE_PACKAGE_BUILDING);
                        this.moduleProgress.setStepVolume(0.25);

                    }
                    // starttime is when createPackage began, so time spent queued counts too.
                    // Example: delta 20000 with eta 30000 gives 20000 of 50000, which is 40
                    // percent.
                    if (building && update.getWaitResponse().getEta() >= 0) {
                        delta = System.currentTimeMillis() - starttime;

                        this.moduleProgress.setStepValue(delta, update.getWaitResponse().getEta() + delta);
                    }
                    packageWait(update.getWaitResponse());
                    break;
                case OK:
                    this.update = update;
                    return update;
                }
                update = get(createPkgRequest());
                runChangelogDownload(update);
            }

        } finally {
            // Runs on every exit, including exceptions, so the step always counts as finished.
            this.moduleProgress.fillStep();
        }

    }

    /**
     * Builds a fresh request object for every poll; subclasses can return their own request type
     * here.
     */
    protected Pkg createPkgRequest() {
        return new Pkg(this);
    }

    protected ServerOptionsManager createServerOptionsManager() {
        return new ServerOptionsManager(this);
    }

    /**
     * @param maxTimeInMS
     *            a timout value to stop the downloadprocess. downloads should
     *            take up to this maxTimeInMS time (value in MS). Set value to
     *            -1 or 0 to deactivate the timeout
     * @param mirrorToUseFirst
     *            first request will be sent to this mirror
     * @return
     * @throws TransportException
     * @throws InterruptedException
     * @throws IOException
     * @throws URISyntaxException
     * @throws InstallException
     */
    private File download(final int maxTimeInMS, DownloadMirror mirrorToUseFirst) throws TransportException, InterruptedException, IOException, URISyntaxException, InstallException {
        // Returns the verified package file: a complete local copy with a matching hash is reused,
        // a partial one is resumed, and otherwise mirrors are tried in turn, each up to
        // setup.getMaxDownloadRetriesPerMirror times. Any file that fails a check is deleted.
        DownloadMirror mirror = null;
        final PackageResponse response = update.getPackageResponse();

        // Reset before the mirror loop, because getNextMirror removes each mirror it returns from
        // this list.
        response.resetUrls();

        logger.info("Download UpdatePackage ");
        TransportException lastTransportException = null;
        File localFile = null;
        File revisionFile = null;
        boolean deleteLocalFile = true;

        try {
            // Same folder and file name as getPackageFile, so the two agree on where the package
            // lives.
            File folder = new File(pathBuilder.getTmpFolder(this), setup.getApplicationIdentifier());
            localFile = new File(folder, response.createFilename());
            revisionFile = new File(folder, response.createFilename() + ".rev");

            // The .rev file stores "current_dest", for example "120_125". A file recorded for
            // another revision pair is a partial download of a different package and is deleted;
            // the .rev file is then rewritten for this pair before anything is downloaded.
            String revisionString = "" + getCurrentRevision() + "_" + response.getDestRevision();
            logger.info("Local File: " + localFile + " (Size: " + localFile.length() + ")");
            localFile.getParentFile().mkdirs();

            if (revisionFile.exists()) {
                String readRevisionString = IO.readFileToString(revisionFile);
                if (readRevisionString != null) readRevisionString = readRevisionString.trim();
                if (!revisionString.equalsIgnoreCase(readRevisionString)) {
                    logger.info("Delete Locale File. Reason: outdated download, new updatePackage available");
                    if (localFile.exists() && !localFile.delete()) { throw new LocalIOException("Cannot delete " + localFile, localFile.getAbsolutePath()); }
                }
            }
            IO.secureWrite(revisionFile, revisionString.getBytes("UTF-8"));
            // A local file larger than the package cannot be a resumable prefix of it, so it is
            // dropped.
            if (localFile.length() > response.getSize()) {
                logger.info("Delete Locale File. Reason: Bigger than Package");
                if (localFile.exists()) {
                    if (!localFile.delete()) { throw new LocalIOException("Cannot delete", localFile); }
                }
            }

            // only make a hashcheck if file does exist with the same size as in
            // package
            if (localFile.length() == response.getSize()) {
                logger.info("Locale file seems to be finished (size check ok)");
                // Hashes are compared without regard to case. Free space for twice the content
                // size is checked even on this early return, so extraction has room to work.
                if (response.getHash().equalsIgnoreCase(Hash.getSHA256(localFile))) {

                    logger.info("... and hash is ok as well. perfect!");
                    // File is ready to install
                    deleteLocalFile = false;
                    checkFreeDiskSpace(localFile.getParentFile(), response.getContentSize() * 2);
                    return localFile;
                }
                logger.info("... but hashcheck failed. delete file");

                // LOCALE FILE IS INVALID

                if (localFile.exists()) {
                    if (!localFile.delete()) { throw new LocalIOException("Cannot delete", localFile); }
                }
            }

            // we got no valid local file;

            while ((mirror = getNextMirror(mirrorToUseFirst)) != null) {
                // set to null so we will query the mirror list next time
                mirrorToUseFirst = null;

                /**
                 * max retrys for one mirror.
                 * 
                 */
                for (int retry = 0; retry < setup.getMaxDownloadRetriesPerMirror(); retry++) {
                    // Checked at each try, so the interrupt set by the progress callback when time
                    // runs out ends the loop here.
                    checkInterruption();
                    logger.info("Download Try #" + (retry + 1) + "/" + setup.getMaxDownloadRetriesPerMirror());
                    logger.info("Mirror: " + mirror.getUrl() + " Priority: " + mirror.getPriority());

                    // A non-empty local file is handed to the HTTP client as is, so the download
                    // continues from its current length.
                    if (localFile.length() > 0) {
                        logger.info("Resume Download at " + localFile.length());
                    } else {
                        logger.info("Size is 0. Full Download.");
                    }
                    if (response.getSize() < localFile.length()) {
                        logger.info("Size bigger then requested");
                        if (localFile.exists()) {
                            if (!localFile.delete()) { throw new LocalIOException("Cannot delete", localFile); }
                        }
                    } else {

                        // Example: content size 100 MB, package 40 MB, 10 MB already loaded:
                        // needed is 200 + 40 - 10 = 230 MB, plus the 10 MiB margin added by
                        // checkFreeDiskSpace.
                        long sizeBefore = localFile.length();
                        long needed = response.getContentSize() * 2 + response.getSize() - sizeBefore;
                        checkFreeDiskSpace(localFile.getParentFile(), needed);

                        String sha256 = null;
                        try {
                            @SuppressWarnings("unused")
                            final long startTime = System.currentTimeMillis();
                            // Kept so the speed counts only bytes fetched in this attempt, not
                            // those already on disk.
                            final long resumePos = localFile.length();
                            // The returned hash is compared with the package hash below; it stays
                            // null when the transfer throws.
                            sha256 = httpClient.download(new URL(mirror.getUrl()), localFile, new ProgressCallback() {
                                // Starts as the package size and is replaced whenever the HTTP
                                // client reports a total through updateTotalBytes.
                                private long total         = UpdateClient.this.update.getPackageResponse().getSize();
                                private long connectedTime = -1;

                                @Override
                                public void updateLoadedBytes(long loaded) {
                                    // Timing starts at the first progress report, so connection
                                    // setup time is not counted.
                                    if (connectedTime < 0) connectedTime = System.currentTimeMillis();
                                    UpdateClient.this.moduleProgress.setStepValue(loaded, total);
                                    // Whole seconds only. Example: total 10,000,000, loaded
                                    // 5,000,000 after resuming at 1,000,000 and 4 s give 1,000,000
                                    // B/s and an ETA of 5 s.
                                    long timeDelta = (System.currentTimeMillis() - connectedTime) / 1000;
                                    if (timeDelta > 0) {
                                        downloadSpeedBps = (loaded - resumePos) / timeDelta;

                                        if (downloadSpeedBps > 0) {
                                            downloadETA = (total - loaded) / downloadSpeedBps;
                                        } else {
                                            downloadETA = -1;
                                        }
                                        // stop the download once maxTimeInMS
                                        // has passed since connecting

                                        if (maxTimeInMS > 0) {
                                            // Sets the interrupt flag instead of throwing.
                                            // checkInterruption turns it into an
                                            // InterruptedException at the next try, and
                                            // runPackageSpeedtest uses this as its stop signal.
                                            if (System.currentTimeMillis() - connectedTime >= maxTimeInMS) {

                                                Thread.currentThread().interrupt();

                                            }
                                        }
                                    } else {
                                        downloadSpeedBps = -1;
                                        downloadETA = -1;
                                    }
                                }

                                @Override
                                public void updateTotalBytes(long total) {
                                    this.total = total;
                                }

                            });
                        } catch (TransportException e) {
                            // Example: with a limit of 3 and a failure on retry 2 that still
                            // gained bytes, retry becomes min(2, 1) = 1, so the loop runs one more
                            // try. With a limit of 1 the result is -1, so every attempt that gains
                            // bytes earns another.
                            lastTransportException = e;
                            long loaded = localFile.length() - sizeBefore;
                            if (loaded > 0) {
                                // we downloaded some bytes
                                // keep retry at least 1 more time
                                retry = Math.min(retry, setup.getMaxDownloadRetriesPerMirror() - 2);
                            }
                        }

                        // A shorter file is kept for the next try to resume; only a full-size file
                        // is hashed or rejected.
                        if (localFile.length() >= response.getSize()) {
                            if (response.getSize() < localFile.length()) {
                                logger.info("Size bigger then requested");
                                if (localFile.exists()) {
                                    if (!localFile.delete()) { throw new LocalIOException("Cannot delete", localFile); }
                                }
                            } else {
                                // When the transfer threw, sha256 is null, the comparison fails
                                // and the full-size file is deleted.
                                if (response.getHash().equalsIgnoreCase(sha256)) {
                                    logger.info("Download ok");
                                    moduleProgress.fillStep();
                                    deleteLocalFile = false;
                                    checkFreeDiskSpace(localFile.getParentFile(), response.getContentSize() * 2);
                                    return localFile;
                                }
                                logger.info("Hashcheck failed");
                                if (localFile.exists()) {
                                    if (!localFile.delete()) { throw new LocalIOException("Cannot delete", localFile); }
                                }
                            }
                        }

                    }

                }

            }

            // Mirrors ran out without any TransportException, so an IOException reports it.
            // Otherwise the last TransportException is rethrown after the finally block.
            if (lastTransportException == null) { throw new IOException("No Mirror Available"); }

        } catch (InterruptedException e) {
            // An interrupted download keeps its partial file and .rev file, so a later call can
            // resume it.
            logger.log(e);
            if (localFile != null) {
                logger.info("Download interrupted but keep local file " + localFile + " (Size: " + localFile.length());
            }
            deleteLocalFile = false;
            throw e;
        } finally {

            try {
                // deleteLocalFile is cleared only on a successful return or an interruption, so
                // every other exit removes the file.
                if (deleteLocalFile && localFile != null && localFile.exists()) {
                    logger.info("Delete Local File: " + localFile + " (Size: " + localFile.length() + "): " + localFile.delete());
                }
            } catch (Throwable e) {
            }
        }

        if (lastTransportException != null) { throw lastTransportException; }

        return null;

    }

    /**
     * Tries changelog mirrors in weighted random order, removing each one as it is tried, and
     * returns the first body whose SHA-256 matches changeLogHash, decoded as UTF-8. The first
     * failure is kept and thrown as a TransportException once every mirror has failed. Null comes
     * back only for an empty mirror list.
     */
    private String downloadChangelog(String changeLogHash, long changeLogSize, DownloadUrlList changeLogUrls) throws TransportException {

        Exception exception = null;
        List<DownloadMirror> urls = new ArrayList<DownloadMirror>(changeLogUrls);
        while (urls.size() > 0) {
            int total = 0;
            for (DownloadMirror m : urls) {

                total += Math.max(m.getPriority(), 0);
            }
            // Example: priorities 1 and 3 give total 4; a draw of 2 leaves 1 after the first
            // mirror and -2 after the second, which is then tried.
            int random = (int) (Math.random() * total);

            Iterator<DownloadMirror> it = urls.iterator();
            while (it.hasNext()) {
                DownloadMirror ret = it.next();

                random -= Math.max(ret.getPriority(), 0);
                // After a failed try the walk goes on in the same pass, and since the counter is
                // already at or below zero, each later mirror in list order is tried next.
                if (random <= 0) {
                    it.remove();
                    try {
                        byte[] bytes = httpClient.get(new URL(ret.getUrl()));

                        if (bytes != null) {
                            String hash = Hash.getBytesHash(bytes, "SHA-256");
                            if (StringUtils.equalsIgnoreCase(hash, changeLogHash)) {

                                return new String(bytes, "UTF-8");
                            } else {
                                throw new TransportException("Hash Mismatch: " + changeLogHash + "!=" + hash);
                            }
                        } else {
                            throw new TransportException("No Bytes loaded");
                        }
                    } catch (Exception e) {
                        if (exception == null) {
                            exception = e;
                        }
                    }

                }
            }
        }
        if (exception != null) {
            if (exception instanceof TransportException) {
                throw (TransportException) exception;
            } else {
                throw new TransportException(exception);
            }
        }

        return null;
    }

    /**
     * Sends an Ids request through get and returns the names from its list() result.
     */
    public String[] downloadOptionalsList() throws TransportException {
        return get(new Ids(this)).list();
    }

    private void fireEvent(UpdateClientEvent updateClientEvent) {
        getEventSender().fireEvent(updateClientEvent);

    }

    /**
     * Forces the Updater to try to update to a specified destRevision
     * 
     * @param revision
     */
    public void forceDestRevision(int revision) {
        this.forcedDestRevision = revision;
    }

    /**
     * Builds the URL for the request object, fetches the raw bytes and lets the request parse
     * them, then returns its typed response object. A TransportException passes through unchanged;
     * any other exception, including runtime ones from parsing, is wrapped, so callers only handle
     * one checked type.
     */
    public <T extends DataExchange<E>, E> E get(T comWrapper) throws TransportException {

        try {
            URL url = this.urlBuilder.createUrl(comWrapper);

            byte[] response = this.httpClient.get(url);

            comWrapper.parseServerResponse(response);

        } catch (TransportException e) {
            throw e;
        } catch (Exception e) {
            throw new TransportException(e);
        }
        return comWrapper.getResponseObject();

    }

    public ImplBuilder getBuilder() {
        return builder;
    }

    /**
     * Reads the revision file on every call; no value is cached.
     */
    public int getCurrentRevision() {
        return readRevision();
    }

    /**
     * Only EMPTY and URL answers carry a destination revision; any other status, including OK,
     * raises WTFException. The stored update must not be null.
     */
    public int getDestRevision() {
        int rev = -1;
        switch (this.update.getResponseStatus()) {
        case EMPTY:
            rev = this.update.getNoChangesResponse().getDestRevision();
            break;
        case URL:
            rev = this.update.getPackageResponse().getDestRevision();
            break;
        default:
            throw new WTFException("This should never happen");
        }
        return rev;
    }

    public long getDownloadETA() {
        return downloadETA;
    }

    public long getDownloadSpeedBps() {
        return downloadSpeedBps;
    }

    public UpdateClientEventSender getEventSender() {
        return eventSender;
    }

    public ExtensionManager getExtensionManager() {
        return extensionManager;
    }

    public int getForcedDestRevision() {
        return forcedDestRevision;
    }

    public HttpClientInterface getHttpClientInterface() {
        return httpClient;
    }

    public DownloadMirror getLastUsedDownloadMirror() {
        return lastUsedDownloadMirror;
    }

    public LogInterface getLogger() {
        return this.logger;
    }

    public ModuleProgress getModuleProgress() {
        return this.moduleProgress;
    }

    /**
     * Returns the progress as a percentage, from 0 to 100.
     */
    public double getModuleProgressValue() {
        return this.moduleProgress.getValue() * 100;
    }

    /**
     * Returns the preferred mirror if its URL is still in the list. Otherwise it draws one at
     * random weighted by priority, with negative priorities counted as zero. The chosen mirror is
     * removed, so each one is handed out once per resetUrls. Example: priorities 2, 0 and 5 give
     * total 7; a draw of 3 leaves 1 after the first, 1 after the second, and -4 after the third,
     * which is chosen.
     */
    private DownloadMirror getNextMirror(DownloadMirror mirrorToUseFirst) {
        int total = 0;
        DownloadUrlList urlsList = update.getPackageResponse().getUrls();

        if (mirrorToUseFirst != null) {
            Iterator<DownloadMirror> it = urlsList.iterator();
            while (it.hasNext()) {
                DownloadMirror ret = it.next();
                // Mirrors are matched by exact URL string, so the same host under a different
                // spelling counts as another mirror.
                if (ret.getUrl().equals(mirrorToUseFirst.getUrl())) {
                    it.remove();
                    lastUsedDownloadMirror = ret;
                    return ret;
                }
            }
        }
        for (DownloadMirror m : urlsList) {

            total += Math.max(m.getPriority(), 0);
        }
        int random = (int) (Math.random() * total);

        Iterator<DownloadMirror> it = urlsList.iterator();
        while (it.hasNext()) {
            DownloadMirror ret = it.next();

            random -= Math.max(ret.getPriority(), 0);
            if (random <= 0) {
                it.remove();
                lastUsedDownloadMirror = ret;
                return ret;
            }

        }

        // An empty list ends the mirror loop in download.
        if (urlsList.size() == 0) {
            return null;
        }
        lastUsedDownloadMirror = urlsList.remove(urlsList.size() - 1);
        return lastUsedDownloadMirror;

    }

    /**
     * Builds the same path download writes to, without checking that the file exists; it needs a
     * stored update with a package response.
     */
    public File getPackageFile() throws URISyntaxException {
        final PackageResponse response = update.getPackageResponse();
        File folder = new File(pathBuilder.getTmpFolder(this), setup.getApplicationIdentifier());
        return new File(folder, response.createFilename());
    }

    public PathBuilder getPathBuilder() {
        return pathBuilder;
    }

    public PublicKey getPublicKey() {
        return publicKey;
    }

    public File getRevisionFile() {
        return this.revisionFile;
    }

    public RunType getRunType() {
        return runType;
    }

    public Setup getSetup() {
        return setup;
    }

    public String getUID() {
        return uid;
    }

    public Pkg getUpdate() {
        return this.update;
    }

    /**
     * Uses the current server index, which runUpdateCheck advances past offline servers.
     */
    public String getUpdateServer() {
        return updateServers[updateServerIndex];
    }

    public UrlFactoryInterface getUrlBuilder() {
        return urlBuilder;
    }

    public File getWorkingDirectory() {
        return workingDirectory;
    }

    /**
     * Reads the entry text while hashing it, checks the signature over that text and hash together
     * with the destination revision and archive path, and only then parses the text as
     * ClientOptions. Any failure, a bad signature included, becomes FailedActionException. Nothing
     * is applied here; applyClientOptions acts on the result after the whole package is installed.
     */
    private ClientOptions installClientOption(InputStream input, final String relPath, final String signature) throws FailedActionException {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            DigestInputStream digestStream = new DigestInputStream(input, md);
            String content = readEntry(digestStream);
            // The digest covers exactly the bytes readEntry consumed, before the line endings were
            // rewritten.
            final byte[] sha256 = digestStream.getMessageDigest().digest();

            // The signature object gets the text as a stream and the precomputed hash instead of a
            // file on disk.
            new UpdateSignature(null, this.update.getPackageResponse().getDestRevision(), relPath) {

                public InputStream getInputstream() throws IOException {
                    return new ByteArrayInputStream(content.getBytes("UTF-8"));
                };

                public byte[] getSHA256() throws IOException {
                    return sha256;
                }

                public boolean isFile() {
                    return true;
                }

                public String readSignatureString() throws IOException {
                    return signature;
                }

            }.verify(getPublicKey());
            return JSonStorage.restoreFromString(content, TYPE_CLIENTOPTIONS);
        } catch (Exception e) {
            throw new FailedActionException(e);
        }

    }

    /**
     * Moves an existing target aside to the first free .updRevertBackupN name and records a
     * replace action, or records a new-file action. It writes that record to the backup list
     * before creating the new file, then streams the entry into the target while the signature
     * check reads it. Because writing and checking happen together, a bad signature leaves a
     * written file whose recorded action lets revert restore the previous state. Any failure is
     * wrapped as FailedActionException.
     */
    protected ArrayList<InstallerAction> installFile(BackupFileWriter backuplist, final InputStream input, String relPath, final String signature) throws FailedActionException {
        final File local = pathBuilder.fromRelPath(this, relPath);
        int i = 1;
        // The counter keeps earlier backups of the same file in place: a second replace in one run
        // gets ...2 instead of overwriting ...1.
        File backup = new File(local.getAbsolutePath() + UPD_REVERT_BACKUP + (i++));
        while (backup.exists()) {
            backup = new File(local.getAbsolutePath() + UPD_REVERT_BACKUP + (i++));
        }

        final ArrayList<InstallerAction> ret = new ArrayList<InstallerAction>();

        FileOutputStream out = null;
        try {
            if (local.exists()) {
                logger.info("Replace " + local);

                move(local, backup);
                ret.add(new ReplaceExistingFileInstallAction(convertToRelPath(backup), relPath));

            } else {
                logger.info("Install " + local);
                ret.add(new NewFileInstallAction(relPath));
            }
            if (!local.getParentFile().exists()) {
                // Missing parent folders are created and recorded without a signature check; the
                // file's own signature is what gets verified.
                installFolder(backuplist, new File(relPath).getParent(), null, false);
            }
            for (InstallerAction r : ret) {
                backuplist.write(r);

            }

            local.getParentFile().mkdirs();
            out = new FileOutputStream(local);
            final OutputStream fout = out;
            new UpdateSignature(null, this.update.getPackageResponse().getDestRevision(), relPath) {

                public InputStream getInputstream() throws IOException {
                    // Works like a tee: every byte read for the signature check is also written to
                    // the target, so the file on disk is exactly the checked data. Only positive
                    // read counts are written, and -1 ends the stream.
                    return new InputStream() {

                        public int read() throws IOException {
                            int ret = input.read();
                            if (ret == -1) return -1;
                            fout.write(ret);
                            return ret;
                        }

                        public int read(byte[] bytes) throws IOException {
                            int ret = input.read(bytes);
                            if (ret > 0) {
                                fout.write(bytes, 0, ret);
                            }
                            return ret;
                        }

                        public int read(byte[] b, int off, int len) throws IOException {
                            int ret = input.read(b, off, len);
                            if (ret > 0) {
                                fout.write(b, off, ret);

                            }
                            return ret;
                        }

                    };
                }

                public boolean isFile() {
                    return true;
                }

                public String readSignatureString() throws IOException {
                    return signature;
                }

            }.verify(publicKey);

            // Closed before onFileWritten so the hook sees the complete file; setting out to null
            // keeps the finally block from closing it again.
            out.close();
            out = null;
            onFileWritten(local, backup);
        } catch (Exception e) {
            throw new FailedActionException(e);
        } finally {
            try {
                out.close();
            } catch (Throwable e) {
            }
        }

        return ret;
    }

    /**
     * Creates a folder and any missing ancestors, recording one NewFileInstallAction per created
     * level in the backup list, from the top down. That lets revert remove exactly the levels that
     * did not exist before. A null path or an existing folder returns at once. With
     * validateSignature the folder's signature is checked before anything is created.
     */
    protected void installFolder(BackupFileWriter backuplist, String relPath, String signature, boolean validateSignature) throws FailedActionException {
        if (relPath == null) return;
        logger.info("Install folder " + relPath);
        final File folder = pathBuilder.fromRelPath(this, relPath);
        if (folder.exists()) {
            logger.info("Folder already exists");
            return;
        }
        NewFileInstallAction ret = new NewFileInstallAction(relPath);

        try {
            if (validateSignature) {
                new UpdateSignature(folder, this.update.getPackageResponse().getDestRevision(), relPath) {
                    public boolean isFile() {
                        return false;
                    }

                    public String readSignatureString() throws IOException {
                        return signature;
                    }
                }.verify(publicKey);
            }
            File p = folder;
            File relFile = new File(relPath);

            ArrayList<NewFileInstallAction> lst = new ArrayList<NewFileInstallAction>();
            lst.add(ret);
            System.out.println(1);
            // Climbs while the parent is missing. Example: for a/b/c where only a exists, the list
            // becomes [a/b, a/b/c].
            while (relFile != null && p != null && !p.equals(p.getParentFile()) && !p.getParentFile().exists()) {
                p = p.getParentFile();
                relFile = relFile.getParentFile();

                // add at 0 because iteration goes top to bottom
                lst.add(0, new NewFileInstallAction(relFile.getPath()));

            }
            for (NewFileInstallAction nfia : lst) {
                // Each level is recorded before it is created, so a level created just before a
                // failure is still known to revert.
                backuplist.write(nfia);
                File fold = pathBuilder.fromRelPath(this, nfia.getFile());
                if (!fold.exists()) {
                    // onFolderCreated runs only for levels created here, not for ones that already
                    // existed.
                    if (fold.mkdirs()) {
                        onFolderCreated(fold);
                    } else {
                        throw new LocalIOException("Cannot create Folders", folder.getAbsolutePath());
                    }
                }
            }
        } catch (Exception e) {
            throw new FailedActionException(e);
        }
    }

    /**
     * Applies a delta to an existing jar. The jarCopy hook runs first, then the current jar is
     * moved to a free .updRevertBackupN name and a MergeJarFilesAction is recorded. The entry
     * bytes are saved as relPath.updJarDiff, and JarDeltaMerge combines that diff with the moved
     * original into local. A missing target jar fails at once, since there is nothing to merge
     * against; every failure is wrapped as JarMergeException inside FailedActionException.
     */
    protected void installJar(BackupFileWriter backuplist, InputStream input, String relPath, final String signature, final String jarSignature) throws FailedActionException {

        final File local = pathBuilder.fromRelPath(this, relPath);
        jarCopy(backuplist, local, relPath);

        int i = 1;
        File backup = pathBuilder.fromRelPath(this, relPath + UPD_REVERT_BACKUP + (i++));
        while (backup.exists()) {
            backup = pathBuilder.fromRelPath(this, relPath + UPD_REVERT_BACKUP + (i++));
        }
        try {
            if (!local.exists()) throw new JarMergeException("Cannot merge. " + local + " does not exist");
            logger.info("Replace " + local);
            move(local, backup);
            backuplist.write(new MergeJarFilesAction(pathBuilder.toRelPath(this, backup), relPath));
            FileOutputStream out = null;
            File localdiff = pathBuilder.fromRelPath(this, relPath + ".updJarDiff");
            try {
                if (!local.getParentFile().exists()) {
                    installFolder(backuplist, pathBuilder.toRelPath(this, local.getParentFile()), null, false);
                }
                local.getParentFile().mkdirs();
                out = new FileOutputStream(localdiff);

                int len;

                // Uses the shared buffer, so this works only while installPackage has it
                // allocated.
                while ((len = input.read(buffer)) != -1) {
                    if (len > 0) {
                        out.write(buffer, 0, len);
                    }
                }

            } finally {
                try {
                    out.close();
                } catch (Throwable e) {
                }

            }

            JarDeltaMerge jarDeltaMerge = new JarDeltaMerge(localdiff, backup, local, new UpdateNotifyInterface() {

                @Override
                public void onUpdatedJarDiff(String filename) {
                    // Each diff file extracted during the merge is reported to the installJarDif
                    // hook with the jar's relative path.
                    installJarDif(relPath, filename);
                }
            });
            jarDeltaMerge.setLogger(logger);

            jarDeltaMerge.setLogUpdates(isJarUpdateEntryLoggingEnabled());
            jarDeltaMerge.mergeJarDelta();
            logger.info("Merging Done..verify signature");  
            // The check runs on the merged jar in local, using the jar signature rather than the
            // per-file signature.
            new JarSignature(local, this.update.getPackageResponse().getDestRevision(), relPath) {

                public String readSignatureString() throws IOException {
                    return jarSignature;
                }
            }.verify(publicKey);
            logger.info("Sig ok");

            // backup here names the pre-merge jar, which the MergeJarFilesAction record also
            // points to.
            onFileWritten(local, backup);

        } catch (Exception e) {
            throw new FailedActionException(new JarMergeException(relPath, e));
        }
    }

    /**
     * Notify about an extracted jar diff file
     * 
     * @param relPath
     *            updated file. relative to app root
     * @param filename
     *            path to extracted jardiff
     */
    protected void installJarDif(String relPath, String filename) {

    }

    /**
     * Opens the package and walks its archive entries in order, dispatching on the path suffix:
     * signature entries are held for the next entry, .removed, .clientOptions and .serverOptions
     * entries go to their helpers, jars with a pending jar signature are delta-merged, other files
     * are written, and missing folders are created. Unless awfFormat is set, the file is decrypted
     * when the response says so and XZ-decompressed. The package file is deleted only after every
     * entry succeeded, and the backup list stays for revert or cleanup.
     */
    protected void installPackage(final File file, boolean awfFormat) throws InstallException, InterruptedException {

        ModuleProgress mp = new ModuleProgress(this.moduleProgress);
        mp.setStepVolume(0.1);
        mp.setStepID(Module.PREPARE_INSTALL);

        long contentSize = getUpdate().getPackageResponse().getContentSize();
        // A content size of zero or less skips the check.
        if (contentSize > 0) {
            checkFreeDiskSpace(file.getParentFile(), contentSize * 2);
        }

        AWFCInputStream input = null;
        InputStream xzInput = null;
        InputStream fis = null;
        FileInputStream fileIn = null;
        BackupFileWriter backuplist = null;
        File preExtractZip = null;
        boolean deleteFile = false;
        try {
            try {
                getWorkingDirectory().mkdirs();
                // The file list is rebuilt for each installation.
                if (isFileListSupportEnabled()) {
                    this.filelist = new FileList(this, pathBuilder.getFilelist(this), getLogger());
                }

                this.serverOptionsManager.init();

                this.buffer = new byte[65536];

                if (!awfFormat) {
                    fis = new FileInputStream(file);

                    if (this.update.getPackageResponse().isEncrypted()) {
                        byte[] encryptWith = createKey();

                        // Bytes 0-15 of the derived key are the IV and bytes 16-31 the AES key,
                        // the same split runPackageExtraction uses.
                        IvParameterSpec ivSpec = new IvParameterSpec(Arrays.copyOfRange(encryptWith, 0, 16));
                        SecretKeySpec skeySpec = new SecretKeySpec(Arrays.copyOfRange(encryptWith, 16, 32), "AES");

                        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
                        cipher.init(Cipher.DECRYPT_MODE, skeySpec, ivSpec);

                        xzInput = new XZInputStream(new CipherInputStream(fis, cipher));
                    } else {
                        xzInput = new XZInputStream(fis);

                    }

                    logger.info("Start Extracting..");
                    preExtractZip = new File(file.getAbsolutePath() + ".zip");
                    logger.info("Free Space: " + preExtractZip.getUsableSpace());

                    long usableSpace = preExtractZip.getParentFile().getUsableSpace();
                    // Pre-extraction to a temporary .zip needs more than three times the content
                    // size free; for a 200 MB package that is over 600 MB. Otherwise entries are
                    // read straight from the XZ stream.
                    if (contentSize > 0 && usableSpace > contentSize * 3) {

                        logger.info("Pre Extract ");
                        mp.setStepVolume(0.4);
                        preExtractZip.delete();
                        FileOutputStream out = null;

                        try {
                            out = new FileOutputStream(preExtractZip);
                            int len;
                            long total = 0;
                            while ((len = xzInput.read(buffer)) >= 0) {

                                checkInterruption();
                                out.write(buffer, 0, len);
                                total += len;
                                // Capped at the content size so the step cannot pass 100 percent.
                                mp.setStepValue(Math.min(update.getPackageResponse().getContentSize(), total), update.getPackageResponse().getContentSize());
                            }
                        } finally {

                            try {
                                out.close();
                            } catch (Exception e) {
                            }

                            try {
                                xzInput.close();
                            } catch (Exception e) {
                            }

                        }

                        logger.info("End Extracting");
                        // fileIn is kept so the finally block can close the file under the
                        // buffered stream.
                        input = new AWFCInputStream(new BufferedInputStream(fileIn = new FileInputStream(preExtractZip)));

                    } else {
                        logger.info("Stream Extract Free Space: " + file.getUsableSpace());
                        input = new AWFCInputStream(xzInput);

                    }
                } else {

                    // With awfFormat the file is taken as an already unpacked archive, such as the
                    // .awf file that runPackageExtraction returns.
                    input = new AWFCInputStream(new BufferedInputStream(fileIn = new FileInputStream(file)));
                }

                mp.setStepVolume(1);
                mp.setStepID(Module.INSTALLING);
                // A new backup list is started for this install; runPackageInstallation has
                // already replayed any earlier one through revert.
                backuplist = new BackupFileWriter(backupFile);

                String signature = null;
                String jarSignature = null;
                clientOptionsMap = new HashMap<String, ClientOptions>();
                AWFCEntry entry;
                long bytesExtracted = 0;
                while ((entry = input.getNextEntry()) != null) {
                    try {
                        // Entry sizes of zero or less add nothing to the progress count.
                        if (entry.getSize() > 0) {

                            bytesExtracted += entry.getSize();
                        }

                        checkInterruption();
                        // Example: "lib\\ext\\" becomes "lib/ext", so the suffix tests and path
                        // lookups see one form.
                        String relPath = entry.getPath().replace("\\", "/");
                        while (relPath.endsWith("/")) {
                            relPath = relPath.substring(0, relPath.length() - 1);
                        }
                        logger.info(relPath + " - " + entry.getSize());

                        // The signature applies to the following entry, so in the archive each
                        // signature must come right before the entry it signs.
                        if (relPath.endsWith(".updateSignature")) {
                            signature = readEntry(input);
                            continue;

                        }

                        if (relPath.endsWith(".jarSignature")) {
                            jarSignature = readEntry(input);
                            continue;
                        }

                        // A .removed entry carries its own signature as its content and does not
                        // use or clear the pending one.
                        if (relPath.endsWith(".removed")) {
                            removeFile(backuplist, input, relPath);
                            continue;
                        }
                        // .clientOptions and .serverOptions entries use the pending signature but
                        // do not clear it.
                        if (relPath.endsWith(".clientOptions")) {

                            clientOptionsMap.put(relPath, installClientOption(input, relPath, signature));
                            continue;
                        }
                        if (relPath.endsWith(".serverOptions")) {

                            this.serverOptionsManager.installServerOption(input, relPath, signature, this.update.getPackageResponse().getDestRevision());
                            continue;
                        }

                        if (entry.isFile()) {
                            // Both pending signatures are cleared after every installed file or
                            // folder, so one signature never covers two entries.
                            if (relPath.endsWith(".jar") && jarSignature != null) {

                                logger.info("Install Jar");
                                this.installJar(backuplist, input, relPath, signature, jarSignature);
                                jarSignature = null;
                                signature = null;
                                continue;

                            } else {
                                installFile(backuplist, input, relPath, signature);
                                jarSignature = null;
                                signature = null;
                                continue;

                            }

                        } else {
                            // A folder that already exists is skipped without touching the pending
                            // signatures.
                            if (!pathBuilder.fromRelPath(this, relPath).exists()) {
                                installFolder(backuplist, relPath, signature, true);
                                jarSignature = null;
                                signature = null;
                                continue;

                            }

                        }
                    } finally {
                        // Progress is updated on every path out of the loop body, including
                        // continue and exceptions.
                        mp.setStepValue(bytesExtracted, this.update.getPackageResponse().getContentSize());
                    }

                }
                // Reached only when every entry was handled, so a failed install keeps the package
                // file for another attempt.
                deleteFile = true;
            } catch (FailedActionException e) {
                throw new InstallException(e);
            } catch (MalformedURLException e) {
                throw new InstallException(e);
            } catch (IOException e) {
                throw new InstallException(e);
            } catch (NoSuchAlgorithmException e) {
                throw new InstallException(e);
            } catch (NoSuchPaddingException e) {
                throw new InstallException(e);
            } catch (InvalidKeyException e) {
                throw new InstallException(e);
            } catch (InvalidAlgorithmParameterException e) {
                throw new InstallException(e);
            } catch (SignatureViolationException e) {
                throw new InstallException(e);
            }
        } finally {
            // Releases the 64 KiB buffer; installJar cannot run after this point.
            buffer = null;
            try {
                fis.close();
            } catch (Throwable e) {
            }
            try {
                fileIn.close();
            } catch (Throwable e) {
            }
            try {
                input.close();
            } catch (Throwable e) {
            }

            try {
                backuplist.close();
            } catch (Throwable e) {
            }

            try {
                // The temporary .zip is removed whether or not the install succeeded.
                if (preExtractZip != null && preExtractZip.exists()) {
                    logger.info("runPackageInstallation " + preExtractZip + " delete preExtractZip: " + preExtractZip.delete());
                }

            } catch (Throwable e) {
            }
            try {
                if (file != null && deleteFile && file.exists()) {
                    logger.info("runPackageInstallation " + file + " errorFree, delete it now: " + file.delete());
                }

            } catch (Throwable e) {
            }
        }

    }

    /**
     * Writes the stored update's destination revision to revisionFile. The old file is kept as
     * .tmp during the write; if getDestRevision or the write throws, the partial file is removed,
     * the old one is moved back, and the error is rethrown. IOExceptions from the moves and the
     * write reach callers as LocalIOException.
     */
    protected void internalWriteRevision() throws LocalIOException {
        File tmp = new File(revisionFile.getAbsolutePath() + ".tmp");

        try {
            if (revisionFile.exists()) {
                // Any stale .tmp from an earlier run is cleared so the move below has a free
                // target.
                tmp.delete();
                move(revisionFile, tmp);

            }
            try {
                int rev = getDestRevision();
                logger.info("Write Revision: " + rev);
                IO.writeStringToFile(revisionFile, rev + "");
                tmp.delete();
            } catch (Throwable e) {

                revisionFile.delete();
                UpdateClient.move(tmp, revisionFile);
                throw e;
            }
        } catch (IOException e) {
            throw LocalIOException.getInstance(e);
        }

    }

    /**
     * An EMPTY answer is at head only when the installed revision equals the server's; OK counts
     * as at head, and every other status, URL included, returns false. A stored update without an
     * error response is required.
     */
    public boolean isAtHead() {
        if (update == null || update.getErrorResponse() != null) { throw new IllegalStateException("Call runUpdateCheck() first"); }
        switch (update.getResponseStatus()) {
        case EMPTY:
            logger.info(getCurrentRevision() + " == " + update.getNoChangesResponse().getDestRevision() + " =?");
            return getCurrentRevision() == update.getNoChangesResponse().getDestRevision();
        case OK:
            return true;

        }
        return false;
    }

    /**
     * Fixed flags that subclasses can override.
     */
    public boolean isChangeLogEnabled() {
        return false;
    }

    protected boolean isFileListSupportEnabled() {
        return true;
    }

    public boolean isJarMergingEnabled() {

        return jarMergingEnabled;
    }

    protected boolean isJarUpdateEntryLoggingEnabled() {
        return false;
    }

    public boolean isReverting() {
        return reverting;
    }

    /**
     * Hook run by installJar before the jar is moved aside; empty here.
     */
    protected void jarCopy(BackupFileWriter backuplist, File local, String relPath) throws FailedActionException {

    }

    /**
     * Hook run after a removed file was renamed, with the original path and the .updRemoved name.
     */
    protected void onFileOrFolderRemoved(File file, File removed) throws IOException {

    }

    /**
     * Hook run after a file was written and verified. For a new file, backup names a path that was
     * never created.
     */
    protected void onFileWritten(File local, File backup) throws FileModifyException {

    }

    /**
     * Called immediatly after a folder was created.
     * 
     * @param file
     * @throws IOException
     */
    protected void onFolderCreated(File file) throws IOException {

    }

    /**
     * Overwrite this method to do something between two server check runs.
     * 
     * @param waitResponse
     */
    protected void packageWait(WaitResponse waitResponse) throws InterruptedException {

        // Sleeps for the server's check interval in milliseconds; an interrupt here ends the
        // createPackage loop with InterruptedException.
        Thread.sleep(waitResponse.getCheckInterval());

    }

    /**
     * Reads a stream to its end as UTF-8 text with the same line handling as readEntry, including
     * the byte order mark rule, and leaves the stream open. The threads in applyClientOptions use
     * it, so each returns once the child process closes its output.
     */
    public String readInputStreamToString(InputStream fis) throws UnsupportedEncodingException, IOException, InterruptedException {
        BufferedReader reader = null;
        StringBuilder ret = new StringBuilder();
        try {

            reader = new BufferedReader(new InputStreamReader(fis, "UTF8"));

            String sep = System.getProperty("line.separator");
            String line;

            while ((line = reader.readLine()) != null) {
                if (ret.length() > 0) {
                    ret.append(sep);
                } else {

                    if (line.startsWith("\uFEFF")) {
                        line = line.substring(1);
                    }
                }
                ret.append(line);
            }
            return ret.toString();
        } finally {
        }

    }

    /**
     * Any failure, a missing file or text that Integer.parseInt rejects, returns -1, which callers
     * treat as no installed revision.
     */
    public int readRevision() {

        try {

            return Integer.parseInt(IO.readFileToString(revisionFile));
        } catch (Throwable e) {
            return -1;
        }
    }

    /**
     * @param backuplist
     * @param input
     * @param relPath
     * @throws IOException
     * @throws SignatureViolationException
     */
    protected void removeFile(BackupFileWriter backuplist, InputStream input, String relPath) throws IOException, SignatureViolationException {

        // The entry content is the removal signature. A removed server option is dropped from the
        // manager after verification. For other paths nothing happens when the file is already
        // gone; otherwise the signature is checked, the file is renamed to path.updRemoved instead
        // of deleted, and a DeleteFileOrFolder record is written to the backup list for revert and
        // cleanup.
        String signature = readEntry(input);
        logger.info("Remove File " + relPath);

        // Example: conf/a.txt.removed gives conf/a.txt.
        final String filePath = relPath.substring(0, relPath.length() - ".removed".length());
        if (filePath.endsWith(".serverOptions")) {

            new RemovedFile(signature).verify(this.update.getPackageResponse().getDestRevision(), filePath, publicKey);
            // Example: x.serverOptions.removed verifies against x.serverOptions and removes the
            // option under the key x.
            this.serverOptionsManager.removeServerOption(filePath.substring(0, filePath.length() - ".serverOptions".length()));
            return;
        }
        final File file = convertRelPath(filePath);
        if (!file.exists()) { return; }

        new RemovedFile(signature).verify(this.update.getPackageResponse().getDestRevision(), filePath, publicKey);
        File removed = convertRelPath(filePath + ".updRemoved");

        logger.info("Rename file to " + removed);
        UpdateClient.move(file, removed);
        onFileOrFolderRemoved(file, removed);
        backuplist.write(new DeleteFileOrFolder(filePath));
    }

    /**
     * Undoes the recorded actions by calling revert on each, in the order BackupFileReader returns
     * them. It keeps going past individual RevertExceptions and throws one summary RevertException
     * at the end. An interruption stops it midway and is passed on; any other failure is wrapped
     * as RevertException.
     */
    private void revert() throws RevertException, InterruptedException {
        if (!backupFile.exists() || backupFile.length() == 0) return;

        reverting = true;
        moduleProgress.setStepID(Module.REVERT);
        BackupFileReader reader = null;
        boolean errors = false;
        boolean done = false;
        try {
            reader = new BackupFileReader(backupFile);
            InstallerAction entry;
            while ((entry = reader.read()) != null) {
                entry.setLogger(logger);
                checkInterruption();
                try {

                    entry.revert(this);
                } catch (RevertException e) {
                    logger.log(e);
                    logger.info("Could not revert " + entry);
                    errors = true;
                }
                moduleProgress.setStepValue(reader.getProgress());

            }
            // Set only after the last record was read, so the deletion in finally happens only for
            // a fully replayed list.
            done = true;

        } catch (InterruptedException e) {
            throw e;
        } catch (Throwable e) {
            throw new RevertException(e);
        } finally {

            reverting = false;
            try {
                reader.close();
            } catch (Throwable e) {
            }
            // a list that was not read to its end stays, so the next revert restores the rest
            if (done) backupFile.delete();
        }

        if (errors) {
            throw new RevertException("Reverting errors occured.check Log");
        }

    }

    /**
     * Best-effort rollback used on install failure: errors are logged and not thrown, so the
     * caller still gets the original exception. The file list is reverted only after the backup
     * list was replayed.
     */
    private void revertOnException() {
        try {
            logger.info("Revert Update");

            revert();

            if (filelist != null) filelist.revert();

        } catch (Exception e) {
            logger.log(e);
        }
    }

    /**
     * Prefers the package response's changelog and falls back to the wait response's, fetching at
     * most one. Since createPackage calls this after each poll, a changelog attached to WAIT
     * answers is fetched again on every poll.
     */
    private void runChangelogDownload(Pkg update) throws TransportException {
        if (update == null) return;
        PackageResponse packageResponse = update.getPackageResponse();
        WaitResponse waitResponse = update.getWaitResponse();
        if (packageResponse != null && packageResponse.getChangeLogUrls() != null && packageResponse.getChangeLogUrls().size() > 0) {
            String txt = downloadChangelog(packageResponse.getChangeLogHash(), packageResponse.getChangeLogSize(), packageResponse.getChangeLogUrls());

            packageResponse.setChangelogText(txt);
        } else if (waitResponse != null && waitResponse.getChangeLogUrls() != null && waitResponse.getChangeLogUrls().size() > 0) {
            String txt = downloadChangelog(waitResponse.getChangeLogHash(), waitResponse.getChangeLogSize(), waitResponse.getChangeLogUrls());
            waitResponse.setChangelogText(txt);
        }
    }

    public File runPackageDownload() throws InterruptedException, TransportException, PackageCreateException, InstallException, IOException, URISyntaxException, ServerLockedException, LastChanceException {
        return runPackageDownload(null);
    }

    /**
     * An EMPTY answer writes the revision file and returns null with the step filled. A URL answer
     * is refused when its destination revision is below the installed one (an equal revision is
     * allowed), and is otherwise downloaded with no time limit, starting at downloadMirror if
     * given. Any other status raises IllegalStateException.
     */
    public File runPackageDownload(DownloadMirror downloadMirror) throws InterruptedException, TransportException, PackageCreateException, InstallException, IOException, URISyntaxException, ServerLockedException, LastChanceException {

        moduleProgress.setStepVolume(0.15);

        switch (this.update.getResponseStatus()) {
        case EMPTY:
            moduleProgress.setStepVolume(1);
            moduleProgress.fillStep();
            internalWriteRevision();

            return null;
        case URL:
            if (update.getPackageResponse().getDestRevision() < getCurrentRevision()) { throw new InstallException("The new Revision " + update.getPackageResponse().getDestRevision() + " is not higher than local rev: " + getCurrentRevision()); }

            moduleProgress.setStepVolume(0.35);
            moduleProgress.setStepID(Module.DOWNLOAD);

            return download(-1, downloadMirror);
        default:

            throw new IllegalStateException("Ilegal Response: " + this.update.getResponseStatus());

        }

    }

    /**
     * Decrypts when needed and XZ-decompresses the downloaded package into file.awf next to it,
     * returning that file for runPackageInstallation(file, true). The input package is deleted
     * only after the whole stream was written. An existing .awf is deleted first; if that fails,
     * opening the output truncates it anyway.
     */
    public File runPackageExtraction(File file) throws InterruptedException, InstallException {
        File ret = file;
        try {
            moduleProgress.setStepID(Module.EXTRACTION);
            moduleProgress.setStepVolume(0.3);
            checkInterruption();
            long contentSize = getUpdate().getPackageResponse().getContentSize();
            if (contentSize > 0) {
                // Same space rule as installPackage: room for twice the content size, skipped when
                // the size is not positive.
                checkFreeDiskSpace(file.getParentFile(), contentSize * 2);
            }
            InputStream xzInput = null;
            InputStream fis = null;
            FileInputStream fileIn = null;
            File preExtractZip = null;
            boolean deleteFile = false;
            try {
                getWorkingDirectory().mkdirs();
                fis = new FileInputStream(file);
                if (this.update.getPackageResponse().isEncrypted()) {
                    byte[] encryptWith = createKey();

                    IvParameterSpec ivSpec = new IvParameterSpec(Arrays.copyOfRange(encryptWith, 0, 16));
                    SecretKeySpec skeySpec = new SecretKeySpec(Arrays.copyOfRange(encryptWith, 16, 32), "AES");

                    Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
                    cipher.init(Cipher.DECRYPT_MODE, skeySpec, ivSpec);

                    xzInput = new XZInputStream(new CipherInputStream(fis, cipher));
                } else {
                    xzInput = new XZInputStream(fis);

                }
                logger.info("Start Extracting.." + file);
                this.buffer = new byte[65536];
                preExtractZip = new File(file.getAbsolutePath() + ".awf");
                logger.info("Extracting to" + preExtractZip + " exists " + preExtractZip.exists());
                logger.info("Free Space: " + preExtractZip.getUsableSpace());

                logger.info("Pre Extract ");
                if (preExtractZip.exists()) {
                    if (!preExtractZip.delete()) {
                        logger.info("Could not delete existing " + preExtractZip);
                    }
                }
                OutputStream out = null;
                int len;
                long total = 0;
                try {
                    out = new FileOutputStream(preExtractZip);

                    while ((len = xzInput.read(buffer)) >= 0) {

                        checkInterruption();
                        if (len > 0) {

                            out.write(buffer, 0, len);
                        }
                        // A zero-length read adds nothing to the total, so the counter matches the
                        // bytes written.
                        total += len;
                        moduleProgress.setStepValue(Math.min(update.getPackageResponse().getContentSize(), total), update.getPackageResponse().getContentSize());
                    }
                } finally {

                    try {
                        out.close();
                    } catch (Exception e) {
                    }

                    try {
                        xzInput.close();
                    } catch (Exception e) {
                    }

                }

                logger.info("End Extracting " + total);

                deleteFile = true;
                ret = preExtractZip;
            } catch (MalformedURLException e) {
                throw new InstallException(e);
            } catch (IOException e) {
                throw new InstallException(e);
            } catch (NoSuchAlgorithmException e) {
                throw new InstallException(e);
            } catch (NoSuchPaddingException e) {
                throw new InstallException(e);
            } catch (InvalidKeyException e) {
                throw new InstallException(e);
            } catch (InvalidAlgorithmParameterException e) {
                throw new InstallException(e);
            } finally {
                buffer = null;
                try {
                    fis.close();
                } catch (Throwable e) {
                }
                try {
                    fileIn.close();
                } catch (Throwable e) {
                }
                // On failure deleteFile stays false and the downloaded package is kept for another
                // attempt.
                if (deleteFile) {
                    file.delete();
                }

            }

        } catch (InterruptedException e) {
            logger.log(e);
            throw e;
        } catch (RuntimeException e) {
            logger.log(e);
            throw e;
        } finally {
            moduleProgress.fillStep();
        }
        return ret;
    }

    /**
     * Installs a compressed package file; use the two-argument form with true for the .awf file
     * that runPackageExtraction returns.
     */
    public void runPackageInstallation(File file) throws InterruptedException, InstallException {

        runPackageInstallation(file, false);
    }

    /**
     * Runs the install phase in order: revert leftovers from an earlier interrupted run, install
     * the package, let extensions run and save server options, apply client options, then clean
     * up. An interruption, runtime error or InstallException triggers revertOnException and is
     * rethrown; other checked exceptions from the extension step are wrapped as InstallException
     * first.
     */
    public void runPackageInstallation(File file, boolean awfFormat) throws InterruptedException, InstallException {
        try {
            checkInterruption();
            moduleProgress.setStepVolume(0.2);
            try {

                // Replays a backup list left by a previous failed or interrupted run before
                // installPackage starts a new one over the same file.
                revert();
            } catch (RevertException e) {
                logger.log(e);
                // A failed revert is only logged, but an interrupt still stops the run before
                // anything new is installed.
                checkInterruption();

            }
            moduleProgress.setStepVolume(0.55);
            installPackage(file, awfFormat);

            moduleProgress.setStepVolume(0.5);
            try {
                this.extensionManager.runInstallation(this.serverOptionsManager, backupFile);
                this.serverOptionsManager.save();
            } catch (InstallException e) {
                throw e;

            } catch (Exception e) {
                throw new InstallException(e);
            }

            moduleProgress.setStepVolume(1);
            try {
                // An InstallException here skips cleanup and reaches the outer handler, which
                // reverts the whole install. A CleanupException is ignored because the new files
                // are already in place.
                applyClientOptions(clientOptionsMap);
                // File writing is over, we can cleanup

                cleanup(clientOptionsMap);
            } catch (CleanupException e) {
            }
            moduleProgress.fillStep();

        } catch (InterruptedException e) {
            logger.log(e);
            moduleProgress.setStepVolume(1);
            revertOnException();
            throw e;
        } catch (RuntimeException e) {
            logger.log(e);
            moduleProgress.setStepVolume(1);
            revertOnException();
            throw e;
        } catch (InstallException e) {
            logger.log(e);
            moduleProgress.setStepVolume(1);
            revertOnException();
            throw e;
        } finally {
            moduleProgress.fillStep();
        }

    }

    /**
     * Runs a download check on the package response.
     * 
     * @param ms
     *            download for this amount of time in MS
     * @return Bytes per seconde
     * @throws TransportException
     * @throws InterruptedException
     * @throws IOException
     * @throws URISyntaxException
     * @throws InstallException
     */
    public long runPackageSpeedtest(int ms) throws TransportException, InterruptedException, IOException, URISyntaxException, InstallException {
        switch (this.update.getResponseStatus()) {
        case URL:
            if (update.getPackageResponse().getDestRevision() < getCurrentRevision()) { throw new InstallException("The new Revision " + update.getPackageResponse().getDestRevision() + " is not higher than local rev: " + getCurrentRevision()); }
            moduleProgress.setStepVolume(0.02);
            moduleProgress.setStepID(Module.SPEEDTEST);

            downloadSpeedBps = -1;
            long t = System.currentTimeMillis();
            try {
                download(ms, null);
            } catch (InterruptedException e) {
                // reset interrupted flag that was set by the callback ( if
                // bytes>0)
                Thread.interrupted();
                // The interruption counts as the planned stop only when a speed was measured and
                // at least ms has passed; otherwise it came from outside and is rethrown.
                if (downloadSpeedBps < 0 || System.currentTimeMillis() - t < ms) {

                    throw e;
                }
            }
            moduleProgress.fillStep();

            return downloadSpeedBps;

        default:
            return -1;
        }

    }

    /**
     * Refreshes the UID, requests a package description, stores it in update and fetches any
     * changelog. LASTCHANCE and ERROR throw, with LOCKED as ServerLockedException, and EMPTY
     * writes the revision file. When a server is offline the next configured one is tried, and
     * after the last one the offline exception is rethrown. updateServerIndex is not reset
     * afterwards.
     */
    public void runUpdateCheck() throws TransportException, InterruptedException, PackageCreateException, ServerLockedException, LastChanceException, LocalIOException {

        while (true) {
            try {
                updateUID();

                this.update = get(createPkgRequest());
                runChangelogDownload(update);
                if (update.getResponseStatus() == ResponseStatus.LASTCHANCE) { throw new LastChanceException(update); }
                if (update.getResponseStatus() == ResponseStatus.EMPTY) {
                    // The revision is written before the lock and error checks, which only apply
                    // to ERROR answers.
                    internalWriteRevision();
                }
                checkLocked(this.update);
                if (this.update.getResponseStatus() == ResponseStatus.ERROR) { throw new PackageCreateException(this.update); }
                return;
            } catch (UpdateServerOfflineException e) {

                if (updateServerIndex + 1 < updateServers.length) {
                    updateServerIndex++;
                    continue;
                }
                throw e;
            }
        }
    }

    public void setJarMergingEnabled(boolean enabled) {
        this.jarMergingEnabled = enabled;
    }

    public void setLogger(LogInterface logger) {
        this.logger = logger;
    }

    public void setModuleProgress(ModuleProgress moduleProgress) {
        this.moduleProgress = moduleProgress;
    }

    public void setRunType(RunType runType) {
        this.runType = runType;

    }

    public void setUpdate(Pkg update) {
        this.update = update;
    }

    /**
     * Loads the UID from uidFile; a value that is empty or has no underscore is replaced by one
     * fetched with a UID request and written back. When the file is missing or cannot be read, uid
     * keeps its in-memory value, so a valid UID from an earlier call avoids a new request.
     */
    private void updateUID() throws TransportException {

        File file = uidFile;
        if (file.exists()) try {
            uid = IO.readFileToString(file);
            logger.info("FUID: " + uid);
        } catch (IOException e) {
            this.getLogger().log(e);
        }
        if (uid != null && !uid.contains("_")) {
            uid = null;
        }
        if (StringUtils.isEmpty(uid)) {
            uid = get(new UID());
            logger.info("RUID: " + uid);
            try {
                IO.secureWrite(file, uid.getBytes("UTF-8"));
            } catch (UnsupportedEncodingException e) {
                throw new TransportException(e);
            } catch (IOException e) {
                throw new TransportException(e);
            }
        }

    }

    /**
     * Public entry point to internalWriteRevision; it needs a stored EMPTY or URL answer.
     */
    public void writeRevisionFile() throws LocalIOException {
        this.internalWriteRevision();

    }
}
