// Stand-in for the outside utility library: runs the registered shutdown events, then ends the JVM.
package org.jalvirix.shutdown;

import java.util.ArrayList;
import java.util.logging.Level;

import org.jalvirix.utils.logging.Log;

public class ShutdownController {

    private static final ShutdownController INSTANCE = new ShutdownController();

    public static ShutdownController getInstance() {
        return INSTANCE;
    }

    private final ArrayList<ShutdownEvent> events = new ArrayList<ShutdownEvent>();

    private ShutdownController() {
    }

    public void addShutdownEvent(ShutdownEvent event) {
        synchronized (events) {
            if (!events.contains(event)) {
                events.add(event);
            }
        }
    }

    public boolean requestShutdown() {
        return requestShutdown(false);
    }

    public boolean requestShutdown(final boolean silent) {
        return requestShutdown(new ShutdownRequest() {
        });
    }

    /**
     * runs each shutdown event with the request, then exits the JVM
     * 
     * @return false when the shutdown did not take place
     */
    public boolean requestShutdown(ShutdownRequest request) {
        ArrayList<ShutdownEvent> list;
        synchronized (events) {
            list = new ArrayList<ShutdownEvent>(events);
        }
        for (ShutdownEvent e : list) {
            try {
                e.onShutdown(request);
            } catch (Throwable t) {
                Log.exception(Level.WARNING, t);
            }
        }
        System.exit(0);
        return true;
    }
}
