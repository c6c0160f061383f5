// Stand-in for the outside utility library: shows, hides and raises windows.
package org.jalvirix.utils.swing.windowmanager;

import java.awt.Frame;
import java.awt.Window;

public class WindowManager {

    public static enum FrameState {
        TO_FRONT,
        TO_FRONT_FOCUSED
    }

    public static enum WindowExtendedState {
        NORMAL(Frame.NORMAL),
        ICONIFIED(Frame.ICONIFIED),
        MAXIMIZED_BOTH(Frame.MAXIMIZED_BOTH);

        private final int state;

        private WindowExtendedState(int state) {
            this.state = state;
        }

        public static WindowExtendedState get(int state) {
            for (WindowExtendedState s : values()) {
                if (s.state == state) {
                    return s;
                }
            }
            return NORMAL;
        }
    }

    private static final WindowManager INSTANCE = new WindowManager();

    public static WindowManager getInstance() {
        return INSTANCE;
    }

    public void setVisible(Window w, boolean visible, FrameState state) {
        w.setVisible(visible);
        if (visible) {
            setZState(w, state);
        }
    }

    public void setZState(Window w, FrameState state) {
        w.toFront();
        if (state == FrameState.TO_FRONT_FOCUSED) {
            w.requestFocus();
        }
    }

    public void setExtendedState(Window w, WindowExtendedState state) {
        if (w instanceof Frame) {
            ((Frame) w).setExtendedState(state.state);
        }
    }
}
