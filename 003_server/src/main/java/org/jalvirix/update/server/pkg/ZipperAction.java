/*
 * Builds one package as a queued job: prepare checks the hash and resolves directories, zip packs
 * the listed source files into a .dat archive, and spread uploads it to each spread server of the
 * app and keeps those whose download has the same SHA-256 as mirrors. The steps must run in this
 * order, since zip and spread use the zipPath, sources and spreader fields set by prepare, and
 * spread hashes the file zip wrote. With no verified mirror the run throws ZipperException;
 * otherwise the package is set READY and saved.
 */
package org.jalvirix.update.server.pkg;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import org.jalvirix.storage.JSonStorage;
import org.jalvirix.storage.config.JsonConfig;
import org.jalvirix.update.exchange.Mirror;
import org.jalvirix.update.exchange.PackageException;
import org.jalvirix.update.exchange.PackageStatus;
import org.jalvirix.update.exchange.ServerError;
import org.jalvirix.update.exchange.UpdateFile;
import org.jalvirix.update.exchange.UpdatePackage;
import org.jalvirix.update.server.Config;
import org.jalvirix.update.server.SpreadServer;
import org.jalvirix.update.server.ftp.SimpleFTP;
import org.jalvirix.utils.Application;
import org.jalvirix.utils.Hash;
import org.jalvirix.utils.event.queue.QueueAction;
import org.jalvirix.utils.logging.Log;
import org.jalvirix.utils.net.SimpleHTTP;
import org.jalvirix.utils.zip.ZipIOException;
import org.jalvirix.utils.zip.ZipIOWriter;

public class ZipperAction extends QueueAction<Package, Exception> {

    private final Package     pkg;
    private File              folder;
    private File              zipPath;
    private File              sources;
    private SpreadServer[]    spreader;
    /**
     * SHA-256 of the finished archive, computed once in spread and compared with every download.
     */
    private String            fileHash;

    public ZipperAction(final Package pkg) {
        this.pkg = pkg;

    }

    @Override
    public boolean handleException(final Throwable e) {
        // When invoked for a failed run, this leaves the package FAILED instead of IN_PROGRESS.
        pkg.setStatus(PackageStatus.FAILED);
        Log.exception(e);
        return true;
    }

    /**
     * @throws PackageException
     */
    private void prepare() throws PackageException {
        final Config storage = JsonConfig.create(Config.class);
        // The update package's own ID must equal the requested hash, so the files zipped match
        // what the id names; setUpdatePackage must have been called, since getUpdatePackage is
        // dereferenced here.
        if (!pkg.getHashID().equals(pkg.getUpdatePackage().createID())) {
            throw new PackageException(ServerError.PKG_CREATE_HASHMISMATCH);
        }

        spreader = pkg.getApp().getSpreadServers();

        // Missing spread servers become an empty array, which yields no mirrors and makes run fail
        // with "No Mirrors".
        if (spreader == null) {

            spreader = new SpreadServer[0];
        }
        Log.L.info("Spreader: " + spreader.length);

        // A missing or non-directory zips dir falls back to a "zips" resource folder, which is
        // created.
        if (!pkg.isValidExistingDir(storage.getZipsDir())) {

            folder = Application.getResource("zips");
            folder.mkdirs();
        } else {
            folder = new File(storage.getZipsDir());
        }

        // Archive path is <zips>/<app>/<branch>/<hash>.dat, the branch part coming from
        // BranchPackage.toString; an earlier archive is deleted so a file from a previous build is
        // not left in place.
        zipPath = new File(folder, pkg.getApp().getName() + "/" + pkg.getBranch() + "/" + pkg.getHashID() + ".dat");
        if (zipPath.exists()) {
            Log.L.info("Removed " + zipPath);
            zipPath.delete();
        }
        final String sourcePath = pkg.getSourcePath();

        Log.L.info("Sourcepath: " + sourcePath);
        sources = new File(sourcePath);
        // The branch directory is created if absent; zip then fails with "does not exist" on the
        // first listed file.
        sources.mkdirs();
    }

    /**
     * Fills the placeholders used in upload commands and HTTP paths; e.g. with zipPath
     * /z/core/stable/ab12.dat and app "core", "%app%/%filename%" becomes "core/ab12.dat".
     */
    private String replaceWildcards(String cmd) {
        cmd = cmd.replace("%localpath%", zipPath.getAbsolutePath());
        cmd = cmd.replace("%app%", pkg.getApp().getName());
        cmd = cmd.replace("%branch%", pkg.getBranch().getName());
        cmd = cmd.replace("%filename%", zipPath.getName());
        return cmd;
    }

    @Override
    protected Package run() throws Exception {
        prepare();
        zip();
        final ArrayList<Mirror> mirrors = spread();

        // Zero verified mirrors means no download location was confirmed, so the run throws
        // instead of marking the package READY.
        if (mirrors.size() == 0) {

        throw new ZipperException("No Mirrors");
        }
        // setMirrors also refreshes the serialized mirror bytes before save persists the list.
        pkg.setMirrors(mirrors);
        Log.L.info("Spreaded to: " + mirrors);
        pkg.setStatus(PackageStatus.READY);
        pkg.save();
        return pkg;

    }

