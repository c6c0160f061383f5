/*
 * Reads and writes a one-line removal marker of the form 'D,path' or 'F,path' for a directory or
 * file; createRemoveFile produces exactly the text that readZipEntry parses.
 */
package org.jalvirix.updatesys.transport.exchange;

import java.io.IOException;
import java.io.InputStream;

import org.jalvirix.utils.IO;
import org.jalvirix.utils.Regex;

public class RemovedJarFile {
    public static RemovedJarFile readZipEntry(InputStream is) throws IOException {

        final String removeFile = new String(IO.readStream(2048, is), "UTF-8");
        // Only the first match row is used, and the type letter must be followed directly by a
        // comma.
        final String[] parse = new Regex(removeFile, "(D|F),(.+)").getRow(0);
        if ("D".equals(parse[0])) {
            return new RemovedJarFile(false, parse[1]);
        } else if ("F".equals(parse[0])) {
            return new RemovedJarFile(true, parse[1]);
        } else {
            throw new IOException("Unknown format: " + removeFile);
        }

    }

    private final boolean file;

    private final String  path;

    /**
     * The path is kept without a trailing slash, and getPath adds it back for directories: new
     * RemovedJarFile(false, "lib/") stores lib, writes 'D,lib' and returns lib/.
     */
    public RemovedJarFile(boolean isFile, String rel) {
        file = isFile;
        if (rel.endsWith("/")) {
            rel = rel.substring(0, rel.length() - 1);
        }
        this.path = rel;
    }

    public byte[] createRemoveFile() throws IOException {
        final StringBuilder sb = new StringBuilder();
        if (isDirectory()) {
            sb.append("D,");
        } else {
            sb.append("F,");
        }
        sb.append(path);
        return sb.toString().getBytes("UTF-8");

    }

    public String getPath() {
        if (isDirectory() && !path.endsWith("/")) {
            return path + "/";
        } else {
            return path;
        }
    }

    public boolean isDirectory() {
        return !file;
    }
}
