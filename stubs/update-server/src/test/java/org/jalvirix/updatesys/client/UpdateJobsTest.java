package org.jalvirix.updatesys.client;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;

import org.jalvirix.standin.updateserver.StandInUpdateServer;
import org.jalvirix.storage.config.JsonConfig;
import org.jalvirix.updatesys.client.defaultimpl.DefaultImplBuilder;
import org.jalvirix.updatesys.client.lastchance.LastChance;
import org.jalvirix.updatesys.transport.TransportException;
import org.jalvirix.updatesys.transport.exchange.DownloadMirror;
import org.jalvirix.updatesys.transport.exchange.DownloadUrlList;
import org.jalvirix.updatesys.transport.exchange.PackageResponse;
import org.jalvirix.updatesys.transport.exchange.ResponseStatus;
import org.jalvirix.utils.Application;
import org.jalvirix.utils.Hash;
import org.jalvirix.utils.IO;
import org.jalvirix.utils.awfc.AWFCEntry;
import org.jalvirix.utils.awfc.AWFCInputStream;
import org.jalvirix.utils.awfc.AWFCOutputStream;
import org.jalvirix.utils.encoding.Base64;
import org.jalvirix.utils.logging2.LogInterface;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The jobs of the update client against the stand-in update server, through UpdateClient as its callers run it:
 * runUpdateCheck, createPackage, runPackageDownload, runPackageExtraction, runPackageInstallation, writeRevisionFile.
 */
public class UpdateJobsTest {
    @TempDir
    static File                        tmp;
    private static File                data;
    private static StandInUpdateServer server;
    private static String              publicKey;
    private static String              otherKey;
    private static String              url;

    @BeforeAll
    static void start() throws Exception {
        // the client state below the application root of an earlier run
        org.jalvirix.utils.Files.deleteRecursiv(Application.getResource("cfg"));
        org.jalvirix.utils.Files.deleteRecursiv(Application.getTemp());
        data = new File(tmp, "data");
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
        kpg.initialize(2048);
        KeyPair kp = kpg.generateKeyPair();
        IO.writeToFile(new File(data, "private.der"), kp.getPrivate().getEncoded());
        publicKey = Base64.encodeToString(kp.getPublic().getEncoded(), false);
        otherKey = Base64.encodeToString(kpg.generateKeyPair().getPublic().getEncoded(), false);
        server = new StandInUpdateServer(data, 0);
        server.start();
        url = "http://127.0.0.1:" + server.getPort() + "/";
    }

    @AfterAll
    static void stop() {
        server.stop();
    }

    private static void write(File f, String text) throws IOException {
        f.getParentFile().mkdirs();
        IO.writeStringToFile(f, text);
    }

    private static void jar(File f, String... namesAndTexts) throws IOException {
        f.getParentFile().mkdirs();
        JarOutputStream jos = new JarOutputStream(new FileOutputStream(f));
        for (int i = 0; i < namesAndTexts.length; i += 2) {
            jos.putNextEntry(new JarEntry(namesAndTexts[i]));
            jos.write(namesAndTexts[i + 1].getBytes("UTF-8"));
        }
        jos.close();
    }

    /**
     * revision 1 and revision 2 of app: two changed files, a new folder with a file that belongs to extension ext1, a
     * removed file, a jar with a changed, a new and a removed entry, an unchanged file, a file with client options
     */
    private static void makeApp(String app, String settings) throws IOException {
        File r1 = new File(data, app + "/1");
        File r2 = new File(data, app + "/2");
        write(new File(r1, "readme.txt"), "hello 1");
        write(new File(r1, "lib/conf.txt"), "cfg 1");
        write(new File(r1, "lib/gone.txt"), "old");
        write(new File(r1, "lib/same.txt"), "same");
        jar(new File(r1, "lib/app.jar"), "a/A.txt", "A1", "a/B.txt", "B");
        write(new File(r2, "readme.txt"), "hello 2");
        write(new File(r2, "lib/conf.txt"), "cfg 2");
        write(new File(r2, "lib/same.txt"), "same");
        jar(new File(r2, "lib/app.jar"), "a/A.txt", "A2", "a/C.txt", "C");
        write(new File(r2, "docs/new.txt"), "new doc");
        write(new File(r2, "docs.serverOptions"), "{\"parentIDList\":[\"ext1\"]}");
        write(new File(r2, "start.sh"), "#!/bin/sh\necho run\n");
        write(new File(r2, "start.sh.clientOptions"), "{\"executable\":\"TRUE\"}");
        if (settings != null) {
            write(new File(data, app + "/settings.json"), settings);
        }
    }

    private static final List<String> LOG = new ArrayList<String>();

