/*
 * Checks how InstallLog sorts added relative paths into plugin, extension, top-level and
 * restart-required views and how it merges logs, and which start switches RestartController keeps
 * for a restart. The restart test uses the shared RestartController instance and puts back a null
 * argument list when it is done.
 */
package org.fenreto.updatev2;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.Test;

/**
 * The rules the install log and the restart rest on.
 */
public class InstallLogTest {

    @Test
    void pathsAreSortedIntoKindsByTheirPlace() {
        InstallLog log = new InstallLog();
        log.add("plugins/a.jar");
        // Stored with forward slashes, as extensions/x.jar.
        log.add("extensions\\x.jar");
        log.add("Core.jar");
        log.add("libs/b.jar");
        // The JD: entry naming a class inside a jar is reduced to the jar itself, libs/c.jar.
        log.add("JD: libs/c.jar/com/x/C.class");
        assertEquals(Arrays.asList("plugins/a.jar", "extensions/x.jar", "Core.jar", "libs/b.jar", "libs/c.jar"), Arrays.asList(log.getModifiedFiles().toArray()));
        assertEquals(Collections.singletonList("plugins/a.jar"), Arrays.asList(log.getModifiedPlugins().toArray()));
        assertEquals(Collections.singletonList("extensions/x.jar"), Arrays.asList(log.getModifiedExtensionFiles().toArray()));
        assertEquals(Collections.singletonList("Core.jar"), Arrays.asList(log.getModifiedDirects().toArray()));
        // Plugins and extensions need no restart; Core.jar and both libs jars do.
        assertEquals(Arrays.asList("Core.jar", "libs/b.jar", "libs/c.jar"), Arrays.asList(log.getModifiedRestartRequiredFiles().toArray()));
    }

    @Test
    void onlyPluginsNeedNoRestartAndMergeKeepsKindsAndPackages() {
        InstallLog a = new InstallLog();
        a.add("plugins/a.jar");
        a.getSourcePackages().add(new File("p1.awf"));
        InstallLog all = new InstallLog();
        all.merge(a);
        assertEquals(0, all.getModifiedRestartRequiredFiles().size());
        InstallLog b = new InstallLog();
        b.add("Core.jar");
        all.merge(b);
        assertEquals(1, all.getModifiedPlugins().size());
        assertEquals(Collections.singletonList("Core.jar"), Arrays.asList(all.getModifiedRestartRequiredFiles().toArray()));
        // Merge carries the source packages over; b had none, so only p1.awf stays.
        assertEquals(Collections.singletonList(new File("p1.awf")), all.getSourcePackages());
    }

    @Test
    void restartKeepsLastingSwitchesAndDropsThoseOfOneStart() {
        RestartController rc = RestartController.getInstance();
        rc.setStartArguments(new String[] { "-debug", "-selftest", "tmp/selftest", "/opt/app", "-update", "-selfupdateerror", "trace", "-afterupdate", "-forceupdate", "-x" });
        try {
            // -selftest is dropped together with its two values, -selfupdateerror with one, and
            // -update, -afterupdate and -forceupdate on their own.
            assertEquals(Arrays.asList("-debug", "-x"), rc.getFilteredRestartParameters());
            java.util.List<String> call = rc.getRestartCommand(new ForcedRestartRequest("-update"));
            // The forced switch comes before the kept switches at the end of the command.
            assertEquals(Arrays.asList("-update", "-debug", "-x"), call.subList(call.size() - 3, call.size()));
        } finally {
            rc.setStartArguments(null);
        }
    }
}
