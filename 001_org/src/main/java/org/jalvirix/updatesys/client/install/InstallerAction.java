/*
 * Base type for one recorded install step, which can be undone with revert or finalised with
 * cleanup. Two actions are equal when their IDs match and their parameter arrays match element by
 * element. hashCode hashes the same data, so equal actions hash alike. Log output goes to standard
 * output and standard error unless setLogger supplies another LogInterface.
 */
package org.jalvirix.updatesys.client.install;

import java.util.Arrays;
import java.util.HashMap;

import org.jalvirix.updatesys.client.FileList;
import org.jalvirix.updatesys.client.UpdateClient;
import org.jalvirix.updatesys.transport.exchange.ClientOptions;
import org.jalvirix.utils.Exceptions;
import org.jalvirix.utils.logging2.LogInterface;

public abstract class InstallerAction {

    /**
     * info and fine print to standard output; log prints the stack trace to standard error.
     */
    private static final LogInterface DEFAULT_LOGGER = new LogInterface() {

        @Override
        public void info(String string) {
            System.out.println(string);
        }

        @Override
        public void log(Throwable e) {
            System.err.println(Exceptions.getStackTrace(e));
        }

        @Override
        public void fine(String string) {
            System.out.println(string);
        }

    };

    protected LogInterface logger = DEFAULT_LOGGER;

    public void setLogger(LogInterface logger) {
        this.logger = logger;
    }

    @Override
    public int hashCode() {
        // Joins the ID and each parameter with CRLF before hashing. For example, ID "NEW" with the
        // parameter "a.jar" hashes "NEW\r\na.jar".
        StringBuilder sb = new StringBuilder();
        sb.append(getID());
        for (String s : getParameters()) {
            sb.append("\r\n");
            sb.append(s);
        }

        return sb.toString().hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof InstallerAction) {
            return getID().equals(((InstallerAction) obj).getID()) && Arrays.equals(getParameters(), ((InstallerAction) obj).getParameters());
        } else {

            return false;
        }
    }

    public String createUniqueID() {
        return null;
    }

    public abstract void revert(UpdateClient client) throws RevertException;

    public abstract String getID();

    public abstract String[] getParameters();

    /**
     * filelist may be null. The subclasses shown then skip every file-list update.
     */
    public abstract void cleanup(UpdateClient client, FileList filelist, HashMap<String, ClientOptions> clientOptionsMap) throws CleanupException;
}
