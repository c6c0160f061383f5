/*
 * Operations a progress window offers the updater: icon, text, progress, cancel label, polling
 * through PollCallback, visibility, focus and window state.
 */
package org.fenreto.update;

import java.awt.Window;

import javax.swing.ImageIcon;

import org.fenreto.update.gui.PollCallback;

public interface UIInterface {

    void setIcon(ImageIcon icon);

    void setText(String string);

    void setProgress(double i);

    void onHead();

    void startPoll(PollCallback callBack);

    void stopPoll();

    boolean isVisible();

    void setVisible(boolean b);

    void setCancelText(String abort);

    void toFront();

    void setExtendedState(int state);

    Window getWindow();

}
