// Stand-in for the outside utility library: one HTTP request through a proxy, on the JDK's HttpURLConnection.
package org.jalvirix.utils.net.httpconnection;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;

import org.jalvirix.utils.encoding.Base64;

public class HTTPConnection {

    private final HttpURLConnection connection;
    private final URL               url;
    private int                     responseCode = -1;

    public HTTPConnection(URL url, HTTPProxy proxy) throws IOException {
        this.url = url;
        this.connection = (HttpURLConnection) url.openConnection(proxy == null ? java.net.Proxy.NO_PROXY : proxy.toProxy());
        this.connection.setInstanceFollowRedirects(true);
        if (proxy != null && proxy.getUser() != null) {
            setRequestProperty("Proxy-Authorization", "Basic " + Base64.encodeToString((proxy.getUser() + ":" + proxy.getPass()).getBytes("UTF-8"), false));
        }
    }

    public void setConnectTimeout(int ms) {
        connection.setConnectTimeout(ms);
    }

    public void setReadTimeout(int ms) {
        connection.setReadTimeout(ms);
    }

    public void setRequestProperty(String key, String value) {
        connection.setRequestProperty(key, value);
    }

    public void connect() throws IOException {
        connection.connect();
        responseCode = connection.getResponseCode();
    }

    public int getResponseCode() {
        return responseCode;
    }

    public String getResponseMessage() {
        try {
            return connection.getResponseMessage();
        } catch (IOException e) {
            return null;
        }
    }

    public String getHeaderField(String key) {
        return connection.getHeaderField(key);
    }

    /**
     * @return the values of the header, case-insensitive, or null
     */
    public List<String> getHeaderFields(String key) {
        for (Map.Entry<String, List<String>> e : connection.getHeaderFields().entrySet()) {
            if (e.getKey() != null && e.getKey().equalsIgnoreCase(key)) {
                return e.getValue();
            }
        }
        return null;
    }

    public long getContentLength() {
        return connection.getContentLengthLong();
    }

    public InputStream getInputStream() throws IOException {
        return connection.getInputStream();
    }

    public void disconnect() {
        connection.disconnect();
    }

    @Override
    public String toString() {
        return "GET " + url + " -> " + responseCode + " " + connection.getHeaderFields();
    }
}
