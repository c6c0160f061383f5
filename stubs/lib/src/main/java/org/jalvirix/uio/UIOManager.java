// Stand-in for the outside utility library: shows a user-interaction dialog and waits for the user.
package org.jalvirix.uio;

import org.jalvirix.utils.swing.dialog.AbstractDialog;

public class UIOManager {

    private static final UIOManager INSTANCE = new UIOManager();

    public static UIOManager I() {
        return INSTANCE;
    }

    public <T> T show(Class<T> type, T dialog) {
        ((AbstractDialog) dialog).displayDialog();
        return dialog;
    }
}
