/*
 * An IOException for local file failures that keeps the description and the path apart, while its
 * message joins them.
 */
package org.jalvirix.updatesys.client;

import java.io.File;
import java.io.IOException;

/**
 * A local file could not be read, written, moved or deleted.
 */
public class LocalIOException extends IOException {
    private final String path;
    private final String desc;

    /**
     * Returns an existing LocalIOException unchanged; any other exception is wrapped with its own
     * message, no path, and itself as cause.
     */
    public static LocalIOException getInstance(Exception e) {
        if (e instanceof LocalIOException) {
            return (LocalIOException) e;
        }
        LocalIOException ret = new LocalIOException(e.getMessage(), (String) null);
        ret.initCause(e);
        return ret;
    }

    public LocalIOException(String message, String path) {
        // With a null path the message is the description alone; otherwise e.g. "Could not delete:
        // /tmp/x".
        super(message + (path == null ? "" : ": " + path));
        this.path = path;
        this.desc = message;
    }

    /**
     * @return the message without the path
     */
    public String getDesc() {
        return desc;
    }

    public LocalIOException(String message, File file) {
        this(message, file.getAbsolutePath());
    }

    public String getPath() {
        return path;
    }

}