    private ArrayList<Mirror> spread() {
        final ArrayList<Mirror> ret = new ArrayList<Mirror>();
        fileHash = Hash.getSHA256(zipPath);
        for (final SpreadServer ss : spreader) {
            try {
                // Each server gets up to two upload-and-verify attempts, and a verified download
                // breaks out early; an IOException, bad URL or interrupt ends the attempts for
                // that server and moves on to the next.
                for (int i = 0; i < 2; i++) {
                    Log.L.info("Spread: " + ss.getHttpPath());
                    final String cmd = replaceWildcards(ss.getUploadCommand());
                    final String http = replaceWildcards(ss.getHttpPath());
                    if (cmd.startsWith("ftp://")) {
                        // strip user info so credentials don't end up in the log
                        Log.L.info("Internal FTP Upload " + cmd.replaceFirst("//[^/@]*@", "//"));
                        final URL url = new URL(cmd);

                        String pass = null;
                        String user = null;

                        final String userInfo = url.getUserInfo();
                        // User info splits at the first colon; with no colon, or a colon at index
                        // 0, the whole string becomes the user and pass stays null. E.g. "u1:p:x"
                        // gives user "u1" and pass "p:x".
                        int splitter = userInfo == null ? -1 : userInfo.indexOf(":");
                        if (splitter > 0) {
                            user = userInfo.substring(0, splitter);
                            pass = userInfo.substring(splitter + 1);
                        } else {
                            user = userInfo;
                        }

                        // The path splits at its last slash into directory and file name; e.g.
                        // /pub/core/ab12.dat gives directory /pub/core and name ab12.dat.
                        String path = url.getPath().replace("\\", "/");

                        splitter = path.lastIndexOf("/");
                        final String name = path.substring(splitter + 1);
                        path = path.substring(0, splitter);

                        final SimpleFTP ftp = new SimpleFTP();
                        ftp.setTimeout(100 * 1000);

                        try {
                            ftp.connect(url.getHost(), url.getPort(), user, pass);
                            ftp.bin();
                            // The directory is created, entered, and an old file of the same name
                            // removed before storing, so a repeated build replaces the previous
                            // upload.
                            ftp.mkdir(path);
                            ftp.cwd(path);
                            ftp.remove(name);
                            ftp.stor(new FileInputStream(zipPath), name);
                        } finally {

                            // The connection is closed whether or not the upload succeeded; an
                            // upload exception still reaches the per-server catch.
                            ftp.disconnect();
                        }
                    } else {
                        Log.L.info("Excuter upload " + cmd);
                        try {
                            // The command's output is read to the end and logged at finer level,
                            // and its exit code is not checked; failures are only logged, so the
                            // verification below decides whether this server counts.
                            final Process p = Runtime.getRuntime().exec(cmd);
                            final BufferedReader input = new BufferedReader(new InputStreamReader(p.getInputStream()));
                            String line = null;

                            while ((line = input.readLine()) != null) {
                                Log.L.finer(line);
                            }
                            input.close();
                        } catch (final Exception err) {
                            Log.exception(err);
                        }
                    }
                    final SimpleHTTP httpClient = new SimpleHTTP();
                    httpClient.setReadTimeout(100 * 1000);
                    httpClient.setConnectTimeout(100 * 1000);
                    // download, verify and add to mirrorlist of package. if the
                    // download succeeds, we should break this loop.
                    if (fileHash.equalsIgnoreCase(Hash.getSHA256(httpClient.download(new URL(http), null, -1L)))) {
                        // The mirror records the HTTP path, the archive hash and its size in
                        // bytes.
                        ret.add(new Mirror(http, fileHash, zipPath.length()));
                        break;

                    }
                }
            } catch (final MalformedURLException e) {
                Log.exception(e);
            } catch (final IOException e) {
                Log.exception(e);
            } catch (InterruptedException e) {
                Log.exception(e);
            }
        }

        return ret;
    }

    /**
     * Writes to <zipPath>.tmp and renames it into place only after the writer closed, so an
     * interrupted build does not leave a partial archive at zipPath. Each listed file must exist
     * under <sources>/data and pass its UpdateFile match check, else the build stops with
     * ZipperException. The finally block deletes the temp file, which after a successful rename no
     * longer exists.
     */
    private void zip() throws ZipperException {
        final File tmp = new File(zipPath.getAbsolutePath() + ".tmp");
        ZipIOWriter zip = null;
        try {
            Log.L.fine("Create Zipfile: " + tmp);
            tmp.getParentFile().mkdirs();

            tmp.delete();

            zip = new ZipIOWriter(tmp);
            final UpdatePackage updates = pkg.getUpdatePackage();

            for (final UpdateFile d : updates) {

                // Archive entries keep the update-relative path; e.g. path lib/a.jar is read from
                // <sources>/data/lib/a.jar.
                final File srcFile = new File(sources, "data/" + d.getPath());
                if (!srcFile.exists()) { throw new ZipperException("Sourcefile " + srcFile + " does not exist"); }
                if (!d.matches(srcFile)) { throw new ZipperException("Sourcefile " + srcFile + " hash mismatch"); }
                Log.L.finer("+ " + srcFile);
                zip.addFile(srcFile, true, d.getPath());

            }
            zip.close();

            tmp.renameTo(zipPath);

        } catch (final FileNotFoundException e) {
            throw new ZipperException(e);
        } catch (final Exception e) {
            throw new ZipperException(e);
        } finally {
            try {
                // closes the writer when adding a file failed; a second close does nothing
                if (zip != null) zip.close();
            } catch (final ZipIOException e) {
                Log.exception(e);
            }
            tmp.delete();
        }
    }

}
