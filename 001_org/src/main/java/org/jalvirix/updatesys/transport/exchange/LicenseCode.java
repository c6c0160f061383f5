/*
 * Lists the four license states: valid, invalid, unknown and unavailable.
 */
package org.jalvirix.updatesys.transport.exchange;

public enum LicenseCode {
    VALID,
    INVALID,
    UNKNOWN,
    UNAVAILABLE
}
