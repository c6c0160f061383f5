// Stand-in for the outside utility library: the application-wide logger.
package org.jalvirix.utils.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

public class Log {

    public static final Logger L = Logger.getLogger("org.jalvirix");

    public static void exception(Throwable e) {
        exception(Level.SEVERE, e);
    }

    public static void exception(Level level, Throwable e) {
        L.log(level, String.valueOf(e), e);
    }
}
