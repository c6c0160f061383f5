// Stand-in for the outside utility library: runs edtRun on the Swing event thread and hands back its result.
package org.jalvirix.utils.swing;

import java.lang.reflect.InvocationTargetException;

import javax.swing.SwingUtilities;

public abstract class EDTHelper<T> {

    public abstract T edtRun();

    public T getReturnValue() {
        if (SwingUtilities.isEventDispatchThread()) {
            return edtRun();
        }
        final Object[] ret = new Object[1];
        try {
            SwingUtilities.invokeAndWait(new Runnable() {
                public void run() {
                    ret[0] = edtRun();
                }
            });
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (InvocationTargetException e) {
            throw new RuntimeException(e.getCause());
        }
        @SuppressWarnings("unchecked")
        T t = (T) ret[0];
        return t;
    }
}
