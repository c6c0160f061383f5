// Stand-in for the outside utility library: an error while writing a zip file.
package org.jalvirix.utils.zip;

public class ZipIOException extends Exception {

    private static final long serialVersionUID = 1L;

    public ZipIOException(String message, Throwable cause) {
        super(message, cause);
    }
}
