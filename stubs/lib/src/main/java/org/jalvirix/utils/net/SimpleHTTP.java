// Stand-in for the outside utility library: a plain HTTP GET client.
package org.jalvirix.utils.net;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class SimpleHTTP {

    private int connectTimeout = 15000;
    private int readTimeout    = 30000;

    /**
     * @param progress
     *            may be null
     * @param maxSize
     *            the most bytes to read; -1 for no limit
     * @return the body of a 2xx answer
     */
    public byte[] download(URL url, DownloadProgress progress, long maxSize) throws IOException, InterruptedException {
        HttpURLConnection con = (HttpURLConnection) url.openConnection();
        con.setConnectTimeout(connectTimeout);
        con.setReadTimeout(readTimeout);
        try {
            int code = con.getResponseCode();
            if (code < 200 || code >= 300) {
                throw new IOException("Response code " + code + " for " + url);
            }
            if (progress != null) {
                progress.setTotal(con.getContentLengthLong());
            }
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            InputStream is = con.getInputStream();
            try {
                byte[] buffer = new byte[32767];
                int len;
                while ((len = is.read(buffer)) >= 0) {
                    if (Thread.interrupted()) {
                        throw new InterruptedException();
                    }
                    if (maxSize >= 0 && bos.size() + len > maxSize) {
                        throw new IOException("More than " + maxSize + " bytes: " + url);
                    }
                    bos.write(buffer, 0, len);
                    if (progress != null) {
                        progress.increaseLoaded(len);
                    }
                }
            } finally {
                is.close();
            }
            return bos.toByteArray();
        } finally {
            con.disconnect();
        }
    }

    public void setConnectTimeout(int connectTimeout) {
        this.connectTimeout = connectTimeout;
    }

    public void setReadTimeout(int readTimeout) {
        this.readTimeout = readTimeout;
    }
}
