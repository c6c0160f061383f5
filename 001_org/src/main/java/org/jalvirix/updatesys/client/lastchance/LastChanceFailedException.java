/*
 * Signals that a last-chance jar could not be loaded or run, built from a message or from the
 * exception behind it.
 */
package org.jalvirix.updatesys.client.lastchance;

public class LastChanceFailedException extends Exception {

    public LastChanceFailedException(String message) {
        super(message);
    }

    public LastChanceFailedException(Throwable cause) {
        super(cause);
    }

}
