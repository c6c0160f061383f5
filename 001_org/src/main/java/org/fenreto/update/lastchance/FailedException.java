package org.fenreto.update.lastchance;

/**
 * The last-chance jar could not be loaded or run.
 */
public class FailedException extends Exception {

    public FailedException(Throwable cause) {
        super(cause);
    }
}
