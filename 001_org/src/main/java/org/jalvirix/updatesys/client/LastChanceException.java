package org.jalvirix.updatesys.client;

import org.jalvirix.updatesys.transport.Pkg;

/**
 * The server answered LASTCHANCE: the client must load and run the last-chance jar named in the answer.
 */
public class LastChanceException extends Exception {
    private final Pkg pkg;

    public LastChanceException(Pkg pkg) {
        super(pkg.getLastChanceResponse() == null ? null : pkg.getLastChanceResponse().getLastChanceURL());
        this.pkg = pkg;
    }

    /**
     * @return the URL of the last-chance jar that the server named
     */
    public String getLastChanceURL() {
        return getMessage();
    }

    public Pkg getPkg() {
        return pkg;
    }

}
