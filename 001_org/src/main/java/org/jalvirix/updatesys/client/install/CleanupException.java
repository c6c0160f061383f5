/*
 * Signals that removing backup data or updating the file list after an install failed.
 */
package org.jalvirix.updatesys.client.install;

public class CleanupException extends Exception {

    public CleanupException(Throwable e) {
        super(e);
    }

    public CleanupException(String string) {
        super(string);
    }

}
