// Stand-in for the outside utility library: writes files into a zip file.
package org.jalvirix.utils.zip;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ZipIOWriter {

    private final ZipOutputStream zos;

    public ZipIOWriter(File zipFile) throws FileNotFoundException {
        zos = new ZipOutputStream(new FileOutputStream(zipFile));
    }

    /**
     * adds file as the entry fullPath
     * 
     * @param compress
     *            deflate the entry, else store it
     */
    public void addFile(File file, boolean compress, String fullPath) throws ZipIOException {
        try {
            ZipEntry entry = new ZipEntry(fullPath.replace('\\', '/'));
            zos.setLevel(compress ? 9 : 0);
            zos.putNextEntry(entry);
            InputStream is = new FileInputStream(file);
            try {
                byte[] buffer = new byte[32767];
                int len;
                while ((len = is.read(buffer)) >= 0) {
                    zos.write(buffer, 0, len);
                }
            } finally {
                is.close();
            }
            zos.closeEntry();
        } catch (IOException e) {
            throw new ZipIOException("Could not add " + file, e);
        }
    }

    public void close() throws ZipIOException {
        try {
            zos.close();
        } catch (IOException e) {
            throw new ZipIOException("Could not close zip", e);
        }
    }
}
