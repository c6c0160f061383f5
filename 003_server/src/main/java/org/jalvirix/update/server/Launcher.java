/*
 * Starts the update server by naming the application, pulling the source tree from Subversion,
 * scanning apps and branches, then starting the FCGI interface.
 */
package org.jalvirix.update.server;

import java.io.IOException;
import java.util.logging.Level;

import org.jalvirix.update.exchange.PackageException;
import org.jalvirix.update.server.fcgi.CGIInterface;
import org.jalvirix.utils.Application;
import org.jalvirix.utils.logging.Log;
import org.jalvirix.utils.zip.ZipIOException;
import org.tmatesoft.svn.core.SVNException;

public class Launcher {

    public static void main(String[] args) throws IOException, ZipIOException, PackageException {
        Application.setApplication(".UpdateServer");

        // A Subversion failure is only logged, so the scan and server start still run on the local
        // files.
        try {
            SVNController.getInstance().update();
        } catch (SVNException e) {
            Log.exception(Level.WARNING, e);
        }

        AppBranchScanner.getInstance().update();
        CGIInterface.getInstance().start();

    }

}
