package org.fenreto.update.debug;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JSpinner;
import javax.swing.SwingUtilities;

import org.jalvirix.standin.updateserver.StandInUpdateServer;
import org.jalvirix.utils.Application;
import org.jalvirix.utils.Files;
import org.jalvirix.utils.IO;
import org.jalvirix.utils.encoding.Base64;
import org.fenreto.update.launcher.SecondLevelLauncher;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.condition.EnabledIfEnvironmentVariable;
import org.junit.jupiter.api.io.TempDir;

/**
 * Debug mode (the start with -debug) against the stand-in update server: the debug dialog comes before the check, which
 * updates to the revision it forces from the installed revision it resets. Needs a screen (e.g. Xvfb with DISPLAY set).
 */
@EnabledIfEnvironmentVariable(named = "DISPLAY", matches = ".+")
public class DebugModeTest {
    @TempDir
    static File tmp;

    private static void write(File f, String text) throws Exception {
        f.getParentFile().mkdirs();
        IO.writeStringToFile(f, text);
    }

    private static void find(Container c, List<Component> found) {
        for (Component k : c.getComponents()) {
            if (k instanceof JSpinner || k instanceof JButton) {
                found.add(k);
            } else if (k instanceof Container) {
                find((Container) k, found);
            }
        }
    }

    /**
     * answers the debug dialog: the application to revision 2, from an installed revision 1
     */
    private static void answer() throws Exception {
        for (int i = 0; i < 300; i++) {
            for (final Window w : Window.getWindows()) {
                if (w.isShowing() && w instanceof JDialog && "FenreTo Updater Debug".equals(((JDialog) w).getTitle())) {
                    SwingUtilities.invokeAndWait(new Runnable() {
                        public void run() {
                            List<Component> c = new ArrayList<Component>();
                            find(w, c);
                            ((JSpinner) c.get(0)).setValue(2);
                            ((JSpinner) c.get(2)).setValue(1);
                            ((JButton) c.get(4)).doClick();
                        }
                    });
                    return;
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no debug dialog");
    }

    @Test
    void debugDialogForcesAndResetsTheRevisions() throws Exception {
        File data = new File(tmp, "data");
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
        kpg.initialize(2048);
        KeyPair kp = kpg.generateKeyPair();
        IO.writeToFile(new File(data, "private.der"), kp.getPrivate().getEncoded());
        for (int r = 1; r <= 3; r++) {
            write(new File(data, "MyApp/" + r + "/Core.txt"), "core v" + r);
        }
        StandInUpdateServer server = new StandInUpdateServer(data, 0);
        server.start();
        try {
            for (String s : new String[] { "cfg", "logs", "tmp", "update" }) {
                Files.deleteRecursiv(Application.getResource(s));
            }
            write(Application.getResource("cfg/updateclient/Setup.json"), "{\"applicationidentifier\":\"MyApp\",\"updateridentifier\":\"MyUpdater\",\"publicsignaturekey\":\"" + Base64.encodeToString(kp.getPublic().getEncoded(), false) + "\",\"updateservers\":[\"http://127.0.0.1:" + server.getPort() + "/\"]}");
            write(Application.getResource("cfg/org.fenreto.updatev2.UpdateSettings.json"), "{\"donotasktodownloademergencyupdates\":true,\"donotasktoinstallemergencyupdates\":true}");
            write(Application.getResource("Core.txt"), "core v3");
            write(Application.getResource("update/versioninfo/MyApp/rev"), "3");
            Thread user = new Thread() {
                public void run() {
                    try {
                        answer();
                        // the window tells the result until the user closes it
                        while (!"2".equals(IO.readFileToString(Application.getResource("update/versioninfo/MyApp/rev")).trim())) {
                            Thread.sleep(100);
                        }
                        Thread.sleep(1000);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    SecondLevelLauncher.UPDATE_MANAGER.setGuiVisible(false, false);
                }
            };
            user.start();
            SecondLevelLauncher.runMain(new String[] { "-debug" });
            assertEquals("core v2", IO.readFileToString(Application.getResource("Core.txt")));
            assertEquals("2", IO.readFileToString(Application.getResource("update/versioninfo/MyApp/rev")).trim());
        } finally {
            server.stop();
        }
    }
}
