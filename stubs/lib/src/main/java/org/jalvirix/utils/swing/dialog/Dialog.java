// Stand-in for the outside utility library: shows the library's dialogs (Swing, modal).
package org.jalvirix.utils.swing.dialog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import javax.swing.Icon;
import javax.swing.JOptionPane;
import javax.swing.UIManager;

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

    /**
     * asks a yes/no question; returns on yes. Without a screen it asks on the console (y for yes).
     * 
     * @param flags
     *            the library's dialog flags; this stand-in shows every dialog the same way
     */
    public void showConfirmDialog(int flags, String title, String message, Icon icon, String okOption, String cancelOption) throws DialogClosedException, DialogCanceledException {
        okOption = okOption == null ? "OK" : okOption;
        cancelOption = cancelOption == null ? "Cancel" : cancelOption;
        if (Application.isHeadless()) {
            System.out.println(title + ": " + message + " [y = " + okOption + ", n = " + cancelOption + "]");
            String answer;
            try {
                answer = new BufferedReader(new InputStreamReader(System.in)).readLine();
            } catch (IOException e) {
                answer = null;
            }
            if (answer == null) {
                throw new DialogClosedException("No answer: " + title);
            }
            if (!answer.trim().toLowerCase().startsWith("y")) {
                throw new DialogCanceledException("Canceled: " + title);
            }
            return;
        }
        int ret = JOptionPane.showOptionDialog(null, message, title, JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, icon, new Object[] { okOption, cancelOption }, okOption);
        if (ret == JOptionPane.CLOSED_OPTION) {
            throw new DialogClosedException("Closed: " + title);
        }
        if (ret != JOptionPane.YES_OPTION) {
            throw new DialogCanceledException("Canceled: " + title);
        }
    }

    /**
     * shows a dialog of the library and waits; without a screen the dialog counts as closed
     */
    public void showDialog(AbstractDialog<?> dialog) throws DialogClosedException, DialogCanceledException {
        if (Application.isHeadless()) {
            throw new DialogClosedException("Headless: " + dialog.getTitle());
        }
        dialog.displayDialog();
        dialog.throwCloseExceptions();
    }

    /**
     * sets the look and feel of the system
     */
    public void initLaf() {
        try {
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        } catch (Exception e) {
            org.jalvirix.utils.logging.Log.exception(e);
        }
    }

    /**
     * @return an error icon for texts that tell of an error or a failure, else an information icon
     */
    public static Icon getIconByText(String text) {
        String t = String.valueOf(text).toLowerCase();
        return UIManager.getIcon(t.contains("error") || t.contains("fail") ? "OptionPane.errorIcon" : "OptionPane.informationIcon");
    }

    /**
     * shows the exception with its stack trace; without a screen it is printed
     */
    public void showExceptionDialog(String title, String message, Throwable e) {
        if (Application.isHeadless()) {
            System.out.println(title + ": " + message);
            e.printStackTrace(System.out);
            return;
        }
        new ExceptionDialog(0, title, message, e, null, null).displayDialog();
    }
}
