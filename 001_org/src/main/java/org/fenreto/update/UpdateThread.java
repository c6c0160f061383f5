/*
 * A named Thread, with or without a Runnable, whose interrupt only delegates to Thread.interrupt.
 */
package org.fenreto.update;

public class UpdateThread extends Thread {
    public UpdateThread(String name) {
        super(name);
    }

    @Override
    public void interrupt() {
        super.interrupt();
    }

    public UpdateThread(Runnable runnable, String name) {
        super(runnable, name);
    }

}
