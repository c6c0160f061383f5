package org.jalvirix.update.server.pkg;

import java.util.logging.Level;

import org.jalvirix.utils.event.queue.Queue;
import org.jalvirix.utils.logging.Log;

public class Zipper extends Queue {

    public static Zipper getInstance() {
        return Zipper.INSTANCE;
    }

    private static final Zipper INSTANCE = new Zipper();
    private boolean             pause    = false;

    private Zipper() {
        super("ZipperQueue");

    }

    public void enqueue(final Package pgk) {
        if (isPause()) { return; }
        addAsynch(new ZipperAction(pgk));
    }

    /**
     * @return the pause
     */
    public boolean isPause() {
        return pause;
    }

    @Override
    public void killQueue() {

    }

    /**
     * @param b
     */
    public void setPause(final boolean b) {
        if (pause == b) { return; }
        pause = b;
        if (b) {
            super.killQueue();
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
