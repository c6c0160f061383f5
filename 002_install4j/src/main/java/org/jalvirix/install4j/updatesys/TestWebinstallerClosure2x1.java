package org.jalvirix.install4j.updatesys;

import com.install4j.api.context.ProgressInterface;

/**
 * The progress of the {@link TestWebinstallerClosure2} context: shows nothing.
 */
class TestWebinstallerClosure2x1 implements ProgressInterface {

    TestWebinstallerClosure2x1(TestWebinstallerClosure2 context) {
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
