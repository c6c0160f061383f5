// Stand-in for the outside utility library: the user canceled a dialog.
package org.jalvirix.utils.swing.dialog;

public class DialogCanceledException extends DialogNoAnswerException {

    public DialogCanceledException(String message) {
        super(message);
    }
}
