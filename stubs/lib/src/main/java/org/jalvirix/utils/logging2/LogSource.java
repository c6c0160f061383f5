// Stand-in for the outside utility library: a named logger (java.util.logging) that can also log a process's output.
package org.jalvirix.utils.logging2;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.logging.Level;
import java.util.logging.Logger;

public class LogSource implements LogInterface {

    private final Logger logger;

    public LogSource(String name) {
        logger = Logger.getLogger(name);
    }

    public void info(String string) {
        logger.info(string);
    }

    public void fine(String string) {
        logger.fine(string);
    }

    public void log(Throwable e) {
        logger.log(Level.SEVERE, String.valueOf(e), e);
    }

    /**
     * logs each line of the stream in a thread of its own until the stream ends
     */
    public void logAsynch(final InputStream stream) {
        Thread th = new Thread("LogAsynch " + logger.getName()) {
            @Override
            public void run() {
                try {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(stream, "UTF-8"));
                    String line;
                    while ((line = reader.readLine()) != null) {
                        logger.info(line);
                    }
                } catch (IOException e) {
                    logger.log(Level.FINE, String.valueOf(e), e);
                }
            }
        };
        th.setDaemon(true);
        th.start();
    }

    public void flush() {
        for (java.util.logging.Handler h : Logger.getLogger("").getHandlers()) {
            h.flush();
        }
    }
}
