// Stand-in for the outside utility library: the user-interaction type of a yes/no dialog.
package org.jalvirix.uio;

public interface ConfirmDialogInterface {
}
