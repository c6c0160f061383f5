/*
 * Reads a backup log of installer actions. Each entry is a keyword line followed by that action's
 * parameter lines, and each entry becomes an InstallerAction. An estimate of how much of the file
 * has been consumed is kept for progress display.
 */
package org.jalvirix.updatesys.client.install;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;

import org.jalvirix.updatesys.client.LocalIOException;

public class BackupFileReader {
    private BufferedReader reader;
    private long           size;
    private long           loaded;

    public BackupFileReader(File backupFileTmp) throws UnsupportedEncodingException, MalformedURLException, IOException {
        this.size = backupFileTmp.length();
        loaded = 0l;
        // Each line read adds its UTF-8 byte length plus 2 to loaded, which counts a two-byte line
        // ending. For example, "NEW" adds 5. Because this is an estimate, getProgress caps the
        // ratio.
        reader = new BufferedReader(new InputStreamReader(backupFileTmp.toURI().toURL().openStream(), "UTF-8")) {
            @Override
            public String readLine() throws IOException {
                String ret = super.readLine();
                if (ret != null) {
                    loaded += (ret.getBytes("UTF-8").length + 2);
                }
                return ret;
            }
        };
    }

    /**
     * Any Throwable raised while closing is swallowed.
     */
    public void close() throws IOException {
        try {
            reader.close();
        } catch (Throwable e) {
        }
    }

    /**
     * Returns the fraction loaded/size, capped at 1.0. For example, 50 of 200 bytes gives 0.25.
     */
    public double getProgress() {
        return Math.min(1.0, (double) loaded / (double) size);
    }

    /**
     * Skips blank lines, then hands the shared reader to the matching action's read method, which
     * consumes that action's parameter lines.
     */
    public InstallerAction read() throws IOException {
        String line = "";

        do {
            line = reader.readLine();
        } while ("".equals(line));
        if ("MODIFY".equals(line)) {
            return ReplaceExistingFileInstallAction.read(reader);

        } else if ("NEW".equals(line)) {
            return NewFileInstallAction.read(reader);
        } else if ("DELETE".equals(line)) {
            return DeleteFileOrFolder.read(reader);
        } else if ("JARMERGE".equals(line)) {
            return MergeJarFilesAction.read(reader);
        } else {
            // Reached on an unknown keyword or at end of file, where line is null. If one more
            // line exists, the file is treated as malformed.
            final String lastLineCheck = reader.readLine();
            if (lastLineCheck != null) {
                throw new LocalIOException("Unknown Entry", lastLineCheck);
            }
            // At the true end of the file, progress is set to exactly complete and null is
            // returned to signal that no entries remain.
            loaded = size;
            return null;
        }
    }
}
