package org.fenreto.update.selftest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Collections;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import org.jalvirix.standin.updateserver.StandInUpdateServer;
import org.jalvirix.utils.IO;
import org.jalvirix.utils.encoding.Base64;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The self-update of the updater, started as the README starts it (java -jar FenreTo.jar in an install folder, without a
 * screen) against the stand-in update server, whose updater app MyUpdater has a newer FenreTo.jar (one more entry) at its
 * head. The self test in the child JVM needs the served lastchance-st.jar of SelfTestHook.
 */
public class SelfUpdateJobsTest {
    @TempDir
    static File                        tmp;
    private static File                data;
    private static File                jar;
    private static StandInUpdateServer server;
    private static String              setup;

    @BeforeAll
    static void start() throws Exception {
        jar = new File(System.getProperty("basedir"), "../../001_org/target/FenreTo.jar").getCanonicalFile();
        data = new File(tmp, "data");
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
        kpg.initialize(2048);
        KeyPair kp = kpg.generateKeyPair();
        IO.writeToFile(new File(data, "private.der"), kp.getPrivate().getEncoded());
        IO.writeStringToFile(new File(data, "MyApp/1/Core.txt"), "core");
        IO.writeStringToFile(new File(data, "MyApp/settings.json"), "{\"updater\": \"MyUpdater\"}");
        IO.copyFile(jar, new File(data, "MyUpdater/1/FenreTo.jar"));
        copyWithEntry(jar, new File(data, "MyUpdater/2/FenreTo.jar"), "extra.txt", "new".getBytes());
        server = new StandInUpdateServer(data, 0);
        server.start();
        setup = "{\"applicationidentifier\":\"MyApp\",\"updateridentifier\":\"MyUpdater\",\"publicsignaturekey\":\"" + Base64.encodeToString(kp.getPublic().getEncoded(), false) + "\",\"updateservers\":[\"http://127.0.0.1:" + server.getPort() + "/\"]}";
    }

    @AfterAll
    static void stop() {
        server.stop();
    }

    private static void copyWithEntry(File src, File dst, String name, byte[] content) throws Exception {
        dst.getParentFile().mkdirs();
        JarFile in = new JarFile(src);
        JarOutputStream jos = new JarOutputStream(new FileOutputStream(dst));
        try {
            for (ZipEntry e : Collections.list(in.entries())) {
                jos.putNextEntry(new ZipEntry(e.getName()));
                InputStream is = in.getInputStream(e);
                byte[] buf = new byte[8192];
                for (int n; (n = is.read(buf)) > 0;) {
                    jos.write(buf, 0, n);
                }
                is.close();
            }
            if (name != null) {
                jos.putNextEntry(new ZipEntry(name));
                jos.write(content);
            }
        } finally {
            jos.close();
            in.close();
        }
    }

    /**
     * the self-test jar: SelfTestHook's class, as the README's recipe makes it
     */
    private static void serveSelfTestJar() throws Exception {
        File jarFile = new File(data, "MyApp/lastchance-st.jar");
        JarOutputStream jos = new JarOutputStream(new FileOutputStream(jarFile));
        String name = SelfTestHook.class.getName().replace('.', '/') + ".class";
        jos.putNextEntry(new ZipEntry(name));
        jos.write(IO.readFile(new File(SelfTestHook.class.getResource("/" + name).toURI())));
        jos.close();
    }

    /**
     * an install folder with the application and the updater at revision 1, then the README's start
     *
     * @return the install folder
     */
    private static File installAndStart(String name, StringBuilder out) throws Exception {
        File inst = new File(tmp, name);
        IO.copyFile(jar, new File(inst, "FenreTo.jar"));
        IO.writeStringToFile(new File(inst, "Core.txt"), "core");
        IO.writeStringToFile(new File(inst, "update/versioninfo/MyApp/rev"), "1");
        IO.writeStringToFile(new File(inst, "update/versioninfo/MyUpdater/rev"), "1");
        IO.writeStringToFile(new File(inst, "cfg/updateclient/Setup.json"), setup);
        IO.writeStringToFile(new File(inst, "cfg/org.fenreto.updatev2.UpdateSettings.json"), "{\"donotasktodownloademergencyupdates\":true}");
        File log = new File(tmp, name + ".log");
        Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-Djava.awt.headless=true", "-jar", "FenreTo.jar").directory(inst).redirectErrorStream(true).redirectOutput(log).start();
        p.getOutputStream().write("y\ny\ny\n".getBytes());
        p.getOutputStream().close();
        assertTrue(p.waitFor(3, TimeUnit.MINUTES));
        out.append(IO.readFileToString(log));
        return inst;
    }

    private static boolean hasExtra(File inst) throws Exception {
        JarFile j = new JarFile(new File(inst, "FenreTo.jar"));
        try {
            return j.getEntry("extra.txt") != null;
        } finally {
            j.close();
        }
    }

    @Test
    void updaterReplacesItsJarRestartsAndCleansTheStaging() throws Exception {
        serveSelfTestJar();
        StringBuilder out = new StringBuilder();
        File inst = installAndStart("ok", out);
        assertTrue(out.indexOf("Self Update successful") >= 0, out.toString());
        // the child swaps the jar after this process ended, then the restart with -afterupdate deletes the staging folder
        File staging = new File(inst, "tmp/update/self/MyUpdater");
        for (int i = 0; i < 240 && (staging.exists() || !hasExtra(inst)); i++) {
            Thread.sleep(500);
        }
        assertFalse(staging.exists());
        assertTrue(hasExtra(inst));
        assertEquals("2", IO.readFileToString(new File(inst, "update/versioninfo/MyUpdater/rev")).trim());
        assertTrue(new File(inst, "logs/updatehistory").list((d, n) -> n.startsWith("self_") && n.endsWith("_to_2.log")).length > 0);
    }

    @Test
    void failingSelfTestKeepsTheOldJarAndReportsIt() throws Exception {
        new File(data, "MyApp/lastchance-st.jar").delete();
        StringBuilder out = new StringBuilder();
        File inst = installAndStart("failed", out);
        assertTrue(out.indexOf("Unexpected Selftest Result: FAILED") >= 0, out.toString());
        assertFalse(hasExtra(inst));
        assertEquals("1", IO.readFileToString(new File(inst, "update/versioninfo/MyUpdater/rev")).trim());
    }
}
