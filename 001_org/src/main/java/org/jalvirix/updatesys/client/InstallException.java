/*
 * The base failure of installing an update, built from a message or from the exception that caused
 * it.
 */
package org.jalvirix.updatesys.client;

public class InstallException extends Exception {

    public InstallException(String message) {
        super(message);
    }

    public InstallException(Throwable cause) {
        super(cause);
    }

}
