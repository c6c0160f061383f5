/*
 * Runs installer actions on an InstallerHost against a local update server, reached through a
 * TestProxy that records request lines. The server, the proxy and a key pair are set up once and
 * shared. Because of that, recorded requests build up across tests, and each test installs into
 * its own subfolder of the shared temp folder.
 */
package org.jalvirix.install4j;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.ArrayList;

import org.jalvirix.install4j.host.InstallerHost;
import org.jalvirix.install4j.updatesys.Webinstaller;
import org.jalvirix.standin.updateserver.StandInUpdateServer;
import org.jalvirix.utils.Files;
import org.jalvirix.utils.IO;
import org.jalvirix.utils.encoding.Base64;
import org.jalvirix.utils.net.httpconnection.HTTPProxy;
import org.jalvirix.utils.net.httpconnection.HTTPProxyStorable;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The installer actions as the installer runs them (here: the stand-in host), against the stand-in update server
 * reached through an HTTP proxy on this machine.
 */
class InstallerActionsTest {

    @TempDir
    static File                        tmp;
    static File                        data;
    static StandInUpdateServer         server;
    static TestProxy                   proxy;
    static String                      publicKey;
    /**
     * Holds the one proxy entry, pointing at the local proxy, that every host is given as its
     * proxylist.
     */
    static ArrayList<HTTPProxyStorable> proxylist = new ArrayList<HTTPProxyStorable>();

    @BeforeAll
    static void start() throws Exception {
        data = new File(tmp, "data");
        // Only the private key goes into the server's data; the public key reaches each
        // Webinstaller as Base64 text.
        KeyPair kp = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        IO.writeToFile(new File(data, "private.der"), kp.getPrivate().getEncoded());
        publicKey = Base64.encodeToString(kp.getPublic().getEncoded(), false);
        // The data folder holds each application by id and revision: Updater at revision 1, and
        // App at revision 3 with a file, a lib file and a settings file.
        IO.writeStringToFile(new File(data, "Updater/1/Updater.jar"), "updater");
        IO.writeStringToFile(new File(data, "App/3/App.txt"), "app");
        IO.writeStringToFile(new File(data, "App/3/lib/l.txt"), "lib");
        IO.writeStringToFile(new File(data, "App/3/cfg/settings.json"), "{}");
        // Port 0 lets the server take a free port, which getPort reads back.
        server = new StandInUpdateServer(data, 0);
        server.start();
        // The proxy is given the server's port; the tests check that requests sent through it
        // reach the server.
        proxy = new TestProxy(server.getPort());
        proxylist.add(HTTPProxy.getStorable(new HTTPProxy(HTTPProxy.TYPE.HTTP, "127.0.0.1", proxy.getPort())));
        Files.deleteRecursiv(new File("cfg"));
    }

    @AfterAll
    static void stop() {
        server.stop();
    }

    /**
     * Builds a fresh action on each call, for app App with updater Updater and the generated
     * public key.
     */
    private static Webinstaller webinstaller() {
        Webinstaller action = new Webinstaller();
        action.setAppID("App");
        action.setUpdaterID("Updater");
        action.setPublicKey(publicKey);
        return action;
    }

    private static InstallerHost host(File content) {
        InstallerHost host = new InstallerHost(content, "App");
        host.setVariable("proxylist", proxylist);
        return host;
    }

    @Test
    void webinstallerInstallsUpdaterAndAppThroughTheProxyListAndKeepsTheUidOnReinstall() throws Exception {
        File content = new File(tmp, "install");
        InstallerHost host = host(content);
        // Updater.jar and the app files land directly in the content folder, and the rev file
        // records revision 3.
        assertTrue(webinstaller().install(host));
        assertEquals("updater", IO.readFileToString(new File(content, "Updater.jar")));
        assertEquals("lib", IO.readFileToString(new File(content, "lib/l.txt")));
        assertEquals("3", IO.readFileToString(new File(content, "update/versioninfo/App/rev")).trim());
        // The package request went through the proxy as a GET with an absolute URL.
        assertTrue(proxy.requests.toString().contains("GET http://update.installer.example/jcgi/pkg?"), proxy.requests.toString());
        assertEquals(proxy.getPort(), ((HTTPProxyStorable) host.getVariable("proxy")).getPort());
        String uid = IO.readFileToString(new File(content, "cfg/uid"));
        // Cleared so that the reinstall check below sees only its own requests.
        proxy.requests.clear();

        assertTrue(webinstaller().install(host(content)));
        // Installing again into the same folder keeps the uid and marks the request as a
        // reinstall.
        assertEquals(uid, IO.readFileToString(new File(content, "cfg/uid")));
        assertTrue(proxy.requests.toString().contains("reinstall=1"), proxy.requests.toString());
    }

