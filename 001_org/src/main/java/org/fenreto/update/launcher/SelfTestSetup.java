/*
 * Setup for an update client used during the self test. The identifier, theme and public signature
 * key are fixed. The working directory is the folder passed in. Retry count, poll interval and
 * update servers are read from the main update client's setup on every call. No storage handler or
 * updater identifier is provided, and setPublicSignatureKey leaves the key unchanged.
 */
package org.fenreto.update.launcher;

import java.io.File;

import org.jalvirix.storage.config.handler.StorageHandler;
import org.jalvirix.updatesys.client.Setup;
import org.fenreto.update.UpdateManager;

public class SelfTestSetup implements Setup {

    private UpdateManager updManager;

    private File          workingDir;

    public SelfTestSetup(UpdateManager updManager, File tmpFolder) {
        this.updManager = updManager;
        workingDir = tmpFolder;
    }

    @Override
    public String getApplicationIdentifier() {
        return "selftest";
    }

    @Override
    public int getMaxDownloadRetriesPerMirror() {
        return updManager.getClient().getSetup().getMaxDownloadRetriesPerMirror();

    }

    @Override
    public long getPackagePollInterval() {
        return updManager.getClient().getSetup().getPackagePollInterval();
    }

    @Override
    public String getPublicSignatureKey() {
        // Fixed key constant, independent of the main client's setup; the setter below does not
        // replace it.
        return "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAmtVFtICnGKVbEEP718NIqU60rq2iK1crPecxGGDxs8vgzcqkPpuWmHU31Wz7T7xnAR6/HqhDof9lXiFvW0xQwHdPTF1XT9HYNklKnhRP7giapRBcs6fIuvn8FvmEgn/5p6s+94OpX9MZX5vHXC4efxuLm/8pFpOTkCzLTSqUmZTZm2Sa99/cHMCER90FOzDDpgb9OsdTMqbOYHeQgFybIvaV0LWZJPu0X3ORxueWHj+8F3Q5bmcGOYbadb8EArvuUS1f7eyYhLusutxcLPjGC1I5ygyXG7o+jbBKv6LPW3UcFOlMkemXqKcNpggY/BOLBOgw0NgVH0EpytUQpVhixQIDAQAB";
    }

    @Override
    public StorageHandler<?> _getStorageHandler() {

        return null;
    }

    @Override
    public String getTheme() {

        return "standard";
    }

    @Override
    public String getUpdaterIdentifier() {
        // No updater identifier is supplied for the self-test client.
        return null;
    }

    @Override
    public String[] getUpdateServers() {
        return updManager.getClient().getSetup().getUpdateServers();
    }

    @Override
    public String getWorkingDirectory() {
        return workingDir.getAbsolutePath();
    }

    @Override
    public void setPublicSignatureKey(String key) {

    }

}
