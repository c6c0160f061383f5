// Stand-in for the outside utility library: an unchecked exception for states that should never happen.
package org.jalvirix.exceptions;

public class WTFException extends RuntimeException {

    public WTFException() {
        super();
    }

    public WTFException(String message) {
        super(message);
    }

    public WTFException(Throwable cause) {
        super(cause);
    }

    public WTFException(String message, Throwable cause) {
        super(message, cause);
    }
}
