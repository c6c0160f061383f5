// Stand-in for the outside utility library: one job of a Queue.
package org.jalvirix.utils.event.queue;

public abstract class QueueAction<T, E extends Throwable> {

    /**
     * @return true when the exception was handled; false lets the queue log it
     */
    public boolean handleException(Throwable e) {
        return false;
    }

    protected abstract T run() throws E;

    final void start() {
        try {
            run();
        } catch (Throwable e) {
            if (!handleException(e)) {
                org.jalvirix.utils.logging.Log.exception(e);
            }
        }
    }
}
