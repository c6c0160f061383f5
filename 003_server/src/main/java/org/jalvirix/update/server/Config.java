/*
 * Server settings read through JsonConfig with defaults from annotations: FCGI port 3244 and
 * source path "files/". The client info, Subversion access and zip folder have no default.
 */
package org.jalvirix.update.server;

import org.jalvirix.storage.config.ConfigInterface;
import org.jalvirix.storage.config.annotations.DefaultIntArrayValue;
import org.jalvirix.storage.config.annotations.DefaultStringValue;
import org.jalvirix.storage.config.annotations.Description;
import org.jalvirix.storage.config.annotations.PlainStorage;
import org.jalvirix.update.server.fcgi.ClientInfo;
import org.jalvirix.update.server.fcgi.SVNServer;

@PlainStorage
public interface Config extends ConfigInterface {

    public ClientInfo getClientInfo();

    @DefaultIntArrayValue({ 3244 })
    @Description("FCGI Ports for this server")
    public int[] getFCGIPorts();

    /**
     * A relative value is resolved against the application's resource folder by
     * AppBranchScanner.getSourcePath.
     */
    @Description("Directory for source files")
    @DefaultStringValue("files/")
    public String getSourcePath();

    public SVNServer getSVNServer();

    @Description("Directory to store and read the zip files")
    public String getZipsDir();
}
