/*
 * Exchange that fetches the list of optional packages. There is no post data and no custom URL.
 * parseServerResponse caches the raw response bytes to a temp file, then parses them as JSON into
 * the OptionalPackageList that getResponseObject returns. getCacheHashUrlParameter hashes that
 * same cached file with Hash.getMD5 for use as a request parameter.
 */
package org.jalvirix.updatesys.transport;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.logging.Level;

import org.jalvirix.storage.JSonStorage;
import org.jalvirix.storage.TypeRef;
import org.jalvirix.utils.Application;
import org.jalvirix.utils.Hash;
import org.jalvirix.utils.IO;
import org.jalvirix.utils.logging.Log;

public class Optionals implements DataExchange<OptionalPackageList> {
    private static final String TMP_UPDATE_CACHE_OPTIONALS_DAT = "tmp/update/cache/optionals.dat";
    /**
     * Null until parseServerResponse succeeds.
     */
    private OptionalPackageList optionals;

    public String getCacheHashUrlParameter() {
        return Hash.getMD5(Application.getResource(TMP_UPDATE_CACHE_OPTIONALS_DAT));
    }

    @Override
    public void parseServerResponse(final byte buffer[]) throws TransportException {

        // The cache path is nested, so parent directories are created before the write.
        Application.getResource(TMP_UPDATE_CACHE_OPTIONALS_DAT).getParentFile().mkdirs();
        try {
            // A failed cache write is only logged; parsing of the response still proceeds.
            IO.writeToFile(Application.getResource(TMP_UPDATE_CACHE_OPTIONALS_DAT), buffer);
        } catch (IOException e) {
            Log.exception(Level.WARNING, e);

        }
        System.out.println(buffer);
        try {
            // The TypeRef carries the generic list type to the JSON restore.
            optionals = JSonStorage.restoreFromString(new String(buffer, "UTF-8"), new TypeRef<OptionalPackageList>() {
            });
        } catch (UnsupportedEncodingException e) {

            throw new TransportException(e);

        }

    }

    @Override
    public byte[] getPostData() {
        return null;
    }

    public void parseClientRequest(byte[] buffer) {
    }

    @Override
    public OptionalPackageList getResponseObject() {
        return optionals;
    }

    @Override
    public String buildCustomURL() {
        return null;
    }
}
