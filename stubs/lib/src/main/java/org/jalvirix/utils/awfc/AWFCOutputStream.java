// Stand-in for the outside utility library: writes an AWFC container in the layout AWFCInputStream reads.
package org.jalvirix.utils.awfc;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class AWFCOutputStream extends OutputStream {

    private final DataOutputStream output;
    private long                   remaining = 0;

    public AWFCOutputStream(OutputStream output) throws IOException {
        this.output = new DataOutputStream(output);
        this.output.write(AWFCInputStream.MAGIC);
    }

    /**
     * a file entry must then be given exactly entry.getSize() bytes
     */
    public void putNextEntry(AWFCEntry entry) throws IOException {
        if (remaining != 0) {
            throw new IOException("Previous entry is not complete");
        }
        if (entry.getPath().length() == 0) {
            throw new IOException("Empty path");
        }
        output.writeUTF(entry.getPath());
        output.writeBoolean(entry.isFile());
        output.writeLong(entry.getSize());
        remaining = entry.isFile() ? entry.getSize() : 0;
    }

    @Override
    public void write(int b) throws IOException {
        write(new byte[] { (byte) b }, 0, 1);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        if (len > remaining) {
            throw new IOException("Entry is bigger than its size");
        }
        output.write(b, off, len);
        remaining -= len;
    }

    @Override
    public void close() throws IOException {
        if (remaining != 0) {
            throw new IOException("Last entry is not complete");
        }
        output.writeUTF("");
        output.close();
    }
}
