/*
 * Runs ZipperAction jobs on a named Queue and can be paused. While paused, enqueue parks packages
 * in a list instead of queuing them, and unpausing queues the parked packages in arrival order.
 * Pausing kills the underlying queue and then blocks the caller until the queue reports empty.
 */
package org.jalvirix.update.server.pkg;

import java.util.ArrayList;
import java.util.logging.Level;

import org.jalvirix.utils.event.queue.Queue;
import org.jalvirix.utils.logging.Log;

public class Zipper extends Queue {

    public static Zipper getInstance() {
        return Zipper.INSTANCE;
    }

    private static final Zipper INSTANCE = new Zipper();
    /**
     * Changed inside the paused lock, so enqueue's check and parking happen consistently with
     * setPause's flush.
     */
    private boolean             pause    = false;
    // packages requested while paused, queued when the pause ends
    private final ArrayList<Package> paused = new ArrayList<Package>();

    private Zipper() {
        super("ZipperQueue");

    }

    public void enqueue(final Package pkg) {
        synchronized (paused) {
            if (isPause()) {
                paused.add(pkg);
                return;
            }
        }
        addAsynch(new ZipperAction(pkg));
    }

    /**
     * @return the pause
     */
    public boolean isPause() {
        return pause;
    }

    /**
     * A call to this override does nothing; setPause reaches the inherited killQueue through
     * super.
     */
    @Override
    public void killQueue() {

    }

    /**
     * @param b
     */
    public void setPause(final boolean b) {
        if (pause == b) { return; }
        synchronized (paused) {
            pause = b;
            if (!b) {
                for (final Package pkg : paused) {
                    addAsynch(new ZipperAction(pkg));
                }
                paused.clear();
            }
        }
        if (b) {
            super.killQueue();
            // Polls every 100 ms; an interrupt is only logged and polling continues, so
            // setPause(true) returns only once the queue is empty.
            while (!isEmpty()) {
                try {
                    Thread.sleep(100);
                } catch (final InterruptedException e) {
                    Log.exception(Level.WARNING, e);
                }
            } // wait until queue is cleared
        }
    }
}
