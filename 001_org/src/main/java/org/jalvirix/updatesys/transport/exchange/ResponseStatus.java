package org.jalvirix.updatesys.transport.exchange;

/**
 * Constant names are written verbatim as the first line of each response, so renaming one changes
 * the wire text.
 */
public enum ResponseStatus {
    OK,
    ERROR,
    EMPTY,
    WAIT,
    URL,
    IDS,
    /**
     * The Client Revision is >= server Revision
     */
    REV,
    /**
     * Server sends an LastChance URL.
     */
    LASTCHANCE,

    /**
     * Response contains a signed FilesetHash
     */
    FILESETHASH,
    /**
     * Server wants client to selfupdate
     */
    SELFUPDATE,
    /**
     * Server understands GET LIC1
     */
    LIC1

}
