// Stand-in for the outside utility library: a proxy to connect through (none, HTTP or SOCKS5), with its credentials.
package org.jalvirix.utils.net.httpconnection;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.util.ArrayList;
import java.util.List;

public class HTTPProxy {

    public static enum TYPE {
        NONE,
        DIRECT,
        HTTP,
        SOCKS5
    }

    public static final HTTPProxy NONE = new HTTPProxy(TYPE.NONE, null, 0);

    private final TYPE            type;
    private final String          host;
    private final int             port;
    private String                user;
    private String                pass;
    private boolean               preferNativeImplementation;
    private boolean               connectMethodPrefered;
    private InetAddress           local;

    public HTTPProxy(TYPE type, String host, int port) {
        this.type = type;
        this.host = host;
        this.port = port;
    }

    public HTTPProxy(TYPE type) {
        this(type, null, 0);
    }

    /**
     * a direct connection from the given local address
     */
    public HTTPProxy(InetAddress local) {
        this(TYPE.DIRECT, null, 0);
        this.local = local;
    }

    public InetAddress getLocal() {
        return local;
    }

    public boolean isConnectMethodPrefered() {
        return connectMethodPrefered;
    }

    public void setConnectMethodPrefered(boolean connectMethodPrefered) {
        this.connectMethodPrefered = connectMethodPrefered;
    }

    /**
     * @return the proxy of the stored setting, or null for none
     */
    public static HTTPProxy getHTTPProxy(HTTPProxyStorable storable) {
        if (storable == null || storable.getType() == null) {
            return null;
        }
        if (storable.getType() == TYPE.NONE || storable.getType() == TYPE.DIRECT) {
            return NONE;
        }
        HTTPProxy ret = new HTTPProxy(storable.getType(), storable.getAddress(), storable.getPort());
        ret.user = storable.getUsername();
        ret.pass = storable.getPassword();
        ret.preferNativeImplementation = storable.isPreferNativeImplementation();
        return ret;
    }

    /**
     * @return the stored form of proxy, or null for null
     */
    public static HTTPProxyStorable getStorable(HTTPProxy proxy) {
        if (proxy == null) {
            return null;
        }
        HTTPProxyStorable ret = new HTTPProxyStorable();
        ret.setType(proxy.type);
        ret.setAddress(proxy.host);
        ret.setPort(proxy.port);
        ret.setUsername(proxy.user);
        ret.setPassword(proxy.pass);
        ret.setPreferNativeImplementation(proxy.preferNativeImplementation);
        return ret;
    }

    /**
     * @return the proxies that the JVM's http.proxyHost and socksProxyHost properties name
     */
    public static List<HTTPProxy> getFromSystemProperties() {
        List<HTTPProxy> ret = new ArrayList<HTTPProxy>();
        String host = System.getProperty("http.proxyHost");
        if (host != null && host.length() > 0) {
            ret.add(new HTTPProxy(TYPE.HTTP, host, Integer.parseInt(System.getProperty("http.proxyPort", "8080"))));
        }
        host = System.getProperty("socksProxyHost");
        if (host != null && host.length() > 0) {
            ret.add(new HTTPProxy(TYPE.SOCKS5, host, Integer.parseInt(System.getProperty("socksProxyPort", "1080"))));
        }
        return ret;
    }

    /**
     * the registry is not read by this stand-in
     */
    public static List<HTTPProxy> getWindowsRegistryProxies() {
        return new ArrayList<HTTPProxy>();
    }

    public Proxy toProxy() {
        switch (type) {
        case HTTP:
            return new Proxy(Proxy.Type.HTTP, new InetSocketAddress(host, port));
        case SOCKS5:
            return new Proxy(Proxy.Type.SOCKS, new InetSocketAddress(host, port));
        default:
            return Proxy.NO_PROXY;
        }
    }

    public boolean isDirect() {
        return type == TYPE.DIRECT;
    }

    public boolean isNone() {
        return type == TYPE.NONE;
    }

    public TYPE getType() {
        return type;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getPass() {
        return pass;
    }

    public void setPass(String pass) {
        this.pass = pass;
    }

    public boolean isPreferNativeImplementation() {
        return preferNativeImplementation;
    }

    public void setPreferNativeImplementation(boolean preferNativeImplementation) {
        this.preferNativeImplementation = preferNativeImplementation;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof HTTPProxy)) {
            return false;
        }
        HTTPProxy o = (HTTPProxy) obj;
        return type == o.type && port == o.port && String.valueOf(host).equals(String.valueOf(o.host)) && String.valueOf(user).equals(String.valueOf(o.user)) && String.valueOf(pass).equals(String.valueOf(o.pass));
    }

    @Override
    public int hashCode() {
        return type.hashCode() ^ String.valueOf(host).hashCode() ^ port;
    }

    @Override
    public String toString() {
        return type == TYPE.NONE ? "NONE" : type + ":" + host + ":" + port;
    }
}
