/*
 * JSON-stored entry in an app's config that gives a spread server's HTTP path and upload command.
 * The private constructor stops other code from creating one with new.
 */
package org.jalvirix.update.server;

import org.jalvirix.storage.Storable;

public class SpreadServer implements Storable {
    private SpreadServer() {}

    private String     httpPath;

    private String     uploadCommand;

    public String getHttpPath() {
        return this.httpPath;
    }

    public String getUploadCommand() {
        return this.uploadCommand;
    }

    public void setHttpPath(final String httpPath) {
        this.httpPath = httpPath;
    }

    public void setUploadCommand(final String uploadCommand) {
        this.uploadCommand = uploadCommand;
    }

}
