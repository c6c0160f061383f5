// Stand-in for the outside utility library: a dialog with a message and the stack trace of an exception.
package org.jalvirix.utils.swing.dialog;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import org.jalvirix.uio.ExceptionDialogInterface;
import org.jalvirix.utils.Exceptions;

public class ExceptionDialog extends AbstractDialog<Integer> implements ExceptionDialogInterface {

    private final String    message;
    private final Throwable exception;

    public ExceptionDialog(int flags, String title, String message, Throwable exception, String okOption, String cancelOption) {
        super(flags, title, (Icon) null, okOption, cancelOption);
        this.message = message;
        this.exception = exception;
    }

    @Override
    protected JComponent layoutDialogContent() {
        JPanel p = new JPanel(new BorderLayout());
        p.add(new JLabel(message), BorderLayout.NORTH);
        JScrollPane sp = new JScrollPane(new JTextArea(Exceptions.getStackTrace(exception)));
        sp.setPreferredSize(new Dimension(500, 200));
        p.add(sp, BorderLayout.CENTER);
        return p;
    }
}