    /**
     * a client of app, set up through its Setup.json as a user sets it up, with a working directory of its own
     */
    private static UpdateClient client(String app, String key, String... servers) throws Exception {
        File dir = Files.createTempDirectory(tmp.toPath(), app).toFile();
        StringBuilder sb = new StringBuilder();
        for (String s : servers) {
            sb.append(sb.length() == 0 ? "" : ",").append("\"").append(s).append("\"");
        }
        write(new File(dir, "Setup.json"), "{\"applicationidentifier\":\"" + app + "\",\"publicsignaturekey\":\"" + key + "\",\"workingdirectory\":\"" + new File(dir, "app").getAbsolutePath() + "\",\"updateservers\":[" + sb + "]}");
        return new UpdateClient(JsonConfig.create(new File(dir, "Setup").getAbsolutePath(), Setup.class), new DefaultImplBuilder() {
            public LogInterface createLogger(UpdateClient updateClient) {
                final LogInterface org = super.createLogger(updateClient);
                return new LogInterface() {
                    public void info(String string) {
                        LOG.add(string);
                        org.info(string);
                    }

                    public void fine(String string) {
                        org.fine(string);
                    }

                    public void log(Throwable e) {
                        org.log(e);
                    }
                };
            }
        });
    }

    private static String text(UpdateClient c, String rel) throws IOException {
        return IO.readFileToString(c.convertRelPath(rel));
    }

    private static File fetchAndExtract(UpdateClient c) throws Exception {
        c.runUpdateCheck();
        c.createPackage();
        return c.runPackageExtraction(c.runPackageDownload());
    }

    private static void update(UpdateClient c) throws Exception {
        c.runPackageInstallation(fetchAndExtract(c), true);
        c.writeRevisionFile();
    }

    private static UpdateClient installedAt1(String app) throws Exception {
        UpdateClient c = client(app, publicKey, url);
        c.forceDestRevision(1);
        update(c);
        c.forceDestRevision(-1);
        assertEquals(1, c.getCurrentRevision());
        return c;
    }

    @Test
    public void updateCheckAnswersEmptyAtHeadLockedLastChanceAndMovesToTheNextServerWhenOneIsOffline() throws Exception {
        makeApp("Check", null);
        UpdateClient c = client("Check", publicKey, url + "offline/", url);
        IO.writeStringToFile(c.getRevisionFile(), "2");
        c.runUpdateCheck();
        assertEquals(url, c.getUpdateServer());
        assertEquals(ResponseStatus.EMPTY, c.getUpdate().getResponseStatus());
        assertTrue(c.isAtHead());
        write(new File(data, "Check/LOCKED"), "");
        assertThrows(ServerLockedException.class, () -> c.runUpdateCheck());
        new File(data, "Check/LOCKED").delete();
        // a last-chance jar set for the app: LASTCHANCE, and the jar comes encrypted for the public key
        jar(new File(data, "Check/lastchance.jar"), "Hook.txt", "hook");
        LastChanceException e = assertThrows(LastChanceException.class, () -> c.runUpdateCheck());
        File enc = new File(data, "lc.enc");
        File dec = new File(data, "lc.jar");
        IO.writeToFile(enc, IO.readURL(new java.net.URL(e.getPkg().getLastChanceResponse().getLastChanceURL()), -1));
        assertTrue(LastChance.decryptLastChanceJar(enc, dec, c.getPublicKey()));
        assertArrayEquals(IO.readFile(new File(data, "Check/lastchance.jar")), IO.readFile(dec));
    }

    @Test
    public void updateFromOlderRevisionInstallsChangedNewRemovedFilesJarDeltaAndOptions() throws Exception {
        makeApp("Older", null);
        UpdateClient c = installedAt1("Older");
        assertEquals("old", text(c, "lib/gone.txt"));
        c.runUpdateCheck();
        assertEquals(ResponseStatus.WAIT, c.getUpdate().getResponseStatus());
        assertEquals(ResponseStatus.URL, c.createPackage().getResponseStatus());
        c.runPackageInstallation(c.runPackageExtraction(c.runPackageDownload()), true);
        c.writeRevisionFile();
        assertEquals(2, c.getCurrentRevision());
        assertEquals("hello 2", text(c, "readme.txt"));
        assertEquals("cfg 2", text(c, "lib/conf.txt"));
        assertFalse(c.convertRelPath("lib/gone.txt").exists());
        assertTrue(c.convertRelPath("start.sh").canExecute());
        // docs belongs to extension ext1, which is not installed
        assertFalse(c.convertRelPath("docs").exists());
        JarFile jar = new JarFile(c.convertRelPath("lib/app.jar"));
        assertEquals("A2", new String(IO.readStream(-1, jar.getInputStream(jar.getEntry("a/A.txt"))), "UTF-8"));
        assertNotNull(jar.getEntry("a/C.txt"));
        assertEquals(null, jar.getEntry("a/B.txt"));
        jar.close();
        String list = IO.readFileToString(c.getPathBuilder().getFilelist(c));
        assertTrue(list.contains("," + "readme.txt") && list.contains(",lib/app.jar") && !list.contains("gone.txt"), list);
        assertFalse(c.getPathBuilder().getBackupFile(c).exists());
    }

