/*
 * Updates the local source folder from a Subversion repository and logs each working-copy event
 * SVNKit reports. The Zipper singleton is paused by the constructor and again during update, and
 * every exit from update unpauses it, so zipping waits until the first update call ends or is
 * skipped. handleEvent writes a status-style line at FINER level and sets restartRequired when a
 * changed path ends in ".app". That flag is reset at the start of each update that gets a
 * connection.
 */
package org.jalvirix.update.server;

import java.io.File;

import org.jalvirix.storage.config.JsonConfig;
import org.jalvirix.update.server.fcgi.SVNServer;
import org.jalvirix.update.server.pkg.Zipper;
import org.jalvirix.update.server.svn.Subversion;
import org.jalvirix.utils.logging.Log;
import org.tmatesoft.svn.core.SVNCancelException;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNProperty;
import org.tmatesoft.svn.core.wc.ISVNEventHandler;
import org.tmatesoft.svn.core.wc.SVNEvent;
import org.tmatesoft.svn.core.wc.SVNEventAction;
import org.tmatesoft.svn.core.wc.SVNStatusType;

public class SVNController implements ISVNEventHandler {

    private static final SVNController INSTANCE = new SVNController();

    public static SVNController getInstance() {
        return SVNController.INSTANCE;
    }

    private boolean restartRequired;
    private final Config storage;

    private SVNController() {
        Zipper.getInstance().setPause(true);
        storage = JsonConfig.create(Config.class);
    }

    /**
     * Empty, so an update is never cancelled from here.
     */
    public void checkCancelled() throws SVNCancelException {
    }

