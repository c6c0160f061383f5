/*
 * Builds a new jar in resultFile by laying a delta jar over a local jar. mergeJarDelta first
 * writes one manifest, taken from the delta if it has one and from the local jar otherwise. It
 * then copies every delta entry and after that the local entries that the delta neither replaced
 * nor marked as removed. The name sets filled during the delta pass are read during the local
 * pass, so the two copyJarEntries calls must run in that order on the same instance. Delta entries
 * ending in ".removed" hold a RemovedJarFile record instead of content and are never copied.
 */
package org.jalvirix.updatesys.client.jardelta;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.jalvirix.updatesys.client.LocalIOException;
import org.jalvirix.updatesys.transport.exchange.RemovedJarFile;
import org.jalvirix.utils.logging2.LogInterface;

public class JarDeltaMerge {
    private final File diffFile;
    private final File localFile;
    private final File resultFile;
    private LogInterface logger;
    /**
     * Copy buffer of 32767 bytes, shared by copyJarEntries and writeManifest of this instance.
     */
    private final byte[] buffer = new byte[0x7FFF];
    /**
     * Defaults to 1 MiB; a value of zero or below makes mergeJarDelta write to the file stream
     * without a BufferedOutputStream.
     */
    private int outputBufferSize = 1024 * 1024;
    /**
     * Paths from .removed records in the delta; local entries are matched against these by exact
     * name.
     */
    private final HashSet<String> removedFiles = new HashSet<String>();
    /**
     * Folder paths from .removed records; local entries are matched against these by prefix.
     */
    private final HashSet<String> removedFolders = new HashSet<String>();

    /**
     * Names of non-directory entries written from the delta; local files with the same name are
     * skipped.
     */
    private final HashSet<String> modifiedFiles = new HashSet<String>();
    /**
     * Kept apart from modifiedFiles so a local directory entry is checked only against delta
     * directory entries.
     */
    private final HashSet<String> modifiedFolders = new HashSet<String>();
    private boolean logUpdates;
    /**
     * May be null; when set, it receives each delta entry name, including .removed records and the
     * manifest.
     */
    private UpdateNotifyInterface callback;

    public JarDeltaMerge(final File diffFile, final File localFile, final File resultFile) {
        this(diffFile, localFile, resultFile, null);
    }

    public JarDeltaMerge(final File diffFile, final File localFile, final File resultFile, UpdateNotifyInterface callback) {
        this.diffFile = diffFile;
        this.localFile = localFile;
        this.resultFile = resultFile;
        this.callback = callback;
    }

