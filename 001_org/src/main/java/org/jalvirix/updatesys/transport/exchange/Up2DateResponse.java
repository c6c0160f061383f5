/*
 * Shared response with no fields for the OK status; its bytes are built once and reused on every
 * getBytes call.
 */
package org.jalvirix.updatesys.transport.exchange;

import java.io.IOException;

import org.jalvirix.exceptions.WTFException;

public class Up2DateResponse extends ServerResponse {

    private final static Up2DateResponse INSTANCE = new Up2DateResponse();

    /**
     * @return the iNSTANCE
     */
    public static Up2DateResponse getInstance() {
        return INSTANCE;
    }

    private final byte[] bytes;

    private Up2DateResponse() {
        super(ResponseStatus.OK);
        try {
            // super is required because the overridden getBytes only returns this field; a failure
            // becomes an unchecked WTFException.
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
