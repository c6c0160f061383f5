package org.jalvirix.update.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.jalvirix.utils.Files;
import org.jalvirix.utils.IO;
import org.junit.jupiter.api.Test;
import org.tmatesoft.svn.core.SVNDepth;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.internal.io.fs.FSRepositoryFactory;
import org.tmatesoft.svn.core.io.SVNRepositoryFactory;
import org.tmatesoft.svn.core.wc.SVNClientManager;
import org.tmatesoft.svn.core.wc.SVNRevision;

/**
 * The server's sources come from a local file:// repository.
 */
class SvnTest {

    @Test
    void sourcesAreCheckedOutAtStartAndAnAppChangeAsksForARestart() throws Exception {
        File repo = new File(TestServer.ROOT, "repo");
        File wc = new File(TestServer.ROOT, "wc");
        // Both folders are cleared so that each run starts from an empty repository and an empty
        // working copy.
        Files.deleteRecursiv(repo);
        Files.deleteRecursiv(wc);
        FSRepositoryFactory.setup();
        SVNURL url = SVNRepositoryFactory.createLocalRepository(repo, true, false);
        // The svnserver entry ends in a comma because prepare splices it directly after the
        // config's opening brace; "[]" gives app1 no spread servers.
        TestServer.prepare("\"svnserver\":{\"url\":\"" + url + "\"},", "[]");
        File files = new File(TestServer.ROOT, "files");
        SVNClientManager svn = SVNClientManager.newInstance();
        svn.getCommitClient().doImport(files, url, "import", null, false, true, SVNDepth.INFINITY);
        // With the imported tree gone, the later reads under files can only pass if the server
        // checked it out again.
        Files.deleteRecursiv(files);

        Launcher.main(new String[0]);
        assertEquals("a", IO.readFileToString(new File(files, "app1/stable/data/a.txt")));
        assertTrue(TestServer.request("GET", "/jcgi/10/BRANCHLIST/app1/stable").contains("\"beta\""));

        svn.getUpdateClient().doCheckout(url, wc, SVNRevision.HEAD, SVNRevision.HEAD, SVNDepth.INFINITY, false);
        IO.writeStringToFile(new File(wc, "app1/stable/data/a.txt"), "a2");
        svn.getCommitClient().doCommit(new File[] { wc }, false, "data", null, null, false, false, SVNDepth.INFINITY);
        // Called directly so the test does not wait for a scheduled update.
        SVNController.getInstance().update();
        assertEquals("a2", IO.readFileToString(new File(files, "app1/stable/data/a.txt")));
        assertFalse(SVNController.getInstance().isRestartRequired());

        // The new descriptor keeps only stable, so beta should disappear once the branches are
        // rescanned.
        IO.writeStringToFile(new File(wc, "app1.app"), "{\"branches\":[\"stable\"]}");
        svn.getCommitClient().doCommit(new File[] { wc }, false, "app", null, null, false, false, SVNDepth.INFINITY);
        SVNController.getInstance().update();
        assertTrue(SVNController.getInstance().isRestartRequired());
        AppBranchScanner.getInstance().update();
        assertFalse(TestServer.request("GET", "/jcgi/10/BRANCHLIST/app1/stable").contains("\"beta\""));
    }
}
