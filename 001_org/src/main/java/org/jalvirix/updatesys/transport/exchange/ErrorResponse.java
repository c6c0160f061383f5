/*
 * Error reply carrying a target revision and an ErrorCode. getFields gives them in that order, and
 * the String[] constructor reads them back from lines[1] and lines[2] without reading lines[0].
 */
package org.jalvirix.updatesys.transport.exchange;

public class ErrorResponse extends ServerResponse {

    final private int       destRevision;
    final private ErrorCode errorCode;

    public int getDestRevision() {
        return destRevision;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }

    public ErrorResponse(int destRevision, ErrorCode code) {
        super(ResponseStatus.ERROR);
        this.destRevision = destRevision;
        errorCode = code;
    }

    public ErrorResponse(String[] lines) {
        super(ResponseStatus.ERROR);
        destRevision = Integer.parseInt(lines[1]);
        // An unknown name throws IllegalArgumentException.
        errorCode = ErrorCode.valueOf(lines[2]);
    }

    @Override
    public Object[] getFields() {
        return new Object[] { destRevision, errorCode };
    }

}
