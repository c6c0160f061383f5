/*
 * Keeps one Package per id in a process-wide cache and hands packages to the Zipper queue for
 * building. getPackage looks up or creates under a lock on the map, so concurrent requests for the
 * same id share one instance. reset empties the cache, so later lookups construct packages anew
 * and reload their saved data.
 */
package org.jalvirix.update.server.pkg;

import java.util.HashMap;

import org.jalvirix.update.exchange.PackageException;
import org.jalvirix.update.exchange.PackageStatus;
import org.jalvirix.update.exchange.ServerError;

public class PackageController {

    public static PackageController getInstance() {
        return PackageController.INSTANCE;
    }

    private static final PackageController INSTANCE = new PackageController();

    private final HashMap<String, Package> map      = new HashMap<String, Package>();

    private PackageController() {

    }

    public void create(final Package pkg) {
        // Status becomes IN_PROGRESS before queuing, so a package held back by a paused Zipper
        // already reports as busy.
        pkg.setStatus(PackageStatus.IN_PROGRESS);
        Zipper.getInstance().enqueue(pkg);

    }

    public Package getPackage(final String hash, final String app, final String branch) throws PackageException {
        final String id = Package.createID(hash, app, branch);

        synchronized (map) {
            Package pkg = map.get(id);
            if (pkg == null) {
                // first try to get the package. if it cannot be created, don't
                // save it to the map.

                pkg = new Package(hash, app, branch);
                if (pkg.getApp() == null) { throw new PackageException(ServerError.UNKNOWN_APP); }
                if (pkg.getBranch() == null) { throw new PackageException(ServerError.UNKNOWN_BRANCH); }
                // A package on an invalid branch is rejected before map.put and is not cached, so
                // a later call constructs it again.
                if (pkg.getBranch().isInvalid()) { throw new PackageException(ServerError.INVALID_BRANCH); }

                map.put(id, pkg);
            }
            return pkg;
        }
    }

    public void reset() {
        synchronized (map) {
            map.clear();
        }
    }

}