    @Test
    public void encryptedFullInstallFromMinusOne() throws Exception {
        makeApp("Crypt", "{\"encrypt\":true}");
        UpdateClient c = client("Crypt", publicKey, url);
        update(c);
        assertTrue(c.getUpdate().getPackageResponse().isEncrypted());
        assertEquals(2, c.getCurrentRevision());
        assertEquals("hello 2", text(c, "readme.txt"));
        assertEquals("same", text(c, "lib/same.txt"));
    }

    @Test
    public void failedSignatureRevertsEverything() throws Exception {
        makeApp("Revert", null);
        UpdateClient c = installedAt1("Revert");
        File awf = fetchAndExtract(c);
        // change the bytes of the last file, start.sh, so only its signature fails
        AWFCInputStream in = new AWFCInputStream(new FileInputStream(awf));
        File bad = new File(awf.getAbsolutePath() + ".bad");
        AWFCOutputStream out = new AWFCOutputStream(new FileOutputStream(bad));
        AWFCEntry e;
        while ((e = in.getNextEntry()) != null) {
            byte[] b = IO.readStream(-1, in);
            if (e.getPath().equals("start.sh")) {
                b[0] = 'X';
            }
            out.putNextEntry(e);
            out.write(b);
        }
        in.close();
        out.close();
        assertThrows(InstallException.class, () -> c.runPackageInstallation(bad, true));
        assertEquals("hello 1", text(c, "readme.txt"));
        assertEquals("old", text(c, "lib/gone.txt"));
        assertFalse(c.convertRelPath("docs").exists());
        assertFalse(c.convertRelPath("start.sh").exists());
        JarFile jar = new JarFile(c.convertRelPath("lib/app.jar"));
        assertNotNull(jar.getEntry("a/B.txt"));
        jar.close();
        assertEquals(1, c.getCurrentRevision());
    }

    @Test
    public void wrongKeyFailsBeforeAnyChange() throws Exception {
        makeApp("Key", null);
        UpdateClient c = client("Key", otherKey, url);
        assertThrows(InstallException.class, () -> update(c));
        assertFalse(c.convertRelPath("readme.txt").exists());
        assertEquals(-1, c.getCurrentRevision());
    }

    @Test
    public void downloadResumesAPartialFileAndChecksTheHash() throws Exception {
        makeApp("Resume", null);
        UpdateClient c = client("Resume", publicKey, url);
        c.runUpdateCheck();
        c.createPackage();
        File pkg = c.runPackageDownload();
        String hash = Hash.getSHA256(pkg);
        RandomAccessFile raf = new RandomAccessFile(pkg, "rw");
        raf.setLength(pkg.length() / 2);
        raf.close();
        LOG.clear();
        assertEquals(hash, Hash.getSHA256(c.runPackageDownload()));
        assertTrue(LOG.contains("Resume Download at " + pkg.length() / 2), LOG.toString());
        // a partial file with wrong bytes fails the hash check and is loaded again
        raf = new RandomAccessFile(pkg, "rw");
        raf.setLength(pkg.length() / 2);
        raf.seek(0);
        raf.write(new byte[] { 0, 0, 0, 0 });
        raf.close();
        assertEquals(hash, Hash.getSHA256(c.runPackageDownload()));
    }

    @Test
    public void downloadThrowsTheLastTransportErrorWhenNoMirrorWorks() throws Exception {
        makeApp("Mirror", null);
        UpdateClient c = client("Mirror", publicKey, url);
        c.runUpdateCheck();
        DownloadUrlList urls = new DownloadUrlList();
        urls.add(new DownloadMirror(100, url + "download/missing.pkg"));
        c.setUpdate(new org.jalvirix.updatesys.transport.Pkg(c, new PackageResponse(2, "00", 10, 10, false, urls)));
        c.getUpdate().setResponseStatus(ResponseStatus.URL);
        assertThrows(TransportException.class, () -> c.runPackageDownload());
    }

    @Test
    public void extensionsInstallAndUninstallOnRequestAndTheOptionalsList() throws Exception {
        makeApp("Ext", "{\"ids\":[\"ext1\",\"ext2\"]}");
        UpdateClient c = client("Ext", publicKey, url);
        assertArrayEquals(new String[] { "ext1", "ext2" }, c.downloadOptionalsList());
        update(c);
        assertFalse(c.convertRelPath("docs/new.txt").exists());
        c.getExtensionManager().requestInstallation("ext1");
        update(c);
        assertEquals("new doc", text(c, "docs/new.txt"));
        assertTrue(c.getExtensionManager().isInstalled("ext1"));
        c.getExtensionManager().requestUninstallation("ext1");
        update(c);
        assertFalse(c.convertRelPath("docs").exists());
        assertFalse(c.getExtensionManager().isInstalled("ext1"));
    }
}
