package org.jalvirix.updatesys.client.jardelta;

/**
 * A jar could not be merged with its delta.
 */
public class JarMergeException extends Exception {

    public JarMergeException(String message) {
        super(message);
    }

    public JarMergeException(String message, Throwable cause) {
        super(message, cause);
    }

}
