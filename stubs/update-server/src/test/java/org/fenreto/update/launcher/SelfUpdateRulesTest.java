package org.fenreto.update.launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.Proxy;
import java.security.KeyPairGenerator;

import org.jalvirix.storage.config.JsonConfig;
import org.jalvirix.utils.Application;
import org.jalvirix.utils.Files;
import org.jalvirix.utils.IO;
import org.jalvirix.utils.encoding.Base64;
import org.fenreto.update.RevFile;
import org.fenreto.update.SelfUpdateClient;
import org.fenreto.update.SelfUpdateException;
import org.fenreto.update.UpdateManager;
import org.fenreto.updatev2.UpdateCallbackInterface;
import org.fenreto.updatev2.UpdateSettings;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The rules the self-update rests on: the staged revision (RevFile), the poll file of the self test and the backup of
 * the jar before it is replaced.
 */
public class SelfUpdateRulesTest {
    @TempDir
    static File                  tmp;
    private static UpdateManager manager;
    private static File          staging;

    @BeforeAll
    static void setUp() throws Exception {
        System.setProperty("java.awt.headless", "true");
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
        kpg.initialize(2048);
        Files.deleteRecursiv(Application.getResource("cfg"));
        Files.deleteRecursiv(Application.getResource("tmp"));
        Files.deleteRecursiv(Application.getResource("update"));
        IO.writeStringToFile(Application.getResource("cfg/updateclient/Setup.json"), "{\"applicationidentifier\":\"MyApp\",\"updateridentifier\":\"MyUpdater\",\"publicsignaturekey\":\"" + Base64.encodeToString(kpg.generateKeyPair().getPublic().getEncoded(), false) + "\",\"updateservers\":[\"http://127.0.0.1:1/\"]}");
        manager = new UpdateManager(JsonConfig.create(UpdateSettings.class));
        staging = Application.getTempResource("update/self/MyUpdater/");
    }

    @Test
    void stagedRevisionCountsOnlyBesideAStagedJar() throws Exception {
        IO.writeStringToFile(Application.getResource("update/versioninfo/MyUpdater/rev"), "1");
        SelfUpdateClient client = new SelfUpdateClient(manager.getClient(), manager);
        RevFile rev = client.getRevFile();
        assertEquals(new File(staging, "rev"), rev);
        rev.write(2);
        assertEquals(-1, rev.read());
        assertEquals(1, client.readRevision());
        assertFalse(client.hasPendingUpdate());
        IO.writeStringToFile(new File(staging, "FenreTo.jar"), "jar");
        assertEquals(2, rev.read());
        assertEquals(2, client.readRevision());
        assertTrue(client.hasPendingUpdate());
        IO.writeStringToFile(rev, "2\n");
        assertEquals(-1, rev.read());
        Files.deleteRecursiv(staging);
    }

    @Test
    void pollFileOtherThanOkFailsTheSelfUpdate() throws Exception {
        File poll = new File(tmp, "selftest_1");
        IO.writeStringToFile(poll, "FAILED no jar");
        SelfUpdateException e = assertThrows(SelfUpdateException.class, () -> new SelfUpdateClient(manager.getClient(), manager).validateSelfTestFile(poll));
        assertTrue(e.getMessage().contains("FAILED no jar"), e.getMessage());
    }

    @Test
    void backupTakesTheJarAsideUnderTheFirstFreeName() throws Exception {
        File jar = new File(tmp, "inst/FenreTo.jar");
        IO.writeStringToFile(jar, "old");
        IO.writeStringToFile(new File(tmp, "inst/FenreTo.jar.backup.1"), "stale");
        SelfTest test = new SelfTest(manager, jar.getParentFile(), "tmp/selftest_1");
        File backup = test.createBackup(jar);
        assertEquals(new File(tmp, "inst/FenreTo.jar.backup.1"), backup);
        assertFalse(jar.exists());
        assertEquals("old", IO.readFileToString(backup));
        assertEquals(null, test.createBackup(jar));
    }

    @Test
    void selfTestThatCannotBeStartedFailsTheSelfUpdate() throws Exception {
        // an application's handler that starts no process
        manager.setHandler((UpdateCallbackInterface) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { UpdateCallbackInterface.class }, (proxy, method, args) -> null));
        try {
            assertThrows(SelfUpdateException.class, () -> new SelfUpdateClient(manager.getClient(), manager).finishSelfUpdate());
        } finally {
            manager.setHandler(null);
        }
    }

    /**
     * run from the classes (not a jar), the new jar is read from the working folder; here it is the jar to replace, so
     * the copy finds no source once the backup is taken and the backup is put back
     */
    @Test
    void jarIsPutBackWhenItCannotBeReplaced() throws Exception {
        File jar = new File(manager.getJarName()).getAbsoluteFile();
        IO.writeStringToFile(jar, "old");
        final File poll = new File(tmp, "selftest_2");
        Thread parent = new Thread() {
            public void run() {
                // the parent deletes the poll file once it reads OK
                while (!poll.delete()) {
                    Thread.yield();
                }
            }
        };
        parent.start();
        SelfTest test = new SelfTest(manager, jar.getParentFile(), "x");
        assertThrows(SelfUpdateException.class, () -> test.onSelfTestOK(poll, jar));
        assertEquals("old", IO.readFileToString(jar));
        assertFalse(new File(jar.getPath() + ".backup.1").exists());
        jar.delete();
    }
}
