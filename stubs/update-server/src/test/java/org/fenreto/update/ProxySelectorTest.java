package org.fenreto.update;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.Arrays;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.jalvirix.utils.Application;
import org.jalvirix.utils.IO;
import org.jalvirix.utils.net.httpconnection.HTTPProxy;
import org.junit.jupiter.api.Test;

/**
 * The order of the proxies the updater tries: the custom entries of the connection settings that are on and whose
 * filter lets the host pass (a PAC URL evaluated), the system-property proxy, direct; a proxy that worked is used
 * alone.
 */
public class ProxySelectorTest {

    @Test
    void customPacSystemPropertyAndDirectInOrderThenTheWorkingOneAlone() throws Exception {
        HttpServer pac = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        pac.createContext("/proxy.pac", new HttpHandler() {
            public void handle(HttpExchange ex) throws java.io.IOException {
                byte[] b = "function FindProxyForURL(url, host) { return host == 'a.example' ? 'PROXY 127.0.0.1:3001' : 'DIRECT'; }".getBytes("UTF-8");
                ex.sendResponseHeaders(200, b.length);
                ex.getResponseBody().write(b);
                ex.close();
            }
        });
        pac.start();
        try {
            File cfg = Application.getResource("cfg/org.fenreto.settings.InternetConnectionSettings.json");
            cfg.getParentFile().mkdirs();
            IO.writeStringToFile(cfg, "{\"customproxylist\":[" //
                    + "{\"enabled\":false,\"proxy\":{\"type\":\"HTTP\",\"address\":\"127.0.0.1\",\"port\":3000}}," //
                    + "{\"pac\":true,\"proxy\":{\"type\":\"HTTP\",\"address\":\"http://127.0.0.1:" + pac.getAddress().getPort() + "/proxy.pac\"}}," //
                    + "{\"filter\":{\"type\":\"WHITELIST\",\"entries\":[\"b.example\"]},\"proxy\":{\"type\":\"HTTP\",\"address\":\"127.0.0.1\",\"port\":3002}}," //
                    + "{\"proxy\":{\"type\":\"HTTP\",\"address\":\"127.0.0.1\",\"port\":3003,\"username\":\"u\"}}]}");
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", "3004");
            ProxySelector ps = ProxySelector.getInstance();
            HTTPProxy p1 = new HTTPProxy(HTTPProxy.TYPE.HTTP, "127.0.0.1", 3001);
            HTTPProxy p3 = new HTTPProxy(HTTPProxy.TYPE.HTTP, "127.0.0.1", 3003);
            p3.setUser("u");
            HTTPProxy p4 = new HTTPProxy(HTTPProxy.TYPE.HTTP, "127.0.0.1", 3004);
            assertEquals(Arrays.asList(p1, p3, p4, HTTPProxy.NONE), ps.getProxies(new URL("http://a.example/x")));
            ps.onSuccess(new URL("http://a.example/x"), p3);
            assertEquals(Arrays.asList(p3), ps.getProxies(new URL("http://c.example/x")));
        } finally {
            pac.stop(0);
        }
    }
}
