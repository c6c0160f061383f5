/*
 * Holds a gzip-compressed file list together with its SHA-256 hash and the UpdateFile entries it
 * describes, and records when the data was last set. The constructor and setData both recompute
 * the hash from the given bytes and reset the creation time, while the entry list is fixed at
 * construction and setData leaves it unchanged.
 */
package org.jalvirix.update.server.pkg;

import java.util.ArrayList;

import org.jalvirix.update.exchange.UpdateFile;
import org.jalvirix.utils.Hash;

public class FileList {

    private byte[] data;

    private long createTime;

    final private ArrayList<UpdateFile> list;

    private String hash;

    /**
     * The hash is taken over the compressed bytes, not over the entries, so equal lists compressed
     * differently get different hashes.
     */
    public FileList(ArrayList<UpdateFile> files, byte[] gzip) {
        this.data = gzip;
        this.hash = Hash.getSHA256(gzip);
        System.out.println("Filelist hash= " + hash);
        this.list = files;

        createTime = System.currentTimeMillis();

    }

    public long getCreateTime() {
        return createTime;
    }

    /**
     * @return the data
     */
    public byte[] getData() {
        return data;
    }

    /**
     * @return the hash
     */
    public String getHash() {
        return hash;
    }

    /**
     * @return the list
     */
    public ArrayList<UpdateFile> getList() {
        return list;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    /**
     * @param data the data to set
     */
    public void setData(byte[] data) {
        this.data = data;
        this.hash = Hash.getSHA256(this.data);
        System.out.println("Filelist hash= " + hash);
        createTime = System.currentTimeMillis();

    }

}
