package org.jalvirix.updatesys.client;

/**
 * Gets each entry of a FileList: the files in the order they were added, then their folders, deepest first.
 */
public interface FileListWalker {

    void fileStep(String hash, String path, long timestamp, double percent);

    void folderStep(String path);

}
