/*
 * Keeps each installed entry in a LinkedHashMap keyed by relative path, holding its hash or D
 * marker and its modification time; the constructor loads the map from disk. addFile and
 * removeFile change only the map. close writes the whole map back with IO.secureWrite, and revert
 * reloads the file, which drops unsaved changes. walk hands the files to a FileListWalker in map
 * order with a running fraction, then every listed or implied folder, longest path first.
 */
package org.jalvirix.updatesys.client;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeSet;

import org.jalvirix.utils.Hash;
import org.jalvirix.utils.IO;
import org.jalvirix.utils.Regex;
import org.jalvirix.utils.logging2.LogInterface;

/**
 * The list of files and folders an update client installed, one line each: SHA-256 (D for a folder), last modified
 * time and the path relative to the working directory, separated by commas. Changes stay in memory until close writes
 * them; revert drops them.
 */
public class FileList {
    private final UpdateClient                      client;
    private final File                              file;
    private final LogInterface                      logger;
    private final LinkedHashMap<String, String[]> entries = new LinkedHashMap<String, String[]>();

    public FileList(UpdateClient client, File file, LogInterface logger) {
        this.client = client;
        this.file = file;
        this.logger = logger;
        read();
    }

    private void read() {
        entries.clear();
        // A missing file leaves the list empty, as on a first install.
        if (!file.exists()) {
            return;
        }
        try {
            for (String line : Regex.getLines(IO.readFileToString(file))) {
                // The split limit of 3 keeps commas inside the path: "abc,123,a,b.txt" gives hash
                // abc, time 123 and path a,b.txt; a line with fewer than three parts is skipped.
                String[] parts = line.split(",", 3);
                if (parts.length == 3) {
                    entries.put(parts[2], new String[] { parts[0], parts[1] });
                }
            }
        } catch (IOException e) {
            // A read failure is only logged and keeps whatever entries were read before it,
            // possibly none.
            logger.log(e);
        }
    }

    public boolean isHashSupportEnabled() {
        return true;
    }

    public synchronized void addFile(File f) {
        String rel = client.convertToRelPath(f);
        if (!f.exists()) {
            // deleted after its install, e.g. by a client option
            entries.remove(rel);
            return;
        }
        // Adding a path again replaces its values but keeps its first position in the
        // LinkedHashMap, so the walk order does not change.
        entries.put(rel, new String[] { f.isDirectory() ? "D" : Hash.getSHA256(f), String.valueOf(f.lastModified()) });
    }

    public synchronized void removeFile(String rel) {
        entries.remove(rel);
    }

    public synchronized void revert() {
        read();
    }

    public synchronized void close() throws IOException {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String[]> e : entries.entrySet()) {
            sb.append(e.getValue()[0]).append(",").append(e.getValue()[1]).append(",").append(e.getKey()).append("\r\n");
        }
        // Creates the parent folders first, so the write also works when the storage folder does
        // not exist yet.
        file.getParentFile().mkdirs();
        IO.secureWrite(file, sb.toString().getBytes("UTF-8"));
    }

    public synchronized void walk(FileListWalker walker) {
        ArrayList<String> paths = new ArrayList<String>(entries.keySet());
        TreeSet<String> folders = new TreeSet<String>(new Comparator<String>() {
            public int compare(String a, String b) {
                // Longer paths sort first, so a/b/c comes before a/b; ties fall back to string
                // order, which also keeps the same folder from being added twice.
                int ret = b.length() - a.length();
                return ret != 0 ? ret : a.compareTo(b);
            }
        });
        int i = 0;
        int files = 0;
        for (String[] e : entries.values()) {
            // Counts only files, so the fraction reaches 1.0 on the last file: 4 files give 0.25,
            // 0.5, 0.75 and 1.0.
            files += "D".equals(e[0]) ? 0 : 1;
        }
        for (String path : paths) {
            String[] e = entries.get(path);
            if ("D".equals(e[0])) {
                folders.add(path);
                continue;
            }
            walker.fileStep(e[0], path, Long.parseLong(e[1]), ++i / (double) files);
            String parent = new File(path).getParent();
            while (parent != null) {
                // Each ancestor of a file is added with backslashes turned into forward slashes,
                // so folders that have no entry of their own are still walked.
                folders.add(parent.replace('\\', '/'));
                parent = new File(parent).getParent();
            }
        }
        for (String folder : folders) {
            walker.folderStep(folder);
        }
    }

}
