// Stand-in for the outside utility library: named loggers backed by java.util.logging.
package org.jalvirix.utils.logging2.extmanager;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.jalvirix.utils.logging2.LogInterface;

public class LoggerFactory {

    private static final LoggerFactory INSTANCE = new LoggerFactory();

    public static LoggerFactory I() {
        return INSTANCE;
    }

    public LogInterface getLogger(String name) {
        final Logger logger = Logger.getLogger(name);
        return new LogInterface() {

            @Override
            public void info(String string) {
                logger.info(string);
            }

            @Override
            public void fine(String string) {
                logger.fine(string);
            }

            @Override
            public void log(Throwable e) {
                logger.log(Level.SEVERE, String.valueOf(e), e);
            }
        };
    }
}
