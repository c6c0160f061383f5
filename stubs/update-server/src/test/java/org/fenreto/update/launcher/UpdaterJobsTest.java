package org.fenreto.update.launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.security.KeyPair;
import java.security.KeyPairGenerator;

import org.jalvirix.standin.updateserver.StandInUpdateServer;
import org.jalvirix.utils.Application;
import org.jalvirix.utils.Files;
import org.jalvirix.utils.IO;
import org.jalvirix.utils.encoding.Base64;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The updater program's jobs against the stand-in update server, started as JDLauncher starts it
 * (SecondLevelLauncher.runMain) in the application root, without a screen: questions are answered on the console.
 * The settings skip the download question, so each update asks once, before it is installed.
 */
public class UpdaterJobsTest {
    @TempDir
    static File                        tmp;
    private static File                data;
    private static StandInUpdateServer server;
    private static int                 port;

    @BeforeAll
    static void start() throws Exception {
        System.setProperty("java.awt.headless", "true");
        data = new File(tmp, "data");
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
        kpg.initialize(2048);
        KeyPair kp = kpg.generateKeyPair();
        IO.writeToFile(new File(data, "private.der"), kp.getPrivate().getEncoded());
        tree(1, "core v1", "plugin v1");
        tree(2, "core v2", "plugin v2");
        server = new StandInUpdateServer(data, 0);
        server.start();
        port = server.getPort();
        Files.deleteRecursiv(Application.getResource("cfg"));
        write("cfg/updateclient/Setup.json", "{\"applicationidentifier\":\"MyApp\",\"updateridentifier\":\"MyUpdater\",\"publicsignaturekey\":\"" + Base64.encodeToString(kp.getPublic().getEncoded(), false) + "\",\"updateservers\":[\"http://127.0.0.1:" + port + "/\"]}");
        write("cfg/org.fenreto.updatev2.UpdateSettings.json", "{\"donotasktodownloademergencyupdates\":true}");
    }

    @AfterAll
    static void stop() {
        server.stop();
    }

    private static void tree(int rev, String core, String plugin) throws Exception {
        IO.writeStringToFile(new File(data, "MyApp/" + rev + "/Core.txt"), core);
        IO.writeStringToFile(new File(data, "MyApp/" + rev + "/plugins/a.txt"), plugin);
    }

    private static void write(String rel, String text) throws Exception {
        File f = Application.getResource(rel);
        f.getParentFile().mkdirs();
        IO.writeStringToFile(f, text);
    }

    private static String read(String rel) throws Exception {
        return IO.readFileToString(Application.getResource(rel)).trim();
    }

    /**
     * the application at revision 1, nothing pending
     */
    @BeforeEach
    void installRevision1() throws Exception {
        for (String s : new String[] { "plugins", "logs", "tmp", "update" }) {
            Files.deleteRecursiv(Application.getResource(s));
        }
        write("Core.txt", "core v1");
        write("plugins/a.txt", "plugin v1");
        write("update/versioninfo/MyApp/rev", "1");
    }

    /**
     * @return what the start printed
     */
    private static String run(String answers, String... args) {
        InputStream in = System.in;
        PrintStream out = System.out;
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        System.setIn(new ByteArrayInputStream(answers.getBytes()));
        System.setOut(new PrintStream(bos, true));
        try {
            SecondLevelLauncher.runMain(args);
        } finally {
            System.setIn(in);
            System.setOut(out);
        }
        return bos.toString();
    }

    @Test
    void startFindsUpdateAsksAndInstallsIt() throws Exception {
        String out = run("y\n");
        assertTrue(out.contains("Do you want to install it now?"), out);
        assertEquals("2", read("update/versioninfo/MyApp/rev"));
        assertEquals("core v2", read("Core.txt"));
        assertEquals("plugin v2", read("plugins/a.txt"));
        String log = read("logs/updatehistory/1_to_2.log");
        assertTrue(log.contains("Write Revision: 2") && log.contains("   plugins/a.txt") && log.contains("   Core.txt"), log);
    }

    @Test
    void startAtHeadAsksNothing() throws Exception {
        write("Core.txt", "core v2");
        write("plugins/a.txt", "plugin v2");
        write("update/versioninfo/MyApp/rev", "2");
        String out = run("");
        assertFalse(out.contains("[y]"), out);
        assertFalse(Application.getResource("logs/updatehistory").exists());
    }

    @Test
    void startWithServerStoppedChangesNothing() throws Exception {
        server.stop();
        try {
            run("y\n");
        } finally {
            server = new StandInUpdateServer(data, port);
            server.start();
        }
        assertEquals("1", read("update/versioninfo/MyApp/rev"));
        assertEquals("core v1", read("Core.txt"));
    }

    @Test
    void declinedPackageIsInstalledAtNextStart() throws Exception {
        run("n\n");
        assertEquals("1", read("update/versioninfo/MyApp/rev"));
        assertEquals("core v1", read("Core.txt"));
        String out = run("y\n");
        assertTrue(out.contains("An update has been downloaded"), out);
        assertEquals("2", read("update/versioninfo/MyApp/rev"));
        assertEquals("core v2", read("Core.txt"));
    }

    @Test
    void updateSwitchInstallsWithoutAsking() throws Exception {
        String out = run("", "-update");
        assertFalse(out.contains("[y]"), out);
        assertEquals("2", read("update/versioninfo/MyApp/rev"));
        assertEquals("core v2", read("Core.txt"));
    }
}
