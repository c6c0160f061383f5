/*
 * Reply with status EMPTY carrying only a target revision, which getFields returns as its single
 * field and the String[] constructor reads back from lines[1].
 */
package org.jalvirix.updatesys.transport.exchange;

public class NoChangesResponse extends ServerResponse {
    private int destRevision;

    public NoChangesResponse(int destRevision) {
        super(ResponseStatus.EMPTY);
        this.destRevision = destRevision;
    }

    public NoChangesResponse(String[] lines) {
        super(ResponseStatus.EMPTY);
        // Non-numeric text throws NumberFormatException.
        this.destRevision = Integer.parseInt(lines[1]);

    }

    public int getDestRevision() {
        return destRevision;
    }

    @Override
    public Object[] getFields() {
        return new Object[] { destRevision };
    }

}
