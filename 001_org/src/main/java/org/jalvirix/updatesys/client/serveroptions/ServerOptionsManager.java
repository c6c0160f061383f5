/*
 * Keeps a map from server option path to option content, loaded from a JSON file and written back
 * by save. init must run before any other method, since every map stays null until then, and each
 * call resets the two change maps. installServerOption verifies a signed entry against the
 * client's public key before storing it. Removals and replacements are recorded in the change maps
 * so they can be read after init.
 */
package org.jalvirix.updatesys.client.serveroptions;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.util.HashMap;

import org.jalvirix.storage.JSonStorage;
import org.jalvirix.updatesys.client.FailedActionException;
import org.jalvirix.updatesys.client.UpdateClient;
import org.jalvirix.updatesys.client.extensions.CompiledServerOptions;
import org.jalvirix.updatesys.transport.exchange.UpdateSignature;
import org.jalvirix.utils.IO;

public class ServerOptionsManager {

    /**
     * Path to content. This is the whole set that save persists.
     */
    private HashMap<String, String> all;
    /**
     * Path to the value it held before the latest put, or null for a path that did not exist
     * before.
     */
    private HashMap<String, String> newEntries;
    /**
     * Path to the content it held when it was removed.
     */
    private HashMap<String, String> removedEntries;
    private final UpdateClient      updateClient;

    public ServerOptionsManager(UpdateClient updateClient) {
        this.updateClient = updateClient;
    }

    /**
     * put returns the previous value, so replacing a→X with Y records a→X in newEntries. A
     * brand-new path records null. A second install of the same path overwrites the earlier
     * record.
     */
    private void addOrReplaceServerOption(String path, final String value) {

        String old = all.put(path, value);
        newEntries.put(path, old);

    }

    public CompiledServerOptions compile() {
        return new CompiledServerOptions(this);
    }

    public HashMap<String, String> getAll() {
        return all;
    }

    public HashMap<String, String> getNewEntries() {
        return newEntries;
    }

    public HashMap<String, String> getRemovedEntries() {
        return removedEntries;
    }

    public UpdateClient getUpdateClient() {
        return updateClient;
    }

    /**
     * Any read or parse failure is only logged and leaves an empty map, so startup never fails on
     * a bad file.
     */
    public void init() throws IOException {
        File file = updateClient.getPathBuilder().getServerOptionsFilePath(updateClient);

        try {
            if (file.exists()) {
                all = JSonStorage.restoreFromString(IO.readFileToString(file), UpdateClient.TYPE_HASHMAP_STRING_STRING);
            }
        } catch (Exception e) {
            updateClient.getLogger().log(e);
        }
        // This covers a missing file, a logged parse failure, or a restore that yields null.
        if (all == null) {
            all = new HashMap<String, String>();
        }
        newEntries = new HashMap<String, String>();
        removedEntries = new HashMap<String, String>();
    }

    /**
     * The signature must verify before anything is stored. Any failure, including a relPath
     * shorter than the suffix (substring throws), is wrapped in FailedActionException and leaves
     * the maps untouched.
     */
    public void installServerOption(InputStream input, final String relPath, final String signature, final int destRev) throws FailedActionException {
        try {

            MessageDigest md = MessageDigest.getInstance("SHA-256");
            DigestInputStream is = new DigestInputStream(input, md);
            final String content = UpdateClient.readEntry(is);

            // Taken after readEntry has pulled the bytes through the DigestInputStream, so the
            // hash covers what was read.
            final byte[] sha256 = is.getMessageDigest().digest();

            // The anonymous signature serves the decoded content, its hash and the given signature
            // to verify, which checks them with the client's public key.
            new UpdateSignature(null, destRev, relPath) {

                @Override
                public InputStream getInputstream() throws IOException {
                    return new ByteArrayInputStream(content.getBytes("UTF-8"));
                }

                @Override
                public byte[] getSHA256() throws IOException {
                    return sha256;
                }

                @Override
                public boolean isFile() {
                    return true;
                }

                @Override
                public String readSignatureString() throws IOException {
                    return signature;
                }

            }.verify(updateClient.getPublicKey());
            // Strips the suffix, so "net/x.serverOptions" is stored under "net/x".
            addOrReplaceServerOption(relPath.substring(0, relPath.length() - ".serverOptions".length()), content);

        } catch (final Exception e) {

            throw new FailedActionException(e);

        }
    }

    /**
     * A path that is not present is a no-op and is not recorded.
     */
    public void removeServerOption(String path) {
        String old = all.remove(path);
        if (old != null) {
            removedEntries.put(path, old);
        }
    }

    public void save() throws UnsupportedEncodingException, IOException {
        // Writes the full map as UTF-8 JSON to the same path that init reads.
        IO.secureWrite(updateClient.getPathBuilder().getServerOptionsFilePath(updateClient), JSonStorage.serializeToJson(all).getBytes("UTF-8"));

    }

}