    /**
     * Returns the number of non-directory entries written. Skipped entries and directories are not
     * counted, so a delta holding a.class, dir/ and x.removed returns 1. With sourceIsDiff true
     * the pass records names; with false it filters by them.
     */
    public int copyJarEntries(final File sourceFile, final JarOutputStream out, final boolean sourceIsDiff) throws IOException {
        InputStream input = null;
        Enumeration<? extends ZipEntry> entries = null;
        ZipFile sourceJar = null;
        int ret = 0;
        try {
            sourceJar = new ZipFile(sourceFile);

            entries = sourceJar.entries();
            nextEntry: while (entries.hasMoreElements()) {
                try {
                    final ZipEntry zipEntry = entries.nextElement();
                    final String filename = zipEntry.getName();
                    // This is a reference comparison, so logging and the callback fire only when
                    // the caller passes the very File object held in diffFile, as mergeJarDelta
                    // does.
                    if (logger != null && diffFile == sourceFile && isLogUpdates()) {
                        logger.info("Update " + filename);
                    }
                    if (diffFile == sourceFile && callback != null) {
                        callback.onUpdatedJarDiff(filename);
                    }
                    // A .removed entry is decoded here and then dropped, whichever jar it comes
                    // from.
                    if (filename.endsWith(".removed")) {
                        InputStream removedStream = null;
                        RemovedJarFile removeFile = null;
                        try {
                            removedStream = sourceJar.getInputStream(zipEntry);
                            removeFile = RemovedJarFile.readZipEntry(removedStream);
                        } finally {
                            try {
                                removedStream.close();
                            } catch (final Throwable e) {
                            }
                        }

                        // In the local pass the record is read but not stored, so it removes
                        // nothing.
                        if (sourceIsDiff) {
                            if (removeFile.isDirectory()) {
                                removedFolders.add(removeFile.getPath());
                            } else {
                                removedFiles.add(removeFile.getPath());
                            }
                        }
                        // do not add this .removed file to the output jar

                        continue;
                    }
                    // writeManifest already wrote this entry, and a second entry with the same
                    // name would make the output stream throw a ZipException.
                    if ("META-INF/MANIFEST.MF".equals(filename)) {
                        // Manifest was copied before. do not write a manifest from diff or local file now.
                        continue;
                    }
                    if (!sourceIsDiff) {
                        // The match is by prefix: a removed folder "lib/" drops "lib/" and
                        // "lib/a.jar", and a path stored without a trailing slash would also match
                        // siblings such as "library.txt".
                        for (final String s : removedFolders) {
                            if (zipEntry.getName().startsWith(s)) {
                                /**
                                 * This file should be removed because the folder should be removed
                                 */
                                continue nextEntry;
                            }
                        }

                        if (removedFiles.contains(zipEntry.getName())) {
                            /**
                             * This file should be removed
                             */
                            continue;
                        }
                        if (!zipEntry.isDirectory() && modifiedFiles.contains(zipEntry.getName())) {
                            /**
                             * This file was already modified so we do not add the old one
                             */
                            continue;
                        } else if (zipEntry.isDirectory() && modifiedFolders.contains(zipEntry.getName())) {
                            /**
                             * This folder was already modified so we do not add the old one
                             */
                            continue;
                        }
                    } else {
                        // Recording happens before the entry is written, so the local pass sees
                        // every delta name written.
                        if (!zipEntry.isDirectory())
                            modifiedFiles.add(zipEntry.getName());
                        else
                            modifiedFolders.add(zipEntry.getName());
                    }

                    final JarEntry jarEntry = new JarEntry(zipEntry.getName());
                    // Every entry is recompressed with DEFLATED whatever its method in the source,
                    // and the stream computes the CRC.
                    jarEntry.setMethod(JarEntry.DEFLATED);

                    // This is the uncompressed size from the source entry.
                    jarEntry.setSize(zipEntry.getSize());
                    jarEntry.setTime(zipEntry.getTime());
                    jarEntry.setExtra(zipEntry.getExtra());
                    out.putNextEntry(jarEntry);

                    if (!jarEntry.isDirectory()) {
                        input = sourceJar.getInputStream(zipEntry);

                        int len;
                        while ((len = input.read(buffer)) != -1) {
                            if (len > 0) {
                                out.write(buffer, 0, len);
                            }
                        }

                        // Only file entries count toward the result.
                        ++ret;
                    }

                    out.closeEntry();
                } finally {
                    // Close failures are swallowed so that one entry's stream does not stop the
                    // loop.
                    try {
                        input.close();
                    } catch (final Exception e) {
                    }
                }
            }

        } finally {
            try {
                // Closing the source jar always runs, and any error from it is ignored.
                sourceJar.close();
            } catch (final Throwable e) {
            }
        }
        return ret;
    }

    public boolean isLogUpdates() {
        return logUpdates;
    }

    public void setLogUpdates(boolean logUpdates) {
        this.logUpdates = logUpdates;
    }

    public LogInterface getLogger() {
        return logger;
    }

    public int getOutputBufferSize() {
        return outputBufferSize;
    }

