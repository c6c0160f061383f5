/*
 * A ProgressInterface whose methods are all empty, so percent, status, detail and indeterminate
 * updates are dropped.
 */
package org.jalvirix.install4j.updatesys;

import com.install4j.api.context.ProgressInterface;

/**
 * The progress of the {@link TestWebinstallerContext} context: shows nothing.
 */
class TestWebinstallerProgress implements ProgressInterface {

    /**
     * The context is taken but not stored.
     */
    TestWebinstallerProgress(TestWebinstallerContext context) {
    }

    public void setPercentCompleted(int percent) {
    }

    public void setStatusMessage(String message) {
    }

    public void setDetailMessage(String message) {
    }

    public void setIndeterminateProgress(boolean indeterminateProgress) {
    }
}
