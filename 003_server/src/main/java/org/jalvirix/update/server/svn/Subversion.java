package org.jalvirix.update.server.svn;

import java.io.File;

import org.tmatesoft.svn.core.SVNDepth;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.internal.io.dav.DAVRepositoryFactory;
import org.tmatesoft.svn.core.internal.io.fs.FSRepositoryFactory;
import org.tmatesoft.svn.core.internal.io.svn.SVNRepositoryFactoryImpl;
import org.tmatesoft.svn.core.wc.SVNClientManager;
import org.tmatesoft.svn.core.wc.SVNRevision;
import org.tmatesoft.svn.core.wc.SVNUpdateClient;
import org.tmatesoft.svn.core.wc.SVNWCUtil;

/**
 * A working copy connection to one SVN repository.
 */
public class Subversion {

    static {
        DAVRepositoryFactory.setup();
        SVNRepositoryFactoryImpl.setup();
        FSRepositoryFactory.setup();
    }

    private final SVNURL           url;
    private final SVNClientManager clientManager;

    public Subversion(final String url, final String user, final String pass) throws SVNException {
        this.url = SVNURL.parseURIEncoded(url);
        this.clientManager = SVNClientManager.newInstance(SVNWCUtil.createDefaultOptions(true), user, pass);
    }

    public void dispose() {
        clientManager.dispose();
    }

    public SVNUpdateClient getUpdateClient() {
        return clientManager.getUpdateClient();
    }

    /**
     * reverts local changes of the working copy at file
     */
    public void revert(final File file) throws SVNException {
        clientManager.getWCClient().doRevert(new File[] { file }, SVNDepth.INFINITY, null);
    }

    /**
     * checks the repository out to file, or updates the working copy there
     * 
     * @param revision
     *            the revision to get; null for the head
     * @return the revision the working copy is at
     */
    public long update(final File file, SVNRevision revision) throws SVNException {
        if (revision == null) {
            revision = SVNRevision.HEAD;
        }
        if (!new File(file, ".svn").exists()) {
            file.mkdirs();
            return getUpdateClient().doCheckout(url, file, SVNRevision.HEAD, revision, SVNDepth.INFINITY, true);
        }
        return getUpdateClient().doUpdate(file, revision, SVNDepth.INFINITY, true, true);
    }
}