    /**
     * Creates resultFile from localFile plus diffFile. The delta file is deleted only after both
     * copy passes finish without throwing.
     */
    public void mergeJarDelta() throws IOException {
        final LogInterface llogger = getLogger();
        if (llogger != null) {
            llogger.info("Merge Jar " + localFile + " + " + diffFile + " = " + resultFile);
        }
        FileOutputStream stream = null;
        JarOutputStream out = null;
        try {
            // An existing result file is removed first, and a failed delete aborts with
            // LocalIOException before anything is written.
            if (resultFile.exists() && !resultFile.delete()) { throw new LocalIOException("Could not delete dest", resultFile.getAbsolutePath()); }

            stream = new FileOutputStream(resultFile);

            final int bufferSize = getOutputBufferSize();
            if (bufferSize > 0) {
                out = new JarOutputStream(new BufferedOutputStream(stream, bufferSize));
            } else {
                out = new JarOutputStream(stream);
            }
            /*
             * Manifest is needed
             */
            if (!writeManifest(out, diffFile)) {

                writeManifest(out, localFile);

            }
            // The delta pass must come first because it fills the removed and modified sets that
            // the local pass filters by.
            int files = copyJarEntries(diffFile, out, true);
            if (llogger != null) {
                llogger.info("Merge Jar:apply delta: " + files);
            }

            files = copyJarEntries(localFile, out, false);
            if (llogger != null) {
                llogger.info("Merge Jar:copy rest: " + files);
            }

            // The return value of delete is not checked.
            diffFile.delete();
            if (llogger != null) {
                llogger.info("Merge Jar delete ok");
            }

        } finally {
            try {
                // Only the removed sets are cleared here, and modifiedFiles and modifiedFolders
                // keep their names after the call.
                removedFiles.clear();
                removedFolders.clear();
            } catch (Throwable e) {

            }

            try {
                // Closing the jar stream writes the zip central directory, so the result is
                // incomplete until this runs.
                out.close();
            } catch (final Exception e) {
            }
            if (llogger != null) {
                llogger.info("Merge Jar close 1");
            }
            try {
                stream.close();
            } catch (final Exception e) {
            }
            if (llogger != null) {
                llogger.info("Merge Jar close 2");
            }
        }
    }

    public void setLogger(final LogInterface logger) {
        this.logger = logger;
    }

    public void setOutputBufferSize(final int outputBufferSize) {
        this.outputBufferSize = outputBufferSize;
    }

    /**
     * Returns false without writing anything when sourceJar has no manifest entry, and true after
     * copying it. It opens its own ZipFile, so the jar is opened again by copyJarEntries.
     */
    private boolean writeManifest(JarOutputStream out, File sourceJar) throws IOException {
        final LogInterface llogger = getLogger();
        ZipFile jarFile = null;
        boolean success;
        try {
            jarFile = new ZipFile(sourceJar);
            ZipEntry sourceEntry = jarFile.getEntry("META-INF/MANIFEST.MF");
            if (sourceEntry == null) { return false; }
            // This is a reference comparison, so logging and the callback fire only when sourceJar
            // is the same object as diffFile.
            if (diffFile == sourceJar) {
                if (llogger != null) {
                    llogger.info("Update Manifest: " + sourceJar);
                }
                if (callback != null) {
                    callback.onUpdatedJarDiff("META-INF/MANIFEST.MF");
                }
            }
            final InputStream input = jarFile.getInputStream(sourceEntry);
            try {
                ZipEntry destEntry = new ZipEntry(sourceEntry.getName());
                // The entry gets the same DEFLATED recompression and metadata copy as in
                // copyJarEntries.
                destEntry.setMethod(ZipEntry.DEFLATED);
                destEntry.setSize(sourceEntry.getSize());
                destEntry.setTime(sourceEntry.getTime());
                destEntry.setExtra(sourceEntry.getExtra());
                out.putNextEntry(destEntry);
                int len;

                while ((len = input.read(buffer)) != -1) {
                    if (len > 0) {
                        out.write(buffer, 0, len);
                    }
                }

                out.closeEntry();
                success = true;
            } finally {
                try {
                    input.close();
                } catch (final Exception e) {
                }
            }
        } finally {
            try {
                // Closing the jar file always runs, even after the early return for a missing
                // manifest.
                jarFile.close();
            } catch (final Exception e) {
            }
        }
        return success;
    }
}
