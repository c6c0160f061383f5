/*
 * Builds one app from a folder under the source path by reading its settings from a sibling
 * "<name>.app" JSON file and writing them straight back. It then creates a BranchPackage for each
 * branch name listed there. Each branch added through addBranch rebuilds the serialized branch
 * list, so getBranchlistData always covers every branch added so far.
 */
package org.jalvirix.update.server;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.jalvirix.storage.JSonStorage;
import org.jalvirix.update.exchange.Branch;
import org.jalvirix.update.exchange.BranchList;
import org.jalvirix.update.exchange.PackageException;
import org.jalvirix.utils.logging.Log;
import org.jalvirix.utils.zip.ZipIOException;

public class App {

    private final File src;
    private final ArrayList<BranchPackage> branches;
    private byte[] branchlistData;
    private final AppConfig config;
    private final String name;

    public App(File src) throws PackageException, ZipIOException, IOException {
        this.src = src;
        this.name = src.getName();
        this.branches = new ArrayList<BranchPackage>();
        // A fresh AppConfig is passed as the default object for the restore.
        this.config = JSonStorage.restoreFrom(getConfigPath(), new AppConfig());
        // Writing back right away means the .app file holds the current serialized config once
        // construction ends.
        JSonStorage.saveTo(getConfigPath(), true, null, JSonStorage.serializeToJson(config));
        // Branch names resolve to subfolders of src. A missing folder is reported and aborts the
        // whole app with PackageException, and a plain file aborts it without a report.
        for (String b : config.getBranches()) {
            File f = new File(src, b);
            if (!f.exists()) {
                Reporter.getInstance().reportSevereError("Branch " + this.name + "/" + b + " does not exist");
                throw new PackageException("Branch " + this.name + "/" + b + " does not exist");
            }
            if (!f.isDirectory()) {
                throw new PackageException("Branch " + this.name + "/" + b + " dis a file");
            }
            Log.L.info("    Branch: " + f.getName());
            // BranchPackage catches its own scan errors and marks itself invalid, so such branches
            // are still added here.
            addBranch(new BranchPackage(f));
        }
    }

    /**
     * Rebuilds the list from all branches on each call; after adding "stable" then "beta" the
     * bytes hold both names in that order.
     */
    public void addBranch(BranchPackage branch) {
        this.branches.add(branch);
        BranchList r = new BranchList();
        for (BranchPackage b : branches) {
            r.add(new Branch(b.getName()));
        }
        // getBytes here uses the platform default charset.
        this.branchlistData = JSonStorage.toString(r).getBytes();

    }

    public ArrayList<BranchPackage> getBranches() {
        return branches;
    }

    public byte[] getBranchlistData() {
        return this.branchlistData;
    }

    private File getConfigPath() {

        // For example, folder files/foo maps to files/foo.app next to it.
        return new File(this.src.getParentFile(), this.src.getName() + ".app");

    }

    public String getName() {
        return name;
    }

    public SpreadServer[] getSpreadServers() {
        return this.config.getSpreadServer();
    }

    public File getSrc() {
        return src;
    }

}
