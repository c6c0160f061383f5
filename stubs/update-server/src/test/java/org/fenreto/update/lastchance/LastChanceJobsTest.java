package org.fenreto.update.lastchance;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.URL;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Permission;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import javax.tools.ToolProvider;

import org.jalvirix.standin.updateserver.StandInUpdateServer;
import org.jalvirix.updatesys.client.DefaultPathBuilder;
import org.jalvirix.updatesys.client.UpdateClient;
import org.jalvirix.updatesys.client.lastchance.LastChance;
import org.jalvirix.updatesys.client.lastchance.RemovableClassLoader;
import org.jalvirix.utils.Application;
import org.jalvirix.utils.Files;
import org.jalvirix.utils.IO;
import org.jalvirix.utils.encoding.Base64;
import org.fenreto.update.SelfUpdateClient;
import org.fenreto.update.UpdateManager;
import org.fenreto.update.launcher.SecondLevelLauncher;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

/**
 * Last-chance recovery against the stand-in update server, started as the updater starts (SecondLevelLauncher.runMain)
 * without a screen. The java -jar path ends the program through ShutdownController's System.exit, which is refused here
 * (also for the runs still going on after the test) so the tests go on.
 */
public class LastChanceJobsTest {
    @TempDir
    static File                        tmp;
    private static File                data;
    private static StandInUpdateServer server;
    private static String              publicKey;
    private static java.security.PublicKey pub;
    private static File                rescueJar;
    private static File                hooksJar;

