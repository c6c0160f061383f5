// Stand-in for the outside utility library: a signature that does not match its data.
package org.jalvirix.utils.crypto;

public class SignatureViolationException extends Exception {

    public SignatureViolationException(String message) {
        super(message);
    }

    public SignatureViolationException(Throwable cause) {
        super(cause);
    }
}
