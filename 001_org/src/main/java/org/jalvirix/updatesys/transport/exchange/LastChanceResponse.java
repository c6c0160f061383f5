/*
 * Reply carrying only a URL, which getFields returns as its single field and the String[]
 * constructor reads back from lines[1]; the status is LASTCHANCE.
 */
package org.jalvirix.updatesys.transport.exchange;

public class LastChanceResponse extends ServerResponse {
    private String lastChanceURL = null;

    public LastChanceResponse(String lastChanceURL) {
        super(ResponseStatus.LASTCHANCE);
        this.lastChanceURL = lastChanceURL;
    }

    public LastChanceResponse(String[] lines) {
        super(ResponseStatus.LASTCHANCE);
        this.lastChanceURL = lines[1];
    }

    @Override
    public Object[] getFields() {
        return new Object[] { lastChanceURL };
    }

    public String getLastChanceURL() {
        return lastChanceURL;
    }
}
