package org.jalvirix.update.exchange;

import java.io.File;

import org.jalvirix.storage.Storable;
import org.jalvirix.utils.Hash;

/**
 * A file of a branch: its path below the branch's data folder and its SHA256 hash.
 */
public class UpdateFile implements Storable {

    private String            path;
    private String            hash;
    private UpdateFileOptions options;

    public UpdateFile() {
    }

    public UpdateFile(String path, File file) {
        this(path, Hash.getSHA256(file));
    }

    public UpdateFile(String path, String hash) {
        this.path = path;
        this.hash = hash;
    }

    public String getHash() {
        return hash;
    }

    public UpdateFileOptions getOptions() {
        return options;
    }

    public String getPath() {
        return path;
    }

    /**
     * @return true when file has this entry's hash
     */
    public boolean matches(File file) {
        return hash != null && hash.equalsIgnoreCase(Hash.getSHA256(file));
    }

    public void setHash(String hash) {
        this.hash = hash;
    }

    public void setOptions(UpdateFileOptions options) {
        this.options = options;
    }

    public void setPath(String path) {
        this.path = path;
    }
}
