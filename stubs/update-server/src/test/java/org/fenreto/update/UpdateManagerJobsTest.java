package org.fenreto.update;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jalvirix.standin.updateserver.StandInUpdateServer;
import org.jalvirix.storage.config.JsonConfig;
import org.jalvirix.utils.Application;
import org.jalvirix.utils.Files;
import org.jalvirix.utils.IO;
import org.jalvirix.utils.encoding.Base64;
import org.jalvirix.utils.net.httpconnection.HTTPProxy;
import org.fenreto.update.launcher.SecondLevelLauncher;
import org.fenreto.updatev2.UpdateCallbackInterface;
import org.fenreto.updatev2.UpdateSettings;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Jobs of the update manager as the program creates it (SecondLevelLauncher.UPDATE_MANAGER) against the stand-in
 * update server, without a screen: extensions, the application's handler, the interval checker and proxies. All
 * requests go through a small HTTP proxy on this machine that the custom proxy list of the connection settings names.
 */
public class UpdateManagerJobsTest {
    @TempDir
    static File                        tmp;
    private static File                data;
    private static StandInUpdateServer server;
    private static TestProxy           proxy;

    @BeforeAll
    static void start() throws Exception {
        System.setProperty("java.awt.headless", "true");
        // a question on the console gets no answer (and leaves the test runner's input alone)
        System.setIn(new java.io.ByteArrayInputStream(new byte[0]));
        data = new File(tmp, "data");
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
        kpg.initialize(2048);
        KeyPair kp = kpg.generateKeyPair();
        IO.writeToFile(new File(data, "private.der"), kp.getPrivate().getEncoded());
        IO.writeStringToFile(new File(data, "MyApp/settings.json"), "{\"ids\":[\"ext1\",\"ext2\"]}");
        IO.writeStringToFile(new File(data, "MyApp/1/plugins/a.txt"), "plugin v1");
        IO.writeStringToFile(new File(data, "MyApp/2/plugins/a.txt"), "plugin v2");
        IO.writeStringToFile(new File(data, "MyApp/2/extensions/e1/x.txt"), "ext");
        IO.writeStringToFile(new File(data, "MyApp/2/extensions/e1.serverOptions"), "{\"parentIDList\":[\"ext1\"]}");
        server = new StandInUpdateServer(data, 0);
        server.start();
        proxy = new TestProxy();
        Files.deleteRecursiv(Application.getResource("cfg"));
        String pac = "function FindProxyForURL(url, host) { return \"PROXY 127.0.0.1:" + proxy.port + "\"; }";
        write("cfg/updateclient/Setup.json", "{\"applicationidentifier\":\"MyApp\",\"updateridentifier\":\"MyUpdater\",\"publicsignaturekey\":\"" + Base64.encodeToString(kp.getPublic().getEncoded(), false) + "\",\"updateservers\":[\"http://127.0.0.1:" + server.getPort() + "/\"]}");
        write("cfg/org.fenreto.updatev2.UpdateSettings.json", "{\"donotasktodownloademergencyupdates\":true,\"donotasktoinstallplugins\":true,\"autoupdatecheckenabled\":true,\"updateinterval\":1500}");
        write("cfg/org.fenreto.settings.InternetConnectionSettings.json", "{\"customproxylist\":[{\"pac\":true,\"proxy\":{\"type\":\"HTTP\",\"address\":\"pac://" + URLEncoder.encode(pac, "UTF-8") + "\"}}]}");
        for (String s : new String[] { "plugins", "extensions", "logs", "tmp", "update" }) {
            Files.deleteRecursiv(Application.getResource(s));
        }
        write("plugins/a.txt", "plugin v1");
        write("update/versioninfo/MyApp/rev", "1");
        SecondLevelLauncher.UPDATE_MANAGER = new UpdateManager(JsonConfig.create(UpdateSettings.class));
    }

    @AfterAll
    static void stop() throws Exception {
        server.stop();
        proxy.socket.close();
    }

    @BeforeEach
    void defaultHandler() {
        SecondLevelLauncher.UPDATE_MANAGER.setHandler(null);
        proxy.user = null;
    }

    private static void write(String rel, String text) throws Exception {
        File f = Application.getResource(rel);
        f.getParentFile().mkdirs();
        IO.writeStringToFile(f, text);
    }

    @Test
    void extensionsInstallUninstallAndOptionalsList() throws Exception {
        revision1();
        UpdateManager m = SecondLevelLauncher.UPDATE_MANAGER;
        assertArrayEquals(new String[] { "ext1", "ext2" }, m.getOptionalsList());
        m.installExtension("ext1");
        assertEquals("ext", IO.readFileToString(Application.getResource("extensions/e1/x.txt")));
        assertTrue(m.isExtensionInstalled("ext1"));
        assertEquals("plugin v2", IO.readFileToString(Application.getResource("plugins/a.txt")));
        m.uninstallExtension("ext1");
        assertFalse(Application.getResource("extensions/e1/x.txt").exists());
        assertFalse(m.isExtensionInstalled("ext1"));
        assertTrue(m.getRequestedInstalls().isEmpty() && m.getRequestedUnInstalls().isEmpty());
        assertTrue(proxy.requests.toString().contains("/pkg?"), proxy.requests.toString());
    }

