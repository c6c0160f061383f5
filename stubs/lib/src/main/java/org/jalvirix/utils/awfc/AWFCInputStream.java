// Stand-in for the outside utility library: reads an AWFC container entry by entry. The layout (this stand-in's own):
// the magic "AWFC", then per entry the path (DataOutput UTF), a file flag, the size and the bytes of a file; an empty
// path ends the container. Between two getNextEntry calls the stream ends where the current entry ends.
package org.jalvirix.utils.awfc;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public class AWFCInputStream extends InputStream {

    static final byte[]           MAGIC     = new byte[] { 'A', 'W', 'F', 'C' };

    private final DataInputStream input;
    private boolean               started   = false;
    private boolean               finished  = false;
    private long                  remaining = 0;

    public AWFCInputStream(InputStream input) {
        this.input = new DataInputStream(input);
    }

    /**
     * skips what is left of the current entry
     *
     * @return the next entry, or null at the end of the container
     */
    public AWFCEntry getNextEntry() throws IOException {
        if (!started) {
            byte[] magic = new byte[MAGIC.length];
            input.readFully(magic);
            if (!java.util.Arrays.equals(magic, MAGIC)) {
                throw new IOException("No AWFC container");
            }
            started = true;
        }
        while (remaining > 0) {
            long skipped = input.skip(remaining);
            if (skipped <= 0) {
                if (input.read() < 0) {
                    throw new IOException("Unexpected end of container");
                }
                skipped = 1;
            }
            remaining -= skipped;
        }
        if (finished) {
            return null;
        }
        String path = input.readUTF();
        if (path.length() == 0) {
            finished = true;
            return null;
        }
        boolean file = input.readBoolean();
        long size = input.readLong();
        remaining = file ? size : 0;
        return new AWFCEntry(path, size, file);
    }

    @Override
    public int read() throws IOException {
        if (remaining <= 0) {
            return -1;
        }
        int ret = input.read();
        if (ret < 0) {
            throw new IOException("Unexpected end of container");
        }
        remaining--;
        return ret;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        if (remaining <= 0) {
            return -1;
        }
        int ret = input.read(b, off, (int) Math.min(len, remaining));
        if (ret < 0) {
            throw new IOException("Unexpected end of container");
        }
        remaining -= ret;
        return ret;
    }

    @Override
    public void close() throws IOException {
        input.close();
    }
}
