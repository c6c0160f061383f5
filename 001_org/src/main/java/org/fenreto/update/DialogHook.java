/*
 * Shows confirm, error, exception and message dialogs. They appear as Swing dialogs through
 * UIOManager, or as console prompts when the application is headless. Console output is held under
 * AbstractConsole.LOCK so that prompts from different threads do not interleave. Swing dialogs
 * take the first visible UpdateGui window as their parent, or none if no such window is visible.
 * Only showConfirmDialog passes close and cancel on to the caller; the other methods catch them
 * and log a warning.
 */
package org.fenreto.update;

import java.awt.Window;
import java.util.logging.Level;

import javax.swing.Icon;

import org.jalvirix.console.AbstractConsole;
import org.jalvirix.console.ConsoleDialog;
import org.jalvirix.resources.AWUTheme;
import org.jalvirix.uio.ConfirmDialogInterface;
import org.jalvirix.uio.ExceptionDialogInterface;
import org.jalvirix.uio.UIOManager;
import org.jalvirix.utils.Application;
import org.jalvirix.utils.Exceptions;
import org.jalvirix.utils.StringUtils;
import org.jalvirix.utils.locale._AWU;
import org.jalvirix.utils.logging.Log;
import org.jalvirix.utils.swing.dialog.ConfirmDialog;
import org.jalvirix.utils.swing.dialog.Dialog;
import org.jalvirix.utils.swing.dialog.DialogCanceledException;
import org.jalvirix.utils.swing.dialog.DialogClosedException;
import org.jalvirix.utils.swing.dialog.ExceptionDialog;
import org.fenreto.update.gui.UpdateGui;

public class DialogHook {
    /**
     * Returns normally only when the user confirmed. Headless mode replaces empty yes or no labels
     * with "ok" and "cancel", and ends the console dialog in finally even if waiting fails. In
     * Swing mode the dialog is shown first, and throwCloseExceptions then turns a close or cancel
     * into the declared exceptions.
     */
    public static void showConfirmDialog(int flags, String title, String msg, Icon iconByText, String yes, String no) throws DialogClosedException, DialogCanceledException {
        if (Application.isHeadless()) {
            synchronized (AbstractConsole.LOCK) {
                ConsoleDialog consoleDialog = new ConsoleDialog(title);
                consoleDialog.start();
                try {
                    consoleDialog.printLines(msg);
                    if (StringUtils.isEmpty(yes)) {
                        yes = "ok";
                    }
                    if (StringUtils.isEmpty(no)) {
                        no = "cancel";
                    }
                    consoleDialog.waitYesOrNo(flags, yes, no);
                } finally {
                    consoleDialog.end();
                }
            }
            return;
        }
        ConfirmDialog dialog = new ConfirmDialog(flags, title, msg, iconByText, yes, no) {
            @Override
            protected Window getDesiredRootFrame() {
                // Picks the first visible UpdateGui among all open windows as parent. With none,
                // null is returned.
                for (final Window w : Window.getWindows()) {
                    if (w instanceof UpdateGui && w.isVisible()) {
                        return w;
                    }
                }
                return null;
            }
        };
        UIOManager.I().show(ConfirmDialogInterface.class, dialog);
        dialog.throwCloseExceptions();
    }

    /**
     * An error is a confirm dialog with a 32-pixel error icon and null button labels. How it is
     * dismissed only matters for the warning log.
     */
    public static void showErrorDialog(int flag, String title, String msg) {
        try {
            showConfirmDialog(flag, title, msg, AWUTheme.I().getIcon("dialog/error", 32), null, null);
        } catch (DialogClosedException e) {
            Log.exception(Level.WARNING, e);
        } catch (DialogCanceledException e) {
            Log.exception(Level.WARNING, e);
        }
    }

    /**
     * Headless mode prints the title, the message and the full stack trace, then waits for the
     * user to continue. The Swing dialog uses the same parent search as showConfirmDialog.
     */
    public static void showExceptionDialog(int flags, String title, String message, final Throwable e) {
        if (Application.isHeadless()) {
            synchronized (AbstractConsole.LOCK) {
                ConsoleDialog consoleDialog = new ConsoleDialog("Exception Occured");
                consoleDialog.start();
                try {
                    consoleDialog.println(title);
                    consoleDialog.printLines(message);
                    consoleDialog.println("Stacktrace:");
                    consoleDialog.printLines(Exceptions.getStackTrace(e));
                    consoleDialog.waitToContinue();
                } finally {
                    consoleDialog.end();
                }
            }
            return;
        }
        final ExceptionDialog dialog = new ExceptionDialog(flags, title, message, e, null, null) {

            @Override
            protected Window getDesiredRootFrame() {
                for (final Window w : Window.getWindows()) {
                    if (w instanceof UpdateGui && w.isVisible()) {
                        return w;
                    }
                }
                return null;
            }

        };
        try {
            UIOManager.I().show(ExceptionDialogInterface.class, dialog);
            dialog.throwCloseExceptions();
        } catch (DialogClosedException ex) {
            Log.exception(Level.WARNING, ex);
        } catch (DialogCanceledException ex) {
            Log.exception(Level.WARNING, ex);
        }
    }

    /**
     * The icon is chosen from the message text by Dialog.getIconByText, and the title is the
     * shared dialog-message title.
     */
    public static void showMessageDialog(final String message) {
        try {
            showConfirmDialog(20, _AWU.T.DIALOG_MESSAGE_TITLE(), message, Dialog.getIconByText(message), null, null);
        } catch (DialogClosedException e) {
            Log.exception(Level.WARNING, e);
        } catch (DialogCanceledException e) {
            Log.exception(Level.WARNING, e);
        }
    }
}
