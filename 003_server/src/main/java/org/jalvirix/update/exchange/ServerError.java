package org.jalvirix.update.exchange;

/**
 * Errors the server answers in its Error header.
 */
public enum ServerError {
    UNKNOWN_APP,
    UNKNOWN_BRANCH,
    INVALID_BRANCH,
    PKG_CREATE_HASHMISMATCH
}
