/*
 * Stores and reads the installed revision as decimal text in a file named rev in a working
 * directory, and counts it only while FenreTo.jar is also present there.
 */
package org.fenreto.update;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.jalvirix.updatesys.client.LocalIOException;
import org.jalvirix.utils.IO;
import org.jalvirix.utils.logging2.LogInterface;

public class RevFile extends File {
    private File           jdJar;
    private LogInterface   logger;

    public RevFile(File workingDirectory) {
        super(workingDirectory, "rev");

        // The jar beside rev; read treats a missing jar as no revision even when rev exists.
        jdJar = new File(workingDirectory, "FenreTo.jar");
    }

    /**
     * Returns -1 when rev or FenreTo.jar is missing, or when the content is not a bare
     * integer. Content with surrounding whitespace or a trailing newline also fails to parse.
     */
    public int read() {

        if (!exists()) {
            return -1;
        }

        if (!jdJar.exists()) {

            return -1;

        }
        try {

            return Integer.parseInt(IO.readFileToString(this));

        } catch (Exception e) {
            return -1;

        }
    }

    public void write(int destRevision) throws LocalIOException {

        try {
            // Logging is optional; without setLogger the write is silent.
            if (logger != null) {
                logger.info("Write " + this + ": " + destRevision);
            }
            // Writes the plain decimal string with no newline, e.g. 1234 becomes the four bytes of
            // "1234", so read parses it back unchanged.
            IO.secureWrite(this, ("" + destRevision).getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            throw LocalIOException.getInstance(e);
        } catch (IOException e) {
            throw LocalIOException.getInstance(e);
        }

    }

    public void setLogger(LogInterface logger) {
        this.logger = logger;
    }

}
