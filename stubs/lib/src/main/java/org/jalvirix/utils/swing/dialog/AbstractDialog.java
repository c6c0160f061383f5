// Stand-in for the outside utility library: a modal Swing dialog with an OK and a cancel button; close and cancel are kept for throwCloseExceptions.
package org.jalvirix.utils.swing.dialog;

import java.awt.Window;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;

public abstract class AbstractDialog<T> {

    private static Window defaultRoot;

    public static Window getDefaultRoot() {
        return defaultRoot;
    }

    public static void setDefaultRoot(Window root) {
        defaultRoot = root;
    }

    protected final int    flags;
    protected final String title;
    protected final Icon   icon;
    protected final String okOption;
    protected final String cancelOption;
    private int            returnValue = JOptionPane.CLOSED_OPTION;

    public AbstractDialog(int flags, String title, Icon icon, String okOption, String cancelOption) {
        this.flags = flags;
        this.title = title;
        this.icon = icon;
        this.okOption = okOption == null ? "OK" : okOption;
        this.cancelOption = cancelOption == null ? "Cancel" : cancelOption;
    }

    public String getTitle() {
        return title;
    }

    /**
     * @return the window to show the dialog over; null for the default root
     */
    protected Window getDesiredRootFrame() {
        return null;
    }

    /**
     * the content between the title and the buttons
     */
    protected JComponent layoutDialogContent() {
        return new JLabel(title);
    }

    /**
     * shows the dialog and waits until the user answers or closes it
     */
    public void displayDialog() {
        Window root = getDesiredRootFrame();
        returnValue = JOptionPane.showOptionDialog(root != null ? root : defaultRoot, layoutDialogContent(), title, JOptionPane.YES_NO_OPTION, JOptionPane.PLAIN_MESSAGE, icon, new Object[] { okOption, cancelOption }, okOption);
    }

    public void throwCloseExceptions() throws DialogClosedException, DialogCanceledException {
        if (returnValue == JOptionPane.CLOSED_OPTION) {
            throw new DialogClosedException("Closed: " + title);
        }
        if (returnValue != JOptionPane.YES_OPTION) {
            throw new DialogCanceledException("Canceled: " + title);
        }
    }
}
