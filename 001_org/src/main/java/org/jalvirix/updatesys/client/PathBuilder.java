/*
 * Resolves, for a given UpdateClient, the local files and folders that hold the client's state,
 * and converts between relative path strings and File objects.
 */
package org.jalvirix.updatesys.client;

import java.io.File;

public interface PathBuilder {

    File getBackupFile(UpdateClient updateClient);

    File getFailedCleanupsFile(UpdateClient updateClient);

    File getFilelist(UpdateClient updateClient);

    File getRevisionFile(UpdateClient updateClient);

    File getTmpFolder(UpdateClient updateClient);

    File getUIDFile(UpdateClient updateClient);

    /**
     * Inverse of toRelPath for the same client.
     */
    File fromRelPath(UpdateClient updateClient, String path);

    String toRelPath(UpdateClient updateClient, File path);

    File getServerOptionsFilePath(UpdateClient updateClient);

    String getOptionalConfigPath(UpdateClient updateClient);

}
