/*
 * Reads a package archive entry by entry to list the relative file paths it holds, and reports
 * progress as it goes. A caller may set a progress object before calling list; list then reports
 * to the object that getProgress returns.
 */
package org.fenreto.update.awf;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.jalvirix.updatesys.client.ModuleProgress;
import org.jalvirix.utils.awfc.AWFCEntry;
import org.jalvirix.utils.awfc.AWFCInputStream;

/**
 * A pending package file (AWFC) read for the paths it will install.
 */
public class AWFArchive {

    private final File     file;
    private ModuleProgress progress = new ModuleProgress();

    public AWFArchive(File file) {
        this.file = file;
    }

    public void setProgress(ModuleProgress progress) {
        // Wraps the given progress in a new ModuleProgress; list reports to that new object, and
        // getProgress returns it.
        this.progress = new ModuleProgress(progress);
    }

    public ModuleProgress getProgress() {
        return progress;
    }

    /**
     * @return the paths the package installs or removes, without its signature and option entries
     */
    public List<String> list() throws IOException, InterruptedException {
        ArrayList<String> ret = new ArrayList<String>();
        FileInputStream fis = new FileInputStream(file);
        try {
            AWFCInputStream in = new AWFCInputStream(new BufferedInputStream(fis));
            AWFCEntry entry;
            long read = 0;
            while ((entry = in.getNextEntry()) != null) {
                // Checked before each entry, so an interrupt stops the read; the finally block
                // still closes the file.
                if (Thread.interrupted()) {
                    throw new InterruptedException();
                }
                String path = entry.getPath().replace("\\", "/");
                // Backslashes become slashes and trailing slashes are cut, so "a\b/" becomes "a/b"
                // and compares like a file path.
                while (path.endsWith("/")) {
                    path = path.substring(0, path.length() - 1);
                }
                // The sum of entry sizes stands in for the bytes read, with negative sizes counted
                // as 0. The value is capped at the file length and the total is at least 1, so a
                // zero-length file still gives a total of 1.
                read += Math.max(0, entry.getSize());
                progress.setStepValue(Math.min(read, file.length()), Math.max(1, file.length()));
                // Signature and option entries still count toward progress above, but they are
                // left out of the result.
                if (path.endsWith(".updateSignature") || path.endsWith(".jarSignature") || path.endsWith(".clientOptions") || path.endsWith(".serverOptions")) {
                    continue;
                }
                // A removal marker yields the path it removes, e.g. "lib/x.jar.removed" gives
                // "lib/x.jar".
                if (path.endsWith(".removed")) {
                    path = path.substring(0, path.length() - ".removed".length());
                }
                // Only file entries are returned; folder entries are skipped after they count
                // toward progress.
                if (entry.isFile()) {
                    ret.add(path);
                }
            }
        } finally {
            fis.close();
        }
        return ret;
    }
}
