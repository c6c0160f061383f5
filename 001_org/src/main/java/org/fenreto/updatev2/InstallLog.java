package org.fenreto.updatev2;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

import org.jalvirix.storage.Storable;

/**
 * The paths an update touches (relative to the install folder), sorted into kinds by their place: below plugins/ a
 * plugin, below extensions/ an extension file, without a folder a direct file. Every path is a modified file; each
 * that is neither a plugin nor an extension file needs a restart of the application.
 */
public class InstallLog implements Storable {

    private final LinkedHashSet<String> modifiedFiles               = new LinkedHashSet<String>();
    private final LinkedHashSet<String> modifiedPlugins             = new LinkedHashSet<String>();
    private final LinkedHashSet<String> modifiedExtensionFiles      = new LinkedHashSet<String>();
    private final LinkedHashSet<String> modifiedDirects             = new LinkedHashSet<String>();
    private final LinkedHashSet<String> modifiedRestartRequiredFiles = new LinkedHashSet<String>();
    private final List<File>            sourcePackages              = new ArrayList<File>();

    public void add(String path) {
        path = path.replace("\\", "/");
        if (path.startsWith("JD: ")) {
            // a jar delta: JD: <jar>/<entry in the jar>; the jar's path ends with .jar
            path = path.substring(4, path.indexOf(".jar/") > 4 ? path.indexOf(".jar/") + 4 : path.length());
        }
        modifiedFiles.add(path);
        if (path.startsWith("plugins/")) {
            modifiedPlugins.add(path);
        } else if (path.startsWith("extensions/")) {
            modifiedExtensionFiles.add(path);
        } else {
            modifiedRestartRequiredFiles.add(path);
        }
        if (!path.contains("/")) {
            modifiedDirects.add(path);
        }
    }

    public void merge(InstallLog log) {
        for (String s : log.modifiedFiles) {
            add(s);
        }
        sourcePackages.addAll(log.sourcePackages);
    }

    public List<File> getSourcePackages() {
        return sourcePackages;
    }

    public LinkedHashSet<String> getModifiedFiles() {
        return modifiedFiles;
    }

    public LinkedHashSet<String> getModifiedPlugins() {
        return modifiedPlugins;
    }

    public LinkedHashSet<String> getModifiedExtensionFiles() {
        return modifiedExtensionFiles;
    }

    public LinkedHashSet<String> getModifiedDirects() {
        return modifiedDirects;
    }

    public LinkedHashSet<String> getModifiedRestartRequiredFiles() {
        return modifiedRestartRequiredFiles;
    }
}
