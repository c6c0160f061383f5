// Stand-in for the outside utility library: runs queued actions one after another on one worker thread.
package org.jalvirix.utils.event.queue;

import java.util.LinkedList;

public class Queue {

    private final LinkedList<QueueAction<?, ?>> queue   = new LinkedList<QueueAction<?, ?>>();
    private final String                        name;
    private Thread                              worker;
    private QueueAction<?, ?>                   running;

    public Queue(String name) {
        this.name = name;
    }

    public void addAsynch(QueueAction<?, ?> action) {
        synchronized (queue) {
            queue.add(action);
            if (worker == null) {
                worker = new Thread(name) {
                    @Override
                    public void run() {
                        work();
                    }
                };
                worker.setDaemon(true);
                worker.start();
            }
            queue.notifyAll();
        }
    }

    /**
     * @return true when no action waits or runs
     */
    public boolean isEmpty() {
        synchronized (queue) {
            return queue.isEmpty() && running == null;
        }
    }

    /**
     * drops the actions that wait; the running one ends on its own
     */
    public void killQueue() {
        synchronized (queue) {
            queue.clear();
        }
    }

    private void work() {
        while (true) {
            QueueAction<?, ?> next;
            synchronized (queue) {
                while (queue.isEmpty()) {
                    try {
                        queue.wait();
                    } catch (InterruptedException e) {
                        return;
                    }
                }
                next = running = queue.removeFirst();
            }
            try {
                next.start();
            } finally {
                synchronized (queue) {
                    running = null;
                }
            }
        }
    }
}
