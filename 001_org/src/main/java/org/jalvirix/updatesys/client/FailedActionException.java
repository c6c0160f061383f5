package org.jalvirix.updatesys.client;

/**
 * One entry of a package could not be installed.
 */
public class FailedActionException extends Exception {

    public FailedActionException(Throwable cause) {
        super(cause);
    }

}
