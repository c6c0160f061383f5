package org.jalvirix.update.exchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPOutputStream;

public class UpdateUtils {

    /**
     * @return the UTF-8 bytes of string, gzipped
     */
    public static byte[] zipToBytes(String string) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        GZIPOutputStream gzip = new GZIPOutputStream(bos);
        gzip.write(string.getBytes("UTF-8"));
        gzip.close();
        return bos.toByteArray();
    }
}
