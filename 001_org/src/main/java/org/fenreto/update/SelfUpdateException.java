/*
 * Carries the reason a self-update failed, as a message, a cause, or both.
 */
package org.fenreto.update;

/**
 * The update of the updater itself failed.
 */
public class SelfUpdateException extends Exception {

    public SelfUpdateException(String message) {
        super(message);
    }

    public SelfUpdateException(Throwable cause) {
        super(cause);
    }

    public SelfUpdateException(Throwable cause, String message) {
        super(message, cause);
    }
}
