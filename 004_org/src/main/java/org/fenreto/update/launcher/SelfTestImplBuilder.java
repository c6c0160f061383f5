/*
 * Gives an update client its components for a self-test run. The URL factory, logger and HTTP
 * client come from the builder of the update manager's existing client. The path builder instead
 * places the version-info files and the temp folder under the folder passed to the constructor, so
 * self-test state stays apart from the main client's files.
 */
package org.fenreto.update.launcher;

import java.io.File;

import org.jalvirix.updatesys.client.DefaultPathBuilder;
import org.jalvirix.updatesys.client.ImplBuilder;
import org.jalvirix.updatesys.client.PathBuilder;
import org.jalvirix.updatesys.client.UpdateClient;
import org.jalvirix.updatesys.client.UrlFactoryInterface;
import org.jalvirix.updatesys.client.http.HttpClientInterface;
import org.jalvirix.utils.logging2.LogInterface;
import org.fenreto.update.UpdateManager;

public class SelfTestImplBuilder implements ImplBuilder {

    private UpdateManager updManager;
    private File          workingDir;
    private ImplBuilder   orgBuilder;

    public SelfTestImplBuilder(UpdateManager updManager, File tmpFolder) {
        this.updManager = updManager;
        this.workingDir = tmpFolder;
        // The builder is captured once here, so the manager's client must already exist at
        // construction, and later builder changes are not seen.
        orgBuilder = updManager.getClient().getBuilder();
    }

    @Override
    public UrlFactoryInterface createUrlBuilder(UpdateClient updateClient) {
        return orgBuilder.createUrlBuilder(updateClient);
    }

    @Override
    public PathBuilder createPathbuilder(UpdateClient updateClient) {
        // Anonymous DefaultPathBuilder subclass. Each overridden method resolves against
        // workingDir: a working dir /tmp/st gives /tmp/st/update/versioninfo/rev.txt. Methods not
        // overridden keep DefaultPathBuilder's behaviour.
        return new DefaultPathBuilder() {
            public File getBackupFile(UpdateClient updateClient) {

                return new File(workingDir, "update/versioninfo/revertlist.txt");
            }

            public File getFailedCleanupsFile(UpdateClient updateClient) {

                return new File(workingDir, "update/versioninfo/failedCleanups.txt");
            }

            public File getFilelist(UpdateClient updateClient) {

                return new File(workingDir, "update/versioninfo/filelist.txt");
            }

            @Override
            public File getRevisionFile(UpdateClient updateClient) {

                return new File(workingDir, "update/versioninfo/rev.txt");
            }

            // java.io.File drops the trailing slash. This directory sits beside update/versioninfo
            // rather than inside it.
            public File getTmpFolder(UpdateClient updateClient) {

                return new File(workingDir, "tmp/update/");
            }

            @Override
            public File getUIDFile(UpdateClient updateClient) {

                return new File(workingDir, "update/versioninfo/uid.txt");
            }

        };
    }

    @Override
    public LogInterface createLogger(UpdateClient updateClient) {
        // Delegated, so self-test log output goes wherever the main client's logger sends it.
        return orgBuilder.createLogger(updateClient);
    }

    @Override
    public HttpClientInterface createHTTPClient(UpdateClient updateClient) {
        return orgBuilder.createHTTPClient(updateClient);
    }

}
