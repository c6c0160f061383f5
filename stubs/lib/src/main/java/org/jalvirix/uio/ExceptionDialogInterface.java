// Stand-in for the outside utility library: the user-interaction type of a dialog that shows an exception.
package org.jalvirix.uio;

public interface ExceptionDialogInterface {
}
