/*
 * Scans a branch folder's "data" subtree into a FileList of UpdateFile entries, each with its path
 * relative to data and its options, plus a zipped JSON copy of that list. A file's options come
 * from ".updateOptions" sidecar files for the file and its parent folders up to the branch root.
 * These are merged through UpdateOptionsWrapper, with the outermost sidecar applied first. The
 * scan runs once in the constructor; any failure is logged, reported and marks the package invalid
 * instead of being thrown, which leaves fileList null.
 */
package org.jalvirix.update.server;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.logging.Level;

import org.jalvirix.storage.JSonStorage;
import org.jalvirix.update.exchange.UpdateFile;
import org.jalvirix.update.exchange.UpdateFileOptions;
import org.jalvirix.update.exchange.UpdateUtils;
import org.jalvirix.update.server.pkg.FileList;
import org.jalvirix.utils.Files;
import org.jalvirix.utils.logging.Log;
import org.jalvirix.utils.zip.ZipIOException;

public class BranchPackage {

    private static final String UPDATE_OPTIONS_EXTENSION = ".updateOptions";

    /**
     * Flattens the given files depth-first into regular files in listFiles order. It skips entries
     * that don't exist, names starting with ".svn" and sidecar option files, along with everything
     * inside a skipped folder. A null array, as listFiles gives for an unreadable folder, yields
     * an empty list.
     */
    public static ArrayList<File> getFiles(File... files) {

        ArrayList<File> ret = new ArrayList<File>();
        if (files != null) {
            for (File f : files) {
                if (!f.exists()) {
                    continue;
                }
                if (f.getName().startsWith(".svn")) {
                    continue;
                }
                if (f.getName().endsWith(BranchPackage.UPDATE_OPTIONS_EXTENSION)) {
                    continue;
                }
                if (f.isDirectory()) {

                    ret.addAll(getFiles(f.listFiles()));
                } else {
                    ret.add(f);

                }
            }
        }
        return ret;
    }

    private FileList fileList;
    private final File src;

    private final String name;

    private boolean invalid = false;

    /**
     * @param f
     * @throws ZipIOException
     * @throws IOException
     */
    public BranchPackage(File f) throws ZipIOException, IOException {
        this.src = f;
        this.name = f.getName();
        try {
            update();
        } catch (Throwable e) {
            Log.L.info("Branch: " + this.name);
            Log.exception(Level.SEVERE, e);
            Reporter.getInstance().reportSevereError("Validation Error in " + f, e);
            invalid = true;
            return;
        }
        Log.L.info("Branch: " + this.name + " Files: " + fileList.getList().size());
    }

    /**
     * @param f
     * @return
     * @throws IOException
     * @throws NoSuchMethodException
     * @throws SecurityException
     * @throws InvocationTargetException
     * @throws IllegalAccessException
     * @throws IllegalArgumentException
     */
    private UpdateFileOptions createOptions(File f) throws SecurityException, NoSuchMethodException, IOException, IllegalArgumentException, IllegalAccessException, InvocationTargetException {

        ArrayList<UpdateOptionsWrapper> lookupQueue = new ArrayList<UpdateOptionsWrapper>();
        // Walks upward and stops at the branch root itself, collecting sidecars innermost first;
        // for src/data/lib/a.jar it checks a.jar.updateOptions, src/data/lib.updateOptions and
        // src/data.updateOptions.
        while (f != null && !f.equals(src) && f.exists()) {
            File cfg = getSingleUpdateOptionsFile(f);
            if (cfg.exists()) {
                lookupQueue.add(new UpdateOptionsWrapper(cfg));
            }
            f = f.getParentFile();

        }
        if (lookupQueue.size() > 0) {
            UpdateFileOptions ret = new UpdateFileOptions();

            // Taking from the end applies the outermost sidecar first and the file's own last, so
            // deeper single values overwrite outer ones.
            while (lookupQueue.size() > 0) {
                UpdateOptionsWrapper o = lookupQueue.remove(lookupQueue.size() - 1);
                o.write(ret);

            }

            System.out.println(f + ":" + JSonStorage.toString(ret));
            return ret;
        }
        // null means no sidecar was found, and update then leaves the file's options unset.
        return null;
    }

    public FileList getFileList() {
        return fileList;
    }

    public String getName() {
        return name;
    }

    private File getSingleUpdateOptionsFile(File f) throws IOException {

        // The sidecar sits beside its target, for example lib next to lib.updateOptions.
        return new File(f.getAbsolutePath() + BranchPackage.UPDATE_OPTIONS_EXTENSION);

    }

    public boolean isInvalid() {
        return invalid;
    }

    @Override
    public String toString() {
        return name;
    }

    /**
     * @throws IOException
     * @throws ZipIOException
     * @throws IllegalArgumentException
     * @throws IllegalAccessException
     * @throws InvocationTargetException
     * @throws NoSuchMethodException
     * @throws SecurityException
     */
    private void update() throws ZipIOException, IOException, SecurityException, IllegalArgumentException, NoSuchMethodException, IllegalAccessException, InvocationTargetException {

        Log.L.info("Source: " + src);
        ArrayList<UpdateFile> ret = new ArrayList<UpdateFile>();
        File root = new File(src, "data");
        HashMap<String, File> dupeMap = new HashMap<String, File>();
        for (File f : getFiles(root)) {

            // Keys are lowercased absolute paths, so two files differing only in letter case, such
            // as Readme.txt and README.txt, abort the whole scan.
            if (dupeMap.containsKey(f.getAbsolutePath().toLowerCase(Locale.ENGLISH))) {
                throw new IOException("2 or more files with the same lowercase name found: " + f + " : " + dupeMap.get(f.getAbsolutePath().toLowerCase(Locale.ENGLISH)));
            }
            dupeMap.put(f.getAbsolutePath().toLowerCase(Locale.ENGLISH), f);
            // The path is taken relative to data, so the data folder name itself never appears in
            // it.
            UpdateFile updFile = new UpdateFile(Files.getRelativePath(root, f), f);

            UpdateFileOptions opt = createOptions(f);
            if (opt != null) {
                updFile.setOptions(opt);
            }
            ret.add(updFile);

        }
        // The list is serialized and zipped once here, so readers of getFileList get ready-made
        // bytes.
        this.fileList = new FileList(ret, UpdateUtils.zipToBytes(JSonStorage.serializeToJson(ret)));

    }

}
