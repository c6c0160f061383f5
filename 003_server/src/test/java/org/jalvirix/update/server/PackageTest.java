package org.jalvirix.update.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.jalvirix.update.exchange.UpdateFile;
import org.jalvirix.update.exchange.UpdatePackage;
import org.jalvirix.update.server.pkg.Zipper;
import org.jalvirix.utils.Hash;
import org.jalvirix.utils.IO;
import org.jalvirix.utils.logging.Log;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

/**
 * Packages spread to an FTP server and by a copy command, both checked over HTTP; admin actions; SMS reports.
 */
class PackageTest {

    static final File          WWW = new File(TestServer.ROOT, "www");
    static FtpServer           ftp;
    static HttpServer          http;
    static final ArrayList<String> LOG = new ArrayList<String>();

    @BeforeAll
    static void start() throws Exception {
        org.jalvirix.utils.Files.deleteRecursiv(WWW);
        WWW.mkdirs();
        int ftpPort = TestServer.freePort();
        FtpServerFactory factory = new FtpServerFactory();
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress("127.0.0.1");
        listener.setPort(ftpPort);
        factory.addListener("default", listener.createListener());
        BaseUser user = new BaseUser();
        user.setName("up");
        user.setPassword("secret");
        user.setHomeDirectory(WWW.getAbsolutePath());
        ArrayList<org.apache.ftpserver.ftplet.Authority> auth = new ArrayList<org.apache.ftpserver.ftplet.Authority>();
        auth.add(new WritePermission());
        user.setAuthorities(auth);
        factory.getUserManager().save(user);
        ftp = factory.createServer();
        ftp.start();
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", exchange -> {
            File f = new File(WWW, exchange.getRequestURI().getPath());
            byte[] data = f.isFile() ? IO.readFile(f) : new byte[0];
            exchange.sendResponseHeaders(f.isFile() ? 200 : 404, f.isFile() ? data.length : -1);
            exchange.getResponseBody().write(data);
            exchange.close();
        });
        http.start();
        String web = "http://127.0.0.1:" + http.getAddress().getPort();
        TestServer.prepare("", "[{\"uploadCommand\":\"ftp://up:secret@127.0.0.1:" + ftpPort + "/ftp/%app%/%filename%\",\"httpPath\":\"" + web + "/ftp/%app%/%filename%\"},"
                + "{\"uploadCommand\":\"cp %localpath% " + WWW.getAbsolutePath() + "/%filename%\",\"httpPath\":\"" + web + "/%filename%\"}]");
        Log.L.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                synchronized (LOG) {
                    LOG.add(record.getMessage());
                }
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        Launcher.main(new String[0]);
    }

    @AfterAll
    static void stop() {
        ftp.stop();
        http.stop(0);
    }

    private static String body(String answer) {
        return answer.substring(answer.indexOf("\r\n\r\n") + 4);
    }

    private static String serverList(String id) throws Exception {
        for (int i = 0; i < 200; i++) {
            String status = body(TestServer.request("GET", "/jcgi/10/SERVERLIST/app1/stable/" + id + "/server.zip"));
            if (!status.equals("IN_PROGRESS")) {
                return status;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("package not done");
    }

    @Test
    void requestBuildsThePackageAndSpreadsItToItsMirrors() throws Exception {
        File data = new File(TestServer.ROOT, "files/app1/stable/data");
        UpdatePackage up = new UpdatePackage();
        up.add(new UpdateFile("a.txt", new File(data, "a.txt")));
        up.add(new UpdateFile("lib/x.jar", new File(data, "lib/x.jar")));
        String post = up.get(0).getHash() + " a.txt\n" + up.get(1).getHash() + " lib/x.jar\n";
        String id = up.createID();
        assertEquals("IN_PROGRESS", body(TestServer.request("POST", "/jcgi/10/REQUEST/app1/stable/" + id + "/updatelist.zip", post.getBytes("UTF-8"))));
        String mirrors = serverList(id);
        assertTrue(mirrors.contains("/ftp/app1/" + id + ".dat\""), mirrors);
        assertTrue(mirrors.contains(":" + http.getAddress().getPort() + "/" + id + ".dat\""), mirrors);
        byte[] zip = IO.readURL(new URL("http://127.0.0.1:" + http.getAddress().getPort() + "/ftp/app1/" + id + ".dat"), -1);
        assertTrue(mirrors.contains("\"hash\":\"" + Hash.getSHA256(zip) + "\""), mirrors);
        ZipInputStream zis = new ZipInputStream(new ByteArrayInputStream(zip));
        ArrayList<String> names = new ArrayList<String>();
        for (ZipEntry e; (e = zis.getNextEntry()) != null;) {
            names.add(e.getName());
        }
        assertEquals("[a.txt, lib/x.jar]", names.toString());
        // a known package answers its status at once
        assertEquals("READY", body(TestServer.request("POST", "/jcgi/10/REQUEST/app1/stable/" + id + "/updatelist.zip", post.getBytes("UTF-8"))));
    }

    @Test
    void requestWhoseHashDoesNotMatchItsListFails() throws Exception {
        String post = Hash.getSHA256(new File(TestServer.ROOT, "files/app1/stable/data/a.txt")) + " a.txt\n";
        TestServer.request("POST", "/jcgi/10/REQUEST/app1/stable/0badc0de/updatelist.zip", post.getBytes("UTF-8"));
        assertEquals("FAILED", serverList("0badc0de"));
    }

    @Test
    void adminScanFindsNewAppsAndServesThePanel() throws Exception {
        IO.writeStringToFile(new File(TestServer.ROOT, "files/app2.app"), "{\"branches\":[\"main\"]}");
        IO.writeStringToFile(new File(TestServer.ROOT, "files/app2/main/data/c.txt"), "c");
        assertTrue(body(TestServer.request("GET", "/jcgi/10/ADMIN/scan")).contains("app2<br>______/main<br>"));
        assertTrue(body(TestServer.request("GET", "/jcgi/10/ADMIN/branches")).contains("app1<br>______/stable<br>______/beta<br>"));
        assertTrue(body(TestServer.request("GET", "/jcgi/10/ADMIN/config")).contains("fcgiports"));
        assertTrue(body(TestServer.request("GET", "/jcgi/10/ADMIN/")).contains("<a href=\"scan\">"));
        assertEquals("SVN connector not configured", body(TestServer.request("GET", "/jcgi/10/ADMIN/svn")));
        // not from this machine: refused
        TestServer.remoteAddress = "10.1.2.3";
        try {
            String refused = TestServer.request("GET", "/jcgi/10/ADMIN/config");
            assertTrue(refused.startsWith("Status: 403") && !refused.contains("fcgiports"), refused);
        } finally {
            TestServer.remoteAddress = "127.0.0.1";
        }
    }

    @Test
    void requestWhileTheZipperIsPausedIsBuiltWhenThePauseEnds() throws Exception {
        UpdatePackage up = new UpdatePackage();
        up.add(new UpdateFile("a.txt", new File(TestServer.ROOT, "files/app1/stable/data/a.txt")));
        String id = up.createID();
        Zipper.getInstance().setPause(true);
        try {
            assertEquals("IN_PROGRESS", body(TestServer.request("POST", "/jcgi/10/REQUEST/app1/stable/" + id + "/updatelist.zip", (up.get(0).getHash() + " a.txt\n").getBytes("UTF-8"))));
        } finally {
            Zipper.getInstance().setPause(false);
        }
        assertTrue(serverList(id).contains(id + ".dat\""));
    }

    @Test
    void missingBranchIsReportedBySms() throws Exception {
        IO.writeStringToFile(new File(TestServer.ROOT, "files/app3.app"), "{\"branches\":[\"gone\"]}");
        new File(TestServer.ROOT, "files/app3").mkdirs();
        try {
            TestServer.request("GET", "/jcgi/10/ADMIN/scan");
        } finally {
            new File(TestServer.ROOT, "files/app3.app").delete();
        }
        synchronized (LOG) {
            assertTrue(LOG.toString().contains("would send to +100: QUALITY SMS to +100: UpdateServer:\r\nBranch app3/gone does not exist"), LOG.toString());
        }
    }
}
