// Stand-in for the outside utility library: file and stream reading and writing.
package org.jalvirix.utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

public class IO {

    public static void copyFile(File src, File dst) throws IOException {
        if (dst.getParentFile() != null) {
            dst.getParentFile().mkdirs();
        }
        InputStream is = new FileInputStream(src);
        try {
            OutputStream os = new FileOutputStream(dst);
            try {
                readStream(-1, is, os);
            } finally {
                os.close();
            }
        } finally {
            is.close();
        }
    }

    public static void copyFolderRecursive(final File src, final File dest, final boolean overwriteFiles) throws IOException {
        Files.walkThroughStructure(new Files.AbstractHandler<IOException>() {

            @Override
            public void onFile(File f) throws IOException {
                File dst = new File(dest, Files.getRelativePath(src, f));
                if (f.isDirectory()) {
                    dst.mkdirs();
                } else if (overwriteFiles || !dst.exists()) {
                    copyFile(f, dst);
                }
            }
        }, src);
    }

    public static byte[] readFile(File file) throws IOException {
        InputStream is = new FileInputStream(file);
        try {
            return readStream(-1, is);
        } finally {
            is.close();
        }
    }

    public static String readFileToString(File file) throws IOException {
        return new String(readFile(file), "UTF-8");
    }

    public static String readFileToTrimmedString(File file) throws IOException {
        return readFileToString(file).trim();
    }

    /**
     * reads the stream to its end, at most maxSize bytes when maxSize is not negative
     */
    public static byte[] readStream(int maxSize, InputStream is) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        readStream(maxSize, is, bos);
        return bos.toByteArray();
    }

    private static void readStream(long maxSize, InputStream is, OutputStream os) throws IOException {
        byte[] buffer = new byte[32767];
        long done = 0;
        int len;
        while ((maxSize < 0 || done < maxSize) && (len = is.read(buffer, 0, maxSize < 0 ? buffer.length : (int) Math.min(buffer.length, maxSize - done))) >= 0) {
            os.write(buffer, 0, len);
            done += len;
        }
    }

    public static byte[] readURL(URL url, int maxSize) throws IOException {
        if (url == null) {
            throw new IOException("No such resource");
        }
        InputStream is = url.openStream();
        try {
            return readStream(maxSize, is);
        } finally {
            is.close();
        }
    }

    /**
     * writes data to a temporary file beside file, then moves it into place
     */
    public static void secureWrite(File file, byte[] data) throws IOException {
        File tmp = new File(file.getAbsolutePath() + ".tmp");
        writeToFile(tmp, data);
        if (file.exists() && !file.delete()) {
            tmp.delete();
            throw new IOException("Could not overwrite " + file);
        }
        if (!tmp.renameTo(file)) {
            throw new IOException("Could not write " + file);
        }
    }

    public static void writeStringToFile(File file, String string) throws IOException {
        writeStringToFile(file, string, false);
    }

    public static void writeStringToFile(File file, String string, boolean append) throws IOException {
        write(file, string.getBytes("UTF-8"), append);
    }

    public static void writeToFile(File file, byte[] data) throws IOException {
        write(file, data, false);
    }

    private static void write(File file, byte[] data, boolean append) throws IOException {
        if (file.getParentFile() != null) {
            file.getParentFile().mkdirs();
        }
        OutputStream os = new FileOutputStream(file, append);
        try {
            os.write(data);
        } finally {
            os.close();
        }
    }
}
