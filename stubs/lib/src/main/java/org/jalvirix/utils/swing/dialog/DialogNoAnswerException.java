// Stand-in for the outside utility library: a dialog ended without the user's yes (closed or canceled).
package org.jalvirix.utils.swing.dialog;

public class DialogNoAnswerException extends Exception {

    public DialogNoAnswerException(String message) {
        super(message);
    }
}