    @Test
    void webinstallerWaitsWhileTheServerIsLockedThenInstalls() throws Exception {
        // A LOCKED file sits in the app's data folder; a thread deletes it after five seconds,
        // even if its sleep is interrupted, and the install must wait and then succeed.
        File locked = new File(data, "App/LOCKED");
        IO.writeStringToFile(locked, "");
        new Thread() {
            public void run() {
                try {
                    Thread.sleep(5000);
                } catch (InterruptedException e) {
                }
                locked.delete();
            }
        }.start();
        File content = new File(tmp, "locked");
        assertTrue(webinstaller().install(host(content)));
        assertEquals("app", IO.readFileToString(new File(content, "App.txt")));
    }

    @Test
    void webinstallerUninstallRemovesTheListedFilesButChangedOnesAndAsksToKeepTheSettings() throws Exception {
        // stdin is swapped to feed in the keep-settings answer, and put back in finally.
        InputStream stdin = System.in;
        try {
            for (String answer : new String[] { "n", "y" }) {
                File content = new File(tmp, "uninstall-" + answer);
                assertTrue(webinstaller().install(host(content)));
                // The changed App.txt must survive the uninstall; logs, which the install did not
                // create, must go along with lib, Updater.jar and update.
                IO.writeStringToFile(new File(content, "App.txt"), "changed by the user");
                IO.writeStringToFile(new File(content, "logs/x.log"), "log");
                System.setIn(new ByteArrayInputStream((answer + "\n").getBytes()));
                assertTrue(webinstaller().uninstall(host(content)));
                assertTrue(new File(content, "App.txt").exists());
                assertFalse(new File(content, "lib").exists());
                assertFalse(new File(content, "Updater.jar").exists());
                assertFalse(new File(content, "logs").exists());
                assertFalse(new File(content, "update").exists());
                // Only the answer y keeps cfg/uid.
                assertEquals(answer.equals("y"), new File(content, "cfg/uid").exists(), answer);
            }
        } finally {
            System.setIn(stdin);
        }
    }

    @Test
    void varFileBecomesInstallerVariables() throws Exception {
        File installer = new File(tmp, "setup.sh");
        InstallerHost host = new InstallerHost(tmp, "App");
        host.setVariable("sys.installerFile", installer.getAbsolutePath());
        // No varfile sits beside setup.sh yet, so the action returns false.
        assertFalse(new ReadVarFileAction().install(host));
        IO.writeStringToFile(new File(tmp, "setup.sh.varfile"), "{\"mode\":\"silent\",\"count\":3}");
        assertTrue(new ReadVarFileAction().install(host));
        assertEquals("silent", host.getVariable("mode"));
        // JSON values keep their types: count comes back as the integer 3.
        assertEquals(3, host.getVariable("count"));
    }

    @Test
    void webLoggerSendsItsHitThroughTheProxyList() throws Exception {
        InstallerHost host = host(tmp);
        WebLogger logger = new WebLogger();
        logger.setAction("install");
        // Proxy auto-detection is off, so only the proxy list can be used.
        logger.setProxyVoleEnabled(false);
        assertNull(host.getVariable("proxy"));
        assertTrue(logger.install(host));
        assertTrue(proxy.requests.contains("GET http://stats.vendor.example/piwik/piwik.php?idsite=SITE_ID&rec=1&action_name=Setup/App/install HTTP/1.1"), proxy.requests.toString());
        // After the hit, the proxy variable holds Boolean.TRUE, not a proxy entry.
        assertEquals(Boolean.TRUE, host.getVariable("proxy"));
    }
}
