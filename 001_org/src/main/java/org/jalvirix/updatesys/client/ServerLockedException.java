/*
 * Checked exception built from a package; it stores neither that package nor a message.
 */
package org.jalvirix.updatesys.client;

import org.jalvirix.updatesys.transport.Pkg;

public class ServerLockedException extends Exception {

    public ServerLockedException(Pkg update) {

    }

}
