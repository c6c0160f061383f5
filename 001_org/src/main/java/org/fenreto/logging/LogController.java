/*
 * Hands out one logger per name from a single shared instance and flushes them all together. Both
 * methods lock that instance, so two threads asking for the same new name get one logger, and the
 * map does not change while flushSinks walks it.
 */
package org.fenreto.logging;

import java.util.HashMap;

import org.jalvirix.utils.logging2.LogSource;

/**
 * The updater's named loggers.
 */
public class LogController {

    private static final LogController   INSTANCE = new LogController();

    private final HashMap<String, LogSource> loggers  = new HashMap<String, LogSource>();

    public static LogController getInstance() {
        return INSTANCE;
    }

    public synchronized LogSource getLogger(String name) {
        // A name is looked up first; a new logger is made and kept only on the first request, so
        // later calls with that name return the same object.
        LogSource ret = loggers.get(name);
        if (ret == null) {
            ret = new LogSource(name);
            loggers.put(name, ret);
        }
        return ret;
    }

    /**
     * writes what the loggers hold to their sinks
     */
    public synchronized void flushSinks(boolean flushOut, boolean flushErr) {
        for (LogSource l : loggers.values()) {
            l.flush();
        }
        if (flushOut) {
            System.out.flush();
        }
        if (flushErr) {
            System.err.flush();
        }
    }
}
