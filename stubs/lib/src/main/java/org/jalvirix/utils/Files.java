// Stand-in for the outside utility library: file tree helpers.
package org.jalvirix.utils;

import java.io.File;
import java.io.IOException;

public class Files {

    public static abstract class AbstractHandler<T extends Exception> {

        public abstract void onFile(File f) throws T;
    }

    public static void deleteRecursiv(File file) throws IOException {
        deleteRecursiv(file, true);
    }

    /**
     * deletes file and, when it is a folder, all it holds
     * 
     * @param breakOnError
     *            throw at the first file that cannot be deleted; else go on and delete what can be
     */
    public static void deleteRecursiv(File file, boolean breakOnError) throws IOException {
        if (!file.exists()) {
            return;
        }
        File[] children = file.isDirectory() ? file.listFiles() : null;
        if (children != null) {
            for (File child : children) {
                deleteRecursiv(child, breakOnError);
            }
        }
        if (!file.delete() && file.exists() && breakOnError) {
            throw new IOException("Could not delete " + file);
        }
    }

    /**
     * @return the path of file below root, with / as separator ("" for root itself), or null when file is not below root
     */
    public static String getRelativePath(File root, File file) {
        String r = root.getAbsolutePath().replace('\\', '/');
        String f = file.getAbsolutePath().replace('\\', '/');
        if (f.equals(r)) {
            return "";
        }
        if (!r.endsWith("/")) {
            r += "/";
        }
        if (!f.startsWith(r)) {
            return null;
        }
        return f.substring(r.length());
    }

    /**
     * calls handler for each file and folder below the given ones, children before their folder
     */
    public static <T extends Exception> void walkThroughStructure(AbstractHandler<T> handler, File... files) throws T {
        for (File f : files) {
            if (f.isDirectory()) {
                File[] children = f.listFiles();
                if (children != null) {
                    walkThroughStructure(handler, children);
                }
            }
            if (f.exists()) {
                handler.onFile(f);
            }
        }
    }
}
