/*
 * Copies libs/JDGUI.jar to the first unused tmp/jdgui_N.copy.jar, adds the copy to the classpath
 * of the loader that loaded DefaultCallbackHandler, then shows the update GUI, starts an update
 * check and blocks until the update finishes. Any failure is printed and rethrown wrapped in
 * LastChanceFailedException.
 */
package org.fenreto.update.lastchance;

import java.io.File;

import org.jalvirix.updatesys.client.lastchance.LastChanceFailedException;
import org.jalvirix.updatesys.client.lastchance.LastChanceInterface;
import org.jalvirix.utils.Application;
import org.jalvirix.utils.IO;
import org.fenreto.update.DefaultCallbackHandler;
import org.fenreto.update.launcher.SecondLevelLauncher;

public class UpdaterBug12February2015 implements LastChanceInterface {

    @Override
    public void runInternal(Object... parameters) throws LastChanceFailedException {

        try {
            System.out.println("Last Chance Called #3");

            System.out.println("Load Jar");
            File lib = Application.getResource("libs/JDGUI.jar");
            int i = 1;
            File newLib = Application.getResource("tmp/jdgui_" + i + ".copy.jar");
            // Numbering starts at 1 and counts up, so an earlier copy is never overwritten. With
            // jdgui_1 and jdgui_2 present, jdgui_3 is used.
            while (newLib.exists()) {
                i++;
                newLib = Application.getResource("tmp/jdgui_" + i + ".copy.jar");
            }
            newLib.getParentFile().mkdirs();
            // deleteOnExit removes the copy when the JVM exits normally.
            newLib.deleteOnExit();
            IO.copyFile(lib, newLib);

            // The jar must be on the classpath before the GUI is shown, since showing the GUI is
            // the next step.
            Application.addUrlToClassPath(newLib.toURI().toURL(), DefaultCallbackHandler.class.getClassLoader());

            SecondLevelLauncher.UPDATE_MANAGER.setGuiVisible(true, true);
            SecondLevelLauncher.UPDATE_MANAGER.runUpdateCheck(false);
            // Blocks the calling thread until the update check started above has finished.
            SecondLevelLauncher.UPDATE_MANAGER.waitForUpdate();

        } catch (Throwable e) {
            e.printStackTrace();
            throw new LastChanceFailedException(e);
        }
    }

}
