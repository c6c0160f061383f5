// Stand-in for the outside utility library: helpers on exception chains.
package org.jalvirix.utils;

import java.io.PrintWriter;
import java.io.StringWriter;

public class Exceptions {

    public static String getStackTrace(Throwable e) {
        StringWriter sw = new StringWriter();
        e.printStackTrace(new PrintWriter(sw));
        return sw.toString();
    }

    /**
     * @return the first throwable in the cause chain of e that is an instance of type, or null
     */
    public static <T extends Throwable> T getInstanceof(Throwable e, Class<T> type) {
        while (e != null) {
            if (type.isInstance(e)) {
                return type.cast(e);
            }
            if (e.getCause() == e) {
                break;
            }
            e = e.getCause();
        }
        return null;
    }

    public static boolean containsInstanceOf(Throwable e, Class<?>... types) {
        for (Class<?> type : types) {
            if (getInstanceof(e, type.asSubclass(Throwable.class)) != null) {
                return true;
            }
        }
        return false;
    }
}
