/*
 * Signals that an installer action could not be undone. It carries a message, a cause, or both
 * when a LocalIOException triggered it.
 */
package org.jalvirix.updatesys.client.install;

import org.jalvirix.updatesys.client.LocalIOException;

public class RevertException extends Exception {

    public RevertException(Throwable e) {
        super(e);

    }

    public RevertException(String string) {
        super(string);
    }

    public RevertException(LocalIOException e, String string) {
        super(string, e);
    }

}
