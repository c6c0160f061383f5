/*
 * Checked exception whose message is the error code from the given package's error response; it
 * also keeps the package.
 */
package org.jalvirix.updatesys.client;

import org.jalvirix.updatesys.transport.Pkg;

public class PackageCreateException extends Exception {
    private Pkg pkg;

    public PackageCreateException(Pkg update) {
        super(update.getErrorResponse().getErrorCode().toString());
        pkg = update;

    }

}
