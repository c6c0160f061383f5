package org.jalvirix.updatesys.client;

/**
 * Thrown by UpdateClient.onFileWritten when a written file must not stay.
 */
public class FileModifyException extends Exception {

    public FileModifyException(String message) {
        super(message);
    }

    public FileModifyException(Throwable cause) {
        super(cause);
    }

}
