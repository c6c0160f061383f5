/*
 * Builds the update window and lets the update code set its text, progress, cancel label and icon.
 * Closing the window runs the same cancel action as the button instead of closing the window
 * directly. The window's position comes from the handler's locator when there is one, and that
 * locator is told when the window closes; otherwise the window is centered.
 */
package org.fenreto.update.gui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JTextArea;
import javax.swing.WindowConstants;

import org.jalvirix.swing.action.BasicAction;
import org.jalvirix.utils.swing.locator.Locator;
import org.fenreto.update.UpdateManager;
import org.fenreto.update.locale.T;

/**
 * The update window: an icon, the status text, a progress bar (below 0: busy without a known share) and a cancel
 * button.
 */
public class UpdateGui extends JFrame {

    private final JLabel       iconLabel;
    private final JTextArea    text;
    private final JProgressBar bar;
    private final JButton      cancel;
    private final Locator      locator;

    public UpdateGui(UpdateManager manager, final BasicAction cancelAction) {
        super(T.T.confirmdialog_new_update_available_frametitle());
        // The close box must not dispose of the window by itself; windowClosing below passes the
        // request to the cancel action.
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        iconLabel = new JLabel();
        text = new JTextArea(2, 30);
        text.setEditable(false);
        text.setOpaque(false);
        text.setLineWrap(true);
        text.setWrapStyleWord(true);
        // A range of 0 to 1000 gives tenths of a percent, because setProgress multiplies by 10.
        bar = new JProgressBar(0, 1000);
        bar.setStringPainted(true);
        // The action's name becomes the button text, so it is set before the button is built from
        // the action.
        cancelAction.putValue(BasicAction.NAME, T.T.literally_cancel());
        cancel = new JButton(cancelAction);
        JPanel center = new JPanel(new BorderLayout(5, 5));
        center.add(text, BorderLayout.CENTER);
        center.add(bar, BorderLayout.SOUTH);
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(cancel);
        JPanel content = new JPanel(new BorderLayout(10, 10));
        content.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        content.add(iconLabel, BorderLayout.WEST);
        content.add(center, BorderLayout.CENTER);
        content.add(buttons, BorderLayout.SOUTH);
        setContentPane(content);
        setMinimumSize(new Dimension(420, 150));
        // Packed before positioning, so the locator or the centering works with the final size.
        pack();
        // With no handler or no locator, the window is centered on the screen.
        locator = manager.getHandler() == null ? null : manager.getHandler().getGuiLocator();
        if (locator != null) {
            setLocation(locator.getLocationOnScreen(this));
        } else {
            setLocationRelativeTo(null);
        }
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                // The action is called with a null event, the same way for every close.
                cancelAction.actionPerformed(null);
            }

            @Override
            public void windowClosed(WindowEvent e) {
                if (locator != null) {
                    locator.onClose(UpdateGui.this);
                }
            }
        });
    }

    public void setText(String txt) {
        // Null shows as an empty text.
        text.setText(txt == null ? "" : txt);
    }

    /**
     * @param progress
     *            0 to 100; below 0 busy
     */
    public void setProgress(double progress) {
        // Negative values turn on the busy animation with no text. Other values are capped at 100,
        // e.g. 42.57 sets the bar to 425 and shows "42 %".
        bar.setIndeterminate(progress < 0);
        if (progress >= 0) {
            bar.setValue((int) (Math.min(100, progress) * 10));
            bar.setString(((int) Math.min(100, progress)) + " %");
        } else {
            bar.setString("");
        }
    }

    public void setCancelText(String label) {
        // Null keeps the current label.
        if (label != null) {
            cancel.setText(label);
        }
    }

    public void setIcon(ImageIcon icon) {
        iconLabel.setIcon(icon);
    }
}