    /**
     * the application back at revision 1
     */
    private static void revision1() throws Exception {
        write("plugins/a.txt", "plugin v1");
        write("update/versioninfo/MyApp/rev", "1");
    }

    private static String plugin() throws Exception {
        return IO.readFileToString(Application.getResource("plugins/a.txt"));
    }

    @Test
    void handlerGetsTextsProgressQuestionsResultsAndProxies() throws Exception {
        revision1();
        UpdateManager m = SecondLevelLauncher.UPDATE_MANAGER;
        List<String> calls = new ArrayList<String>();
        m.setHandler(recorder(calls, false));
        m.runUpdateCheck(true);
        m.waitForUpdate();
        assertEquals("plugin v2", plugin());
        for (String c : new String[] { "doContinueLoopStarted", "updateGuiText", "updateGuiProgress", "selectProxy", "onResults" }) {
            assertTrue(calls.contains(c), c + " " + calls);
        }
    }

    @Test
    void throwingHandlerFallsBackToTheDefaultHandler() throws Exception {
        revision1();
        UpdateManager m = SecondLevelLauncher.UPDATE_MANAGER;
        List<String> calls = new ArrayList<String>();
        m.setHandler(recorder(calls, true));
        m.runUpdateCheck(true);
        m.waitForUpdate();
        assertTrue(calls.contains("onResults"), calls.toString());
        assertEquals("plugin v2", plugin());
    }

    @Test
    void proxyAuthenticationAskedFromTheHandler() throws Exception {
        revision1();
        proxy.user = "u";
        proxy.requests.clear();
        SecondLevelLauncher.UPDATE_MANAGER.setHandler(recorder(new ArrayList<String>(), false));
        SecondLevelLauncher.UPDATE_MANAGER.runUpdateCheck(true);
        SecondLevelLauncher.UPDATE_MANAGER.waitForUpdate();
        assertEquals("plugin v2", plugin());
        assertTrue(proxy.requests.contains("407") && proxy.requests.toString().contains("/pkg?"), proxy.requests.toString());
    }

    @Test
    void intervalCheckerChecksAgainUntilStopped() throws Exception {
        UpdateManager m = SecondLevelLauncher.UPDATE_MANAGER;
        List<String> calls = new ArrayList<String>();
        m.setHandler(recorder(calls, false));
        m.startIntervalChecker();
        Thread.sleep(5000);
        m.stopIntervalChecker();
        m.waitForUpdate();
        int checks = Collections.frequency(calls, "doContinueLoopStarted");
        assertTrue(checks >= 2, calls.toString());
        Thread.sleep(3000);
        assertEquals(checks, Collections.frequency(calls, "doContinueLoopStarted"));
    }

