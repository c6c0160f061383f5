// Stand-in for the outside utility library: runs runInEDT on the Swing event thread as soon as it is created.
package org.jalvirix.utils.swing;

import java.util.concurrent.CountDownLatch;

import javax.swing.SwingUtilities;

public abstract class EDTRunner {

    private final CountDownLatch done = new CountDownLatch(1);

    public EDTRunner() {
        Runnable r = new Runnable() {
            public void run() {
                try {
                    runInEDT();
                } finally {
                    done.countDown();
                }
            }
        };
        if (SwingUtilities.isEventDispatchThread()) {
            r.run();
        } else {
            SwingUtilities.invokeLater(r);
        }
    }

    protected abstract void runInEDT();

    /**
     * waits until runInEDT has run
     */
    public Object getReturnValue() {
        try {
            done.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return null;
    }
}
