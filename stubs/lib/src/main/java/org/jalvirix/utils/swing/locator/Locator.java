// Stand-in for the outside utility library: where a window is placed on the screen.
package org.jalvirix.utils.swing.locator;

import java.awt.Point;
import java.awt.Window;

public interface Locator {

    Point getLocationOnScreen(Window window);

    void onClose(Window window);
}
