// Stand-in for the outside utility library: hex digests of files, strings and bytes.
package org.jalvirix.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Hash {

    public static String getBytesHash(byte[] data, String algorithm) {
        try {
            return toHex(MessageDigest.getInstance(algorithm).digest(data));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public static String getFileHash(File file, String algorithm) {
        if (file == null || !file.isFile()) {
            return null;
        }
        try {
            MessageDigest md = MessageDigest.getInstance(algorithm);
            InputStream is = new FileInputStream(file);
            try {
                byte[] buffer = new byte[32767];
                int len;
                while ((len = is.read(buffer)) >= 0) {
                    md.update(buffer, 0, len);
                }
            } finally {
                is.close();
            }
            return toHex(md.digest());
        } catch (IOException e) {
            return null;
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public static String getMD5(File f) {
        return getFileHash(f, "MD5");
    }

    public static String getMD5(String s) {
        try {
            return getBytesHash(s.getBytes("UTF-8"), "MD5");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    public static String getSHA256(File f) {
        return getFileHash(f, "SHA-256");
    }

    public static String getSHA256(byte[] data) {
        return getBytesHash(data, "SHA-256");
    }

    private static String toHex(byte[] digest) {
        StringBuilder sb = new StringBuilder();
        for (byte b : digest) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }
}
