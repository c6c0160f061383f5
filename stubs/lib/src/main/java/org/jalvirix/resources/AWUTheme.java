// Stand-in for the outside utility library: the theme's icons, taken from the Swing look and feel.
package org.jalvirix.resources;

import javax.swing.Icon;
import javax.swing.UIManager;

public class AWUTheme {

    private static final AWUTheme INSTANCE = new AWUTheme();

    public static AWUTheme I() {
        return INSTANCE;
    }

    /**
     * @param key
     *            e.g. dialog/error, dialog/warning, dialog/help, dialog/info
     */
    public Icon getIcon(String key, int size) {
        if (key.endsWith("error")) {
            return UIManager.getIcon("OptionPane.errorIcon");
        } else if (key.endsWith("warning")) {
            return UIManager.getIcon("OptionPane.warningIcon");
        } else if (key.endsWith("help")) {
            return UIManager.getIcon("OptionPane.questionIcon");
        }
        return UIManager.getIcon("OptionPane.informationIcon");
    }
}
