package org.jalvirix.updatesys.transport.exchange;

/**
 * How the client runs, sent as rt: SO a normal run, ST the self test of a new updater, NA unknown.
 */
public enum RunType {
    SO,
    ST,
    NA
}
