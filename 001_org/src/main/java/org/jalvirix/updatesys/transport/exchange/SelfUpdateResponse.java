/*
 * Shared response with no fields, whose serialized form is computed once: just the SELFUPDATE
 * status name in UTF-8.
 */
package org.jalvirix.updatesys.transport.exchange;

import java.io.IOException;

import org.jalvirix.exceptions.WTFException;

public class SelfUpdateResponse extends ServerResponse {

    private final static SelfUpdateResponse INSTANCE = new SelfUpdateResponse();

    /**
     * @return the iNSTANCE
     */
    public static SelfUpdateResponse getInstance() {
        return INSTANCE;
    }

    private final byte[] bytes;

    private SelfUpdateResponse() {
        super(ResponseStatus.SELFUPDATE);
        try {

            // Calls the superclass serializer because the override below only returns this cached
            // array; the checked IOException is rethrown unchecked.
            bytes = super.getBytes();
        } catch (final IOException e) {
            throw new WTFException(e);
        }
    }

    @Override
    public byte[] getBytes() throws IOException {
        return bytes;

    }

    @Override
    public Object[] getFields() {
        return null;

    }

}