    @BeforeAll
    static void setUp() throws Exception {
        System.setProperty("java.awt.headless", "true");
        System.setSecurityManager(new SecurityManager() {
            // Every permission is granted here. The default SecurityManager.checkPermission
            // instead throws for any permission the installed policy does not grant.
            @Override
            public void checkPermission(Permission perm) {
            }

            // System.exit is refused only while ShutdownController is on the calling stack, and
            // every other exit goes through. The default checkExit instead checks the exitVM
            // runtime permission against the policy.
            @Override
            public void checkExit(int status) {
                for (StackTraceElement e : new Throwable().getStackTrace()) {
                    if (e.getClassName().equals("org.jalvirix.shutdown.ShutdownController")) {
                        throw new SecurityException("exit " + status);
                    }
                }
            }
        });
        data = new File(tmp, "data");
        KeyPair kp = keyPair();
        IO.writeToFile(new File(data, "private.der"), kp.getPrivate().getEncoded());
        IO.writeStringToFile(new File(data, "MyApp/1/Core.txt"), "core v1");
        server = new StandInUpdateServer(data, 0);
        server.start();
        publicKey = Base64.encodeToString(kp.getPublic().getEncoded(), false);
        pub = kp.getPublic();
        Files.deleteRecursiv(Application.getResource("cfg"));
        write("cfg/updateclient/Setup.json", "{\"applicationidentifier\":\"MyApp\",\"updateridentifier\":\"MyUpdater\",\"publicsignaturekey\":\"" + publicKey + "\",\"updateservers\":[\"http://127.0.0.1:" + server.getPort() + "/\"]}");
        write("Core.txt", "core v1");
        // a jar with the rescue class that LastChance.startLastChance calls in process, and runs with java -jar
        File src = new File(tmp, "org/jalvirix/lastchance/RescueMe.java");
        IO.writeStringToFile(src, "package org.jalvirix.lastchance; public class RescueMe {\n" //
                + " public Object rescueMe() throws Exception { if (Boolean.getBoolean(\"rescue.external\")) return false; java.nio.file.Files.write(java.nio.file.Paths.get(\"rescued.txt\"), \"in process\".getBytes()); return true; }\n" //
                + " public static void main(String[] a) throws Exception { java.nio.file.Files.write(java.nio.file.Paths.get(\"rescued.txt\"), (\"java -jar \" + a[0]).getBytes()); } }");
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", tmp.getPath(), src.getPath()));
        rescueJar = jar("rescue.jar", tmp, "org/jalvirix/lastchance/RescueMe.class");
        // the four 004 hooks, as the README makes the last-chance jar from 004_org's classes
        File classes = new File(HttpConnectionImplNullpointer.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        List<String> hooks = new ArrayList<String>();
        if (classes.isFile()) {
            for (JarEntry e : java.util.Collections.list(new JarFile(classes).entries())) {
                if (e.getName().startsWith("org/fenreto/update/lastchance/") && !e.isDirectory()) {
                    hooks.add(e.getName());
                }
            }
        } else {
            for (File f : new File(classes, "org/fenreto/update/lastchance").listFiles()) {
                hooks.add("org/fenreto/update/lastchance/" + f.getName());
            }
        }
        hooksJar = jar("hooks.jar", null, hooks.toArray(new String[0]));
        Application.getResource("libs").mkdirs();
        IO.copyFile(jar("gui.jar", tmp, "org/jalvirix/lastchance/RescueMe.java"), Application.getResource("libs/JDGUI.jar"));
    }

    @AfterAll
    static void stop() {
        server.stop();
    }

    @BeforeEach
    void noJar() throws Exception {
        write("update/versioninfo/MyApp/rev", "1");
        new File(data, "MyApp/lastchance.jar").delete();
        Application.getResource("rescued.txt").delete();
        System.clearProperty("rescue.external");
    }

    private static KeyPair keyPair() throws Exception {
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
        kpg.initialize(2048);
        return kpg.generateKeyPair();
    }

    private static void write(String rel, String text) throws Exception {
        File f = Application.getResource(rel);
        f.getParentFile().mkdirs();
        IO.writeStringToFile(f, text);
    }

    private static File jar(String name, File dir, String... entries) throws Exception {
        File jar = new File(tmp, name);
        Manifest mf = new Manifest();
        mf.getMainAttributes().putValue("Manifest-Version", "1.0");
        mf.getMainAttributes().putValue("Main-Class", "org.jalvirix.lastchance.RescueMe");
        JarOutputStream jos = new JarOutputStream(new FileOutputStream(jar), mf);
        for (String e : entries) {
            jos.putNextEntry(new JarEntry(e));
            jos.write(dir != null ? IO.readFile(new File(dir, e)) : IO.readStream(-1, LastChanceJobsTest.class.getClassLoader().getResourceAsStream(e)));
        }
        jos.close();
        return jar;
    }

    private static String rescued() throws Exception {
        File f = Application.getResource("rescued.txt");
        for (int i = 0; i < 200 && f.length() == 0; i++) {
            Thread.sleep(100);
        }
        return IO.readFileToString(f);
    }

    private static String run(Runnable r) {
        InputStream in = System.in;
        PrintStream out = System.out;
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        System.setIn(new ByteArrayInputStream(new byte[0]));
        System.setOut(new PrintStream(bos, true));
        try {
            r.run();
        } finally {
            System.setIn(in);
            System.setOut(out);
        }
        return bos.toString();
    }

    private static String startUpdater() {
        return run(new Runnable() {
            public void run() {
                SecondLevelLauncher.runMain(new String[0]);
            }
        });
    }

    /**
     * a manager of its own, as LastChanceManager.getInstance runs only once
     */
    private static LastChanceManager manager() throws Exception {
        if (SecondLevelLauncher.UPDATE_MANAGER == null) {
            startUpdater();
        }
        Constructor<LastChanceManager> c = LastChanceManager.class.getDeclaredConstructor();
        c.setAccessible(true);
        LastChanceManager m = c.newInstance();
        m.setClients(SecondLevelLauncher.UPDATE_MANAGER.getClient(), null);
        return m;
    }

    @Test
    void lastChanceAnswerRunsTheServedJarInProcess() throws Exception {
        IO.copyFile(rescueJar, new File(data, "MyApp/lastchance.jar"));
        startUpdater();
        assertEquals("in process", rescued());
    }

    @Test
    void lastChanceAnswerRunsTheServedJarWithJavaWhenItFailsInProcess() throws Exception {
        IO.copyFile(rescueJar, new File(data, "MyApp/lastchance.jar"));
        System.setProperty("rescue.external", "true");
        startUpdater();
        assertEquals("java -jar " + Application.getTemp().getParentFile().getAbsolutePath(), rescued());
    }

    @Test
    void managerRunsTheFourHooksOfTheServedJar() throws Exception {
        startUpdater();
        UpdateManager updateManager = SecondLevelLauncher.UPDATE_MANAGER;
        UpdateClient client = updateManager.getClient();
        Field list = DefaultPathBuilder.class.getDeclaredField("replacerListSortedOnKeyLength");
        list.setAccessible(true);
        ((List<String[]>) list.get(client.getPathBuilder())).add(new String[] { "Core.txt", "Moved.txt" });
        assertEquals("Moved.txt", client.getPathBuilder().fromRelPath(client, "Core.txt").getName());
        IO.copyFile(hooksJar, new File(data, "MyApp/lastchance.jar"));
        String out = run(new Runnable() {
            public void run() {
                updateManager.lastChance(new Exception("test"));
            }
        });
        assertNull(LastChanceManager.getInstance().getException(), out);
        // the path builder's list is reset
        assertEquals("Core.txt", client.getPathBuilder().fromRelPath(client, "Core.txt").getName());
        // the HTTP clients are replaced, and load through the proxy selector
        assertEquals("FixHttpClientImpl", client.getHttpClientInterface().getClass().getSimpleName());
        File f = new File(tmp, "download");
        String hash = client.getHttpClientInterface().download(new URL("http://127.0.0.1:" + server.getPort() + "/lastchance?app=MyApp"), f, null);
        assertEquals(LastChanceManager.getFileHash(f, "SHA-256"), hash);
        // the server's answer ends the try; no connection asks the proxy selector, then gives up
        assertThrows(org.jalvirix.updatesys.client.defaultimpl.http.ServerException.class, () -> client.getHttpClientInterface().download(new URL("http://127.0.0.1:" + server.getPort() + "/lastchance?app=None"), new File(tmp, "none"), null));
        assertThrows(org.jalvirix.updatesys.client.defaultimpl.http.NoConnectionException.class, () -> client.getHttpClientInterface().download(new URL("http://127.0.0.1:1/lastchance"), new File(tmp, "none"), null));
        // an answer whose status line reads "unknown HTTP response" is no download
        java.net.ServerSocket odd = new java.net.ServerSocket(0, 50, java.net.InetAddress.getByName("127.0.0.1"));
        new Thread() {
            public void run() {
                while (true) {
                    try (java.net.Socket s = odd.accept()) {
                        s.getInputStream().read(new byte[8192]);
                        s.getOutputStream().write("HTTP/1.1 200 unknown HTTP response\r\nContent-Length: 1\r\n\r\nx".getBytes("UTF-8"));
                    } catch (Exception e) {
                        return;
                    }
                }
            }
        }.start();
        try {
            assertThrows(org.jalvirix.updatesys.transport.UpdateServerOfflineException.class, () -> client.getHttpClientInterface().download(new URL("http://127.0.0.1:" + odd.getLocalPort() + "/lastchance"), new File(tmp, "odd"), null));
        } finally {
            odd.close();
        }
        // libs/JDGUI.jar joins the class path, then the window is shown with an update check (which answers LASTCHANCE)
        assertNotNull(ClassLoader.getSystemClassLoader().getResource("org/jalvirix/lastchance/RescueMe.java"));
        assertTrue(out.contains("Last Chance Called #3") && out.contains("Start Last Chance"), out);
    }

    @Test
    void managerGoesOnQuietlyWithoutJarAndBuildsItsUrl() throws Exception {
        LastChanceManager m = manager();
        final List<String> urls = new ArrayList<String>();
        m.addModifier(new org.jalvirix.updatesys.client.UrlModifier() {
            public String run(String url) {
                urls.add(url);
                return url;
            }
        });
        String out = run(m::run);
        assertTrue(m.isFinished());
        assertNull(m.getException());
        assertFalse(out.contains("Recovery failed") || out.contains("Connection failed"), out);
        String url = urls.get(0);
        assertTrue(url.startsWith("http://127.0.0.1:" + server.getPort() + "/lastchance?app=MyApp&pkh=" + LastChanceManager.byteArrayToHex(java.security.MessageDigest.getInstance("md5").digest(publicKey.getBytes("UTF-8")))), url);
        assertTrue(url.contains("&rev=") && !url.contains("rt=ST"), url);
        m = manager();
        m.setSelfTest(true);
        m.addModifier(new org.jalvirix.updatesys.client.UrlModifier() {
            public String run(String url) {
                urls.add(url);
                return url;
            }
        });
        run(m::run);
        assertTrue(urls.get(1).endsWith("&rt=ST"), urls.get(1));
        assertTrue(m.getException() instanceof NoLastChanceException);
        // the updater's revisions come from its own client, also without the application's
        write("update/versioninfo/MyUpdater/rev", "7");
        Field self = UpdateManager.class.getDeclaredField("selfUpdateClient");
        self.setAccessible(true);
        m = manager();
        m.setSelfTest(true);
        m.setClients(null, (SelfUpdateClient) self.get(SecondLevelLauncher.UPDATE_MANAGER));
        m.addModifier(u -> {
            urls.add(u);
            return u;
        });
        run(m::run);
        assertTrue(urls.get(2).contains("&urev=7&surev=7") && !urls.get(2).contains("&rev="), urls.get(2));
    }

    @Test
    void notFoundPageInsteadOfTheJarGoesOnQuietly() throws Exception {
        HttpServer page = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        page.createContext("/", exchange -> {
            byte[] body = "<html><title>404</title>Not Found</html>".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        page.start();
        try {
            LastChanceManager m = manager();
            m.addModifier(url -> url.replace(":" + server.getPort() + "/", ":" + page.getAddress().getPort() + "/"));
            String out = run(m::run);
            assertNull(m.getException(), out);
        } finally {
            page.stop(0);
        }
    }

    @Test
    void jarThatFailsToDecryptIsReported() throws Exception {
        // a server that encrypts with another key than the client's
        File other = new File(tmp, "other");
        IO.writeToFile(new File(other, "private.der"), keyPair().getPrivate().getEncoded());
        IO.writeStringToFile(new File(other, "MyApp/1/Core.txt"), "core v1");
        IO.copyFile(rescueJar, new File(other, "MyApp/lastchance.jar"));
        final StandInUpdateServer otherServer = new StandInUpdateServer(other, 0);
        otherServer.start();
        try {
            LastChanceManager m = manager();
            m.addModifier(new org.jalvirix.updatesys.client.UrlModifier() {
                public String run(String url) {
                    return url.replace(":" + server.getPort() + "/", ":" + otherServer.getPort() + "/");
                }
            });
            String out = run(m::run);
            assertTrue(m.getException() instanceof FailedException, String.valueOf(m.getException()));
            assertTrue(out.contains("Recovery failed: The update recovery failed."), out);
            assertFalse(Application.getResource("rescued.txt").exists());
        } finally {
            otherServer.stop();
        }
    }

    @Test
    void thirdFailedConnectionInARowShowsTheConnectionDialog() throws Exception {
        for (int i = 1; i <= 3; i++) {
            LastChanceManager m = manager();
            m.addModifier(new org.jalvirix.updatesys.client.UrlModifier() {
                public String run(String url) {
                    return url.replace(":" + server.getPort() + "/", ":1/");
                }
            });
            String out = run(m::run);
            assertTrue(m.getException() instanceof org.jalvirix.updatesys.client.defaultimpl.http.NoConnectionException, String.valueOf(m.getException()));
            assertEquals(i == 3, out.contains("Connection failed: The update recovery could not connect to the update server."), out);
        }
    }

    @Test
    void decryptionChecksTheJarsHash() throws Exception {
        IO.copyFile(rescueJar, new File(data, "MyApp/lastchance.jar"));
        byte[] enc = IO.readURL(new URL("http://127.0.0.1:" + server.getPort() + "/lastchance?app=MyApp"), -1);
        File src = new File(tmp, "enc");
        File dst = new File(tmp, "dec.jar");
        IO.writeToFile(src, enc);
        assertTrue(LastChance.decryptLastChanceJar(src, dst, pub));
        new JarFile(dst).close();
        // a class neither in the jar nor on the class path is not found
        assertThrows(ClassNotFoundException.class, () -> new RemovableClassLoader(dst).loadClass("org.jalvirix.lastchance.Missing"));
        // a changed hash after the two RSA blocks: not decrypted, nothing left behind
        enc[512] ^= 1;
        IO.writeToFile(src, enc);
        assertFalse(LastChance.decryptLastChanceJar(src, dst, pub));
        assertFalse(dst.exists());
        // another key
        assertThrows(Exception.class, () -> LastChance.decryptLastChanceJar(src, dst, keyPair().getPublic()));
    }
}
