package org.jalvirix.update.exchange;

public enum PackageStatus {
    /**
     * no request for this package yet
     */
    UNKNOWN,
    /**
     * the package is being zipped and spread
     */
    IN_PROGRESS,
    /**
     * the package is on its mirrors
     */
    READY,
    /**
     * the package could not be created
     */
    FAILED
}
