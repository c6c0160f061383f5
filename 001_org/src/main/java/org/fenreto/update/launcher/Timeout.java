/*
 * Measures a fixed span in milliseconds from construction or the last reset. The remaining time
 * counts down to 0 and never goes below it, and hasTimedOut is true once it reaches 0.
 */
package org.fenreto.update.launcher;

/**
 * A span of time that starts when it is created (or reset).
 */
public class Timeout {

    private final long timeout;
    private long       start;

    public Timeout(long ms) {
        this.timeout = ms;
        reset();
    }

    public void reset() {
        start = System.currentTimeMillis();
    }

    public boolean hasTimedOut() {
        return getRemainingTime() <= 0;
    }

    public long getRemainingTime() {
        // With a span of 0 or less, the remaining time is 0 at once.
        return Math.max(0, start + timeout - System.currentTimeMillis());
    }

    @Override
    public String toString() {
        return "Timeout " + timeout + "ms, " + getRemainingTime() + "ms left";
    }
}
