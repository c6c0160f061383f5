// Stand-in for the outside utility library: a yes/no dialog with a message.
package org.jalvirix.utils.swing.dialog;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JTextArea;

import org.jalvirix.uio.ConfirmDialogInterface;

public class ConfirmDialog extends AbstractDialog<Integer> implements ConfirmDialogInterface {

    protected final String message;

    public ConfirmDialog(int flags, String title, String message, Icon icon, String okOption, String cancelOption) {
        super(flags, title, icon, okOption, cancelOption);
        this.message = message;
    }

    @Override
    protected JComponent layoutDialogContent() {
        JTextArea text = new JTextArea(message);
        text.setEditable(false);
        text.setOpaque(false);
        return text;
    }
}