    /**
     * the application, launched, has the update manager check (in a JVM of its own, as the restart ends it): an update
     * of a file that needs a restart restarts the updater with -update, which installs it
     */
    @Test
    void launchedApplicationRestartsTheUpdaterWithUpdate() throws Exception {
        IO.writeStringToFile(new File(data, "Restart/1/Core.txt"), "core v1");
        IO.writeStringToFile(new File(data, "Restart/2/Core.txt"), "core v2");
        File root = new File(tmp, "launched");
        String setup = IO.readFileToString(Application.getResource("cfg/updateclient/Setup.json")).replace("MyApp", "Restart");
        IO.writeStringToFile(new File(root, "cfg/updateclient/Setup.json"), setup);
        IO.writeStringToFile(new File(root, "cfg/org.fenreto.updatev2.UpdateSettings.json"), "{\"donotasktodownloademergencyupdates\":true,\"donotasktoinstallemergencyupdates\":true}");
        IO.writeStringToFile(new File(root, "Core.txt"), "core v1");
        IO.writeStringToFile(new File(root, "update/versioninfo/Restart/rev"), "1");
        // the updater installed beside the application, as the build makes it
        File jar = new File(SecondLevelLauncher.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        java.nio.file.Files.copy(new File(jar.getParentFile(), "FenreTo.jar").toPath(), new File(root, "FenreTo.jar").toPath());
        File out = new File(tmp, "launched.log");
        ProcessBuilder pb = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"), Launched.class.getName());
        pb.environment().remove("DISPLAY");
        assertEquals(0, pb.directory(root).redirectErrorStream(true).redirectOutput(out).start().waitFor());
        for (int i = 0; i < 300 && !"2".equals(IO.readFileToString(new File(root, "update/versioninfo/Restart/rev")).trim()); i++) {
            Thread.sleep(200);
        }
        String log = IO.readFileToString(out);
        assertTrue(log.contains("-update") && log.contains("Restart: ["), log);
        assertEquals("core v2", IO.readFileToString(new File(root, "Core.txt")));
        assertEquals("2", IO.readFileToString(new File(root, "update/versioninfo/Restart/rev")).trim());
    }

    /**
     * plays the application that has launched the updater
     */
    public static class Launched {
        public static void main(String[] args) throws Exception {
            UpdateManager m = new UpdateManager(JsonConfig.create(UpdateSettings.class));
            m.setLaunchState(LaunchState.LAUNCHED);
            m.runUpdateCheck(true);
            m.waitForUpdate();
        }
    }

    /**
     * a handler that records what it is told and gives each question the default handler's answer
     */
    private static UpdateCallbackInterface recorder(final List<String> calls, final boolean fail) {
        return (UpdateCallbackInterface) Proxy.newProxyInstance(UpdateManagerJobsTest.class.getClassLoader(), new Class<?>[] { UpdateCallbackInterface.class }, new InvocationHandler() {
            private final DefaultCallbackHandler def = new DefaultCallbackHandler(SecondLevelLauncher.UPDATE_MANAGER);

            public Object invoke(Object p, java.lang.reflect.Method method, Object[] args) throws Throwable {
                synchronized (calls) {
                    calls.add(method.getName());
                }
                if (fail && !method.getName().equals("isRunning") && !method.getName().equals("setRunning")) {
                    throw new IllegalStateException("handler fails");
                }
                if (method.getName().equals("selectProxy")) {
                    return Collections.singletonList(new HTTPProxy(HTTPProxy.TYPE.HTTP, "127.0.0.1", proxy.port));
                }
                if (method.getName().equals("updateProxyAuth")) {
                    HTTPProxy ret = new HTTPProxy(HTTPProxy.TYPE.HTTP, "127.0.0.1", proxy.port);
                    ret.setUser("u");
                    ret.setPass("p");
                    return ret;
                }
                return method.invoke(def, args);
            }
        });
    }

    /**
     * a small HTTP proxy on this machine: passes GET requests on and keeps their URLs; asks for Basic authentication
     * while user is set
     */
    static class TestProxy extends Thread {
        final ServerSocket          socket;
        final int                   port;
        final List<String>          requests = Collections.synchronizedList(new ArrayList<String>());
        volatile String             user;

        TestProxy() throws Exception {
            socket = new ServerSocket(0, 50, java.net.InetAddress.getByName("127.0.0.1"));
            port = socket.getLocalPort();
            setDaemon(true);
            start();
        }

        public void run() {
            while (!socket.isClosed()) {
                try {
                    final Socket s = socket.accept();
                    new Thread() {
                        public void run() {
                            try {
                                serve(s);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }.start();
                } catch (Exception e) {
                    return;
                }
            }
        }

        private void serve(Socket s) throws Exception {
            InputStream in = s.getInputStream();
            OutputStream out = s.getOutputStream();
            List<String> lines = new ArrayList<String>();
            StringBuilder sb = new StringBuilder();
            int c;
            while ((c = in.read()) >= 0) {
                if (c == '\n') {
                    if (sb.length() == 0) {
                        break;
                    }
                    lines.add(sb.toString());
                    sb.setLength(0);
                } else if (c != '\r') {
                    sb.append((char) c);
                }
            }
            String auth = null, range = null;
            for (String l : lines) {
                if (l.toLowerCase().startsWith("proxy-authorization:")) {
                    auth = l.substring(20).trim();
                } else if (l.toLowerCase().startsWith("range:")) {
                    range = l.substring(6).trim();
                }
            }
            String u = user;
            if (u != null && !("Basic " + Base64.encodeToString((u + ":p").getBytes("UTF-8"), false)).equals(auth)) {
                requests.add("407");
                out.write("HTTP/1.1 407 Proxy Authentication Required\r\nProxy-Authenticate: Basic realm=\"test\"\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes("UTF-8"));
                s.close();
                return;
            }
            String url = lines.get(0).split(" ")[1];
            requests.add(url);
            // Every request is fetched again with GET, copying only its Range header, whatever
            // method, other headers or body the client sent. A full HTTP proxy forwards all of
            // these. A CONNECT request fails here when its target is parsed as a URL, where a
            // proxy would open a tunnel.
            HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection(java.net.Proxy.NO_PROXY);
            if (range != null) {
                con.setRequestProperty("Range", range);
            }
            int code = con.getResponseCode();
            InputStream body = code < 400 ? con.getInputStream() : con.getErrorStream();
            // The status line always carries the reason phrase X, and each forwarded header keeps
            // only its first value. A real proxy passes on the server's reason phrase and every
            // value of a repeated header.
            StringBuilder head = new StringBuilder("HTTP/1.1 " + code + " X\r\nConnection: close\r\n");
            for (java.util.Map.Entry<String, List<String>> e : con.getHeaderFields().entrySet()) {
                if (e.getKey() != null && !e.getKey().equalsIgnoreCase("connection") && !e.getKey().equalsIgnoreCase("transfer-encoding")) {
                    head.append(e.getKey()).append(": ").append(e.getValue().get(0)).append("\r\n");
                }
            }
            out.write(head.append("\r\n").toString().getBytes("UTF-8"));
            if (body != null) {
                byte[] buf = new byte[8192];
                for (int n; (n = body.read(buf)) > 0;) {
                    out.write(buf, 0, n);
                }
            }
            s.close();
        }
    }
}
