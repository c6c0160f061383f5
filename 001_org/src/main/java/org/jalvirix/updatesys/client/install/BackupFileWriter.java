package org.jalvirix.updatesys.client.install;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;

/**
 * Writes the journal that BackupFileReader reads back: per action its ID line, one line per parameter and an empty
 * line. Each action is flushed at once, so a journal survives a crash.
 */
public class BackupFileWriter {
    private final Writer writer;

    public BackupFileWriter(File file) throws IOException {
        this(file, false);
    }

    public BackupFileWriter(File file, boolean append) throws IOException {
        file.getParentFile().mkdirs();
        writer = new OutputStreamWriter(new FileOutputStream(file, append), "UTF-8");
    }

    public void write(InstallerAction action) throws IOException {
        StringBuilder sb = new StringBuilder();
        sb.append(action.getID()).append("\r\n");
        for (String s : action.getParameters()) {
            sb.append(s).append("\r\n");
        }
        sb.append("\r\n");
        writer.write(sb.toString());
        writer.flush();
    }

    public void close() throws IOException {
        writer.close();
    }

}
