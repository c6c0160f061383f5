/*
 * Represents one package of an app branch, identified by app, content hash and branch name, and
 * persists its status and mirror list as JSON under the configured source path. The constructor
 * resolves the app and branch through AppBranchScanner and, when a hash is given and a saved file
 * exists, restores mirrors and status from it. PackageController caches instances, and
 * ZipperAction sets the mirrors, marks the package READY and calls save. The mirror list is kept
 * alongside its serialized JSON bytes, which setMirrors refreshes together.
 */
package org.jalvirix.update.server.pkg;

import java.io.File;
import java.util.ArrayList;

import org.jalvirix.storage.JSonStorage;
import org.jalvirix.storage.config.JsonConfig;
import org.jalvirix.update.exchange.Mirror;
import org.jalvirix.update.exchange.PackageException;
import org.jalvirix.update.exchange.PackageStatus;
import org.jalvirix.update.exchange.ServerError;
import org.jalvirix.update.exchange.UpdatePackage;
import org.jalvirix.update.server.App;
import org.jalvirix.update.server.AppBranchScanner;
import org.jalvirix.update.server.BranchPackage;
import org.jalvirix.update.server.Config;
import org.jalvirix.update.server.PackageData;
import org.jalvirix.utils.Application;
import org.jalvirix.utils.logging.Log;

public class Package {

    /**
     * Parameters come as hash, app, branch but the id is built as app_hash_branch; e.g. hash
     * "ab12", app "core", branch "stable" gives "core_ab12_stable", and a null hash gives
     * "core_null_stable".
     */
    public static String createID(String hash, String app, String branch) {
        return app + "_" + hash + "_" + branch;
    }

    /**
     * May be null; then no saved data is restored and toString ends with a bare slash.
     */
    private final String hashID;

    private final String id;

    /**
     * Starts as UNKNOWN and is replaced only if a saved status name parses.
     */
    private PackageStatus status;

    private UpdatePackage updatePackage;

    private BranchPackage branch;

    private ArrayList<Mirror> mirrors;
    private final Config      storage;
    /**
     * JSON bytes of mirrors, recomputed by setMirrors; null until mirrors are first set.
     */
    private byte[]            mirrorsData;

    private final App         app;

    public Package(final String hashID, final String appID, final String branch) throws PackageException {
        this.hashID = hashID;
        status = PackageStatus.UNKNOWN;
        storage = JsonConfig.create(Config.class);
        id = Package.createID(hashID, appID, branch);
        app = AppBranchScanner.getInstance().getApp(appID);
        if (app == null) { throw new PackageException(ServerError.UNKNOWN_APP); }

        // The first branch with an exactly equal name wins; if none matches, the field stays null
        // and the check after restoring saved data throws UNKNOWN_BRANCH.
        for (final BranchPackage b : app.getBranches()) {
            if (b.getName().equals(branch)) {
                this.branch = b;
                break;
            }
        }

        if (hashID != null) {
            System.out.println(getSavedDataPath());
            if (getSavedDataPath().exists()) {
                final PackageData data = JSonStorage.restoreFrom(getSavedDataPath(), new PackageData());
                Log.L.info(JSonStorage.toString(data));
                if (data.getMirrors() != null) {
                    setMirrors(data.getMirrors());
                }
                try {
                    // valueOf throws for a null or unrecognized name; that is only logged, so the
                    // status stays UNKNOWN while any restored mirrors remain set.
                    setStatus(PackageStatus.valueOf(data.getStatus()));
                } catch (final Throwable e) {
                    Log.exception(e);
                }

            }
        }
        if (this.branch == null) { throw new PackageException(ServerError.UNKNOWN_BRANCH); }
    }

    /**
     * @return the app
     */
    public App getApp() {
        return app;
    }

    public BranchPackage getBranch() {
        return branch;
    }

    /**
     * @return the hashID
     */
    public String getHashID() {
        return hashID;
    }

    /**
     * @return the id
     */
    public String getId() {
        return id;
    }

    /**
     * @return the mirrors
     */
    public ArrayList<Mirror> getMirrors() {
        return mirrors;
    }

    /**
     * @return the serialized mirror list
     */
    public byte[] getMirrorsData() {
        return mirrorsData;
    }

    /**
     * Resolves to <source>/<appName>/<id>.json, where a relative configured source path is
     * resolved through Application.getResource; the file name depends on the id, so the branch
     * name is part of it.
     */
    private File getSavedDataPath() {
        final File source = new File(storage.getSourcePath());
        return new File(source.isAbsolute() ? source : Application.getResource(storage.getSourcePath()), getApp().getName() + "/" + id + ".json");
    }

    /**
     * @return the absolute source path of this package's branch
     */
    public String getSourcePath() {
        // Unlike the saved data path, this ends in the branch directory, e.g.
        // <source>/core/stable.
        String sourcePath = storage.getSourcePath();
        if (!(new File(sourcePath)).isAbsolute()) {
            sourcePath = Application.getResource(sourcePath).getAbsolutePath();

        }
        return sourcePath + "/" + app.getName() + "/" + branch.getName();
    }

    /**
     * @return the status
     */
    public PackageStatus getStatus() {
        return status;
    }

    /**
     * @return the updatePackage
     */
    public UpdatePackage getUpdatePackage() {
        return updatePackage;
    }

    /**
     * @param d
     * @return true if d is an existing directory
     */
    public boolean isValidExistingDir(final String d) {
        return d != null && new File(d).exists() && new File(d).isDirectory();
    }

    /**
     * saves the package information
     */
    public void save() {

        // Only status, names, hash and mirrors are stored; the update package is not, and the
        // mirror bytes are recomputed by setMirrors when restoring.
        JSonStorage.saveTo(getSavedDataPath(), new PackageData(status.name(), app.getName(), branch.getName(), hashID, mirrors));

    }

    /**
     * @param list
     */
    public void setMirrors(final ArrayList<Mirror> list) {
        this.mirrors = list;
        mirrorsData = JSonStorage.serializeToJson(list).getBytes();
    }

    /**
     * @param status the status to set
     */
    public void setStatus(final PackageStatus status) {
        synchronized (this) {
            System.out.println("Set Status: " + status);
            this.status = status;

        }
    }

    /**
     * @param updatePackage the updatePackage to set
     */
    public void setUpdatePackage(final UpdatePackage updatePackage) {
        this.updatePackage = updatePackage;
    }

    @Override
    public String toString() {
        // branch is the BranchPackage object itself, so its own toString appears here rather than
        // getName.
        return hashID == null ? app.getName() + "/" + branch + "/" : app.getName() + "/" + branch + "/" + hashID;
    }
}
