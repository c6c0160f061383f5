// Stand-in for the outside utility library: the user closed a dialog.
package org.jalvirix.utils.swing.dialog;

public class DialogClosedException extends DialogNoAnswerException {

    public DialogClosedException(String message) {
        super(message);
    }
}
