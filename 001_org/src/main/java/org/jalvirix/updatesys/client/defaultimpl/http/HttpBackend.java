package org.jalvirix.updatesys.client.defaultimpl.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

import org.jalvirix.utils.net.BasicHTTP.BadRangeResponse;
import org.jalvirix.utils.net.BasicHTTP.InvalidResponseCode;
import org.jalvirix.utils.net.DownloadProgress;
import org.jalvirix.utils.net.httpconnection.HTTPConnection;
import org.jalvirix.utils.net.httpconnection.HTTPProxy;

/**
 * Runs the GET requests of one HttpClientImpl call through the proxy set last, with the client's timeouts. Keeps the
 * current connection, so it can be read after a failure or disconnected by cancel.
 */
public class HttpBackend {
    private final HttpClientImpl    client;
    private volatile HTTPConnection connection;
    private HTTPProxy               proxy;

    public HttpBackend(HttpClientImpl client) {
        this.client = client;
    }

    public int getConnectTimeout() {
        return client.getSettings().getConnectTimeout();
    }

    public int getReadTimeout() {
        return client.getSettings().getReadTimeout();
    }

    public HTTPConnection getConnection() {
        return connection;
    }

    public HTTPProxy getProxy() {
        return proxy;
    }

    public void setProxy(HTTPProxy proxy) {
        this.proxy = proxy;
    }

    /**
     * @return the whole answer
     */
    public byte[] download(URL url, DownloadProgress progress, long maxSize) throws IOException, InterruptedException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        download(url, progress, maxSize, bos, 0);
        return bos.toByteArray();
    }

    /**
     * Writes the answer to out. With resumePosition > 0 only the bytes from there on are asked for; an answer that does
     * not start there throws BadRangeResponse. Any answer but 200 or 206 throws InvalidResponseCode.
     *
     * @param maxSize
     *            the most bytes to load, -1 for any
     */
    public void download(URL url, DownloadProgress progress, long maxSize, OutputStream out, long resumePosition) throws IOException, InterruptedException {
        HTTPConnection con = new HTTPConnection(url, proxy);
        connection = con;
        con.setConnectTimeout(getConnectTimeout());
        con.setReadTimeout(getReadTimeout());
        if (resumePosition > 0) {
            con.setRequestProperty("Range", "bytes=" + resumePosition + "-");
        }
        try {
            con.connect();
            int code = con.getResponseCode();
            if (resumePosition > 0 && (code == 200 || code == 416)) {
                throw new BadRangeResponse(con);
            }
            if (code != 200 && code != 206) {
                throw new InvalidResponseCode(con);
            }
            long loaded = resumePosition;
            if (progress != null) {
                progress.setLoaded(loaded);
                if (con.getContentLength() >= 0) {
                    progress.setTotal(resumePosition + con.getContentLength());
                }
            }
            InputStream is = con.getInputStream();
            try {
                byte[] buffer = new byte[32767];
                int len;
                while ((len = is.read(buffer)) != -1) {
                    if (Thread.currentThread().isInterrupted()) {
                        throw new InterruptedException();
                    }
                    if (len > 0) {
                        loaded += len;
                        if (maxSize > 0 && loaded > maxSize) {
                            throw new IOException("Max size exceeded: " + maxSize);
                        }
                        out.write(buffer, 0, len);
                        if (progress != null) {
                            progress.onBytesLoaded(buffer, len);
                            progress.increaseLoaded(len);
                        }
                    }
                }
            } finally {
                is.close();
            }
        } finally {
            con.disconnect();
        }
    }

}
