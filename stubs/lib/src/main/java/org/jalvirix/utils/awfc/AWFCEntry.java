// Stand-in for the outside utility library: one entry of an AWFC container, a file with its size or a folder.
package org.jalvirix.utils.awfc;

public class AWFCEntry {

    private final String  path;
    private final long    size;
    private final boolean file;

    /**
     * @param size
     *            the number of bytes of a file; folders have -1
     */
    public AWFCEntry(String path, long size, boolean file) {
        this.path = path;
        this.size = file ? size : -1;
        this.file = file;
    }

    public String getPath() {
        return path;
    }

    public long getSize() {
        return size;
    }

    public boolean isFile() {
        return file;
    }

    @Override
    public String toString() {
        return path + " (" + size + ")";
    }
}
