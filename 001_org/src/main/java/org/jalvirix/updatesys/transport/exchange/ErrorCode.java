/*
 * Reasons an ErrorResponse reports, written and parsed back by name.
 */
package org.jalvirix.updatesys.transport.exchange;

public enum ErrorCode {
UNKNOWN_APP,
PACKAGE_FAILED,
UNKNOWN_REVISION,
OUTDATED_REVISION,
LOCKED

}