    public void handleEvent(SVNEvent event, double progress) throws SVNException {

        /*
         * Gets the current action. An action is represented by SVNEventAction. In case of an update an
         * action can be determined via comparing the SVNEvent action with SVNEventAction.UPDATE_-like
         * constants.
         */
        final String nullString = " ";
        SVNEventAction action = event.getAction();

        /*
         * Logs the initial status of the working copy file (content, properties, locks).
         */

        String pathChangeType = " ";
        // Plain add, copy, delete and lock events, external fetches and completion log one line
        // and return early. Update add, delete and update-update events, and any other action,
        // fall through to the status line.
        if (action == SVNEventAction.ADD) {
            Log.L.finer("A     " + event.getFile());
            return;
        } else if (action == SVNEventAction.COPY) {
            Log.L.finer("A  +  " + event.getFile());
            return;
        } else if (action == SVNEventAction.DELETE) {
            Log.L.finer("D     " + event.getFile());
            return;
        } else if (action == SVNEventAction.LOCKED) {
            Log.L.finer("L     " + event.getFile());
            return;
        } else if (action == SVNEventAction.LOCK_FAILED) {
            Log.L.finer("failed to lock    " + event.getFile());
            return;
        } else if (action == SVNEventAction.UPDATE_ADD) {
            pathChangeType = "A";
        } else if (action == SVNEventAction.UPDATE_DELETE) {
            pathChangeType = "D";
        } else if (action == SVNEventAction.UPDATE_UPDATE) {
            /*
             * Gets the status of file/directory/property contents. It is SVNStatusType who contains the
             * information on the contents state
             */
            SVNStatusType contentsStatus = event.getContentsStatus();
            // Content status maps CHANGED to U, CONFLICTED to C and MERGED to G; any other status
            // keeps the blank.
            if (contentsStatus == SVNStatusType.CHANGED) {
                pathChangeType = "U";
            } else if (contentsStatus == SVNStatusType.CONFLICTED) {
                pathChangeType = "C";
            } else if (contentsStatus == SVNStatusType.MERGED) {
                pathChangeType = "G";
            }
        } else if (action == SVNEventAction.UPDATE_EXTERNAL) {
            Log.L.finer("Fetching external item into '" + event.getFile().getAbsolutePath() + "'");
            Log.L.finer("External at revision " + event.getRevision());
            return;
        } else if (action == SVNEventAction.UPDATE_COMPLETED) {
            Log.L.finer("At revision " + event.getRevision());
            return;
        }

        /*
         * Gets the status of properties of the item. SVNStatusType also contains information on the
         * properties state.
         */
        SVNStatusType propertiesStatus = event.getPropertiesStatus();

        String propertiesChangeType = " ";
        // Property status fills the second column with the same letters.
        if (propertiesStatus == SVNStatusType.CHANGED) {
            propertiesChangeType = "U";
        } else if (propertiesStatus == SVNStatusType.CONFLICTED) {
            propertiesChangeType = "C";
        } else if (propertiesStatus == SVNStatusType.MERGED) {
            propertiesChangeType = "G";
        }

        String lockLabel = nullString;
        SVNStatusType lockType = event.getLockStatus();

        // An unlocked item gets "B" in the third column.
        if (lockType == SVNStatusType.LOCK_UNLOCKED) {
            lockLabel = "B";
        }

        // Untouched columns still hold the same interned " " literal as nullString, so this test
        // is true only when some column got a letter; a changed foo.app logs "U  " then the path.
        if (pathChangeType != nullString || propertiesChangeType != nullString || lockLabel != nullString) {
            Log.L.finer(pathChangeType + propertiesChangeType + lockLabel + "       " + event.getFile());
            // Any changed file ending in ".app", which is an app's config, sets the flag until the
            // next connected update resets it.
            if (event.getFile().getName().endsWith(".app")) {
                restartRequired = true;
            }
        }

        // Commit events carry no path letter, so only this chain logs them.
        if (action == SVNEventAction.COMMIT_MODIFIED) {
            Log.L.finer("Sending   " + event.getFile());
        } else if (action == SVNEventAction.COMMIT_DELETED) {
            Log.L.finer("Deleting   " + event.getFile());
        } else if (action == SVNEventAction.COMMIT_REPLACED) {
            Log.L.finer("Replacing   " + event.getFile());
        } else if (action == SVNEventAction.COMMIT_DELTA_SENT) {
            Log.L.finer("Transmitting file data....");
        } else if (action == SVNEventAction.COMMIT_ADDED) {
            /*
             * Gets the MIME-type of the item.
             */
            String mimeType = event.getMimeType();
            if (SVNProperty.isBinaryMimeType(mimeType)) {
                /*
                 * If the item is a binary file.
                 */
                Log.L.finer("Adding  (bin)  " + event.getFile());
            } else {
                Log.L.finer("Adding         " + event.getFile());
            }
        }

    }

    public boolean isRestartRequired() {
        return this.restartRequired;
    }

    public void update() throws SVNException {
        SVNServer svnData = storage.getSVNServer();
        // Without a URL nothing is fetched and zipping is unpaused at once.
        if (svnData == null || svnData.getUrl() == null) {
            Log.L.info("SVN Connector not set up");
            Zipper.getInstance().setPause(false);
            return;
        }

        // Pauses again, since an earlier update call may have lifted the constructor's pause.
        Zipper.getInstance().setPause(true);

        Subversion svn = null;
        try {
            svn = new Subversion(svnData.getUrl(), svnData.getUser(), svnData.getPass());
            Log.L.info("SVN Connector set up ok");
            restartRequired = false;
            // Registering this object routes every change of the update to handleEvent.
            svn.getUpdateClient().setEventHandler(this);
            // Reverts local changes, then updates the source working copy
            try {
                // A failed revert is only printed, and the update still runs.
                svn.revert(new File(AppBranchScanner.getInstance().getSourcePath()));
            } catch (SVNException e) {
                e.printStackTrace();
            }
            svn.update(new File(AppBranchScanner.getInstance().getSourcePath()), null);
        } finally {
            // Disposing and unpausing happen even when the update throws, and the SVNException
            // still reaches the caller.
            if (svn != null) {
                svn.dispose();
            }
            Zipper.getInstance().setPause(false);
        }
    }

}
