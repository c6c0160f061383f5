// Stand-in for the outside utility library: shows the library's dialogs (Swing, modal).
package org.jalvirix.utils.swing.dialog;

import org.jalvirix.utils.Application;

public class Dialog {

    private static final Dialog INSTANCE = new Dialog();

    public static Dialog getInstance() {
        return INSTANCE;
    }

    /**
     * shows the dialog and waits for the user; without a screen the dialog counts as closed
     */
    public void showDialog(ProxyDialog dialog) throws DialogClosedException, DialogCanceledException {
        if (Application.isHeadless()) {
            throw new DialogClosedException("Headless: " + dialog.getTitle());
        }
        dialog.show();
    }
}
