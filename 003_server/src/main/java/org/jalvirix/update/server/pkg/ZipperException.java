/*
 * Checked exception for failures while building or spreading a package archive, with the usual
 * message and cause constructors.
 */
package org.jalvirix.update.server.pkg;

public class ZipperException extends Exception {

    public ZipperException() {

    }

    /**
     * @param message
     */
    public ZipperException(final String message) {
        super(message);

    }

    /**
     * @param message
     * @param cause
     */
    public ZipperException(final String message, final Throwable cause) {
        super(message, cause);

    }

    /**
     * @param cause
     */
    public ZipperException(final Throwable cause) {
        super(cause);

    }

}
