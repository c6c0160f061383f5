package org.jalvirix.update.exchange;

import java.util.ArrayList;

import org.jalvirix.utils.Hash;

/**
 * The files a client requests in one package.
 */
public class UpdatePackage extends ArrayList<UpdateFile> {

    private static final long serialVersionUID = 1L;

    /**
     * @return the SHA256 of the request lines "hash path", each ended by \n, in the order of the list
     */
    public String createID() {
        StringBuilder sb = new StringBuilder();
        for (UpdateFile f : this) {
            sb.append(f.getHash()).append(' ').append(f.getPath()).append('\n');
        }
        try {
            return Hash.getSHA256(sb.toString().getBytes("UTF-8"));
        } catch (java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
