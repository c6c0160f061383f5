// Stand-in for the outside utility library: places a window where the window of the same id was closed (centered at first).
package org.jalvirix.utils.swing.locator;

import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.util.HashMap;

public class RememberAbsoluteLocator implements Locator {

    private static final HashMap<String, Point> LOCATIONS = new HashMap<String, Point>();
    private final String                        id;

    public RememberAbsoluteLocator(String id) {
        this.id = id;
    }

    public Point getLocationOnScreen(Window window) {
        synchronized (LOCATIONS) {
            Point p = LOCATIONS.get(id);
            if (p != null) {
                return p;
            }
        }
        Rectangle screen = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
        return new Point(screen.x + (screen.width - window.getWidth()) / 2, screen.y + (screen.height - window.getHeight()) / 2);
    }

    public void onClose(Window window) {
        synchronized (LOCATIONS) {
            LOCATIONS.put(id, window.getLocation());
        }
    }
}
