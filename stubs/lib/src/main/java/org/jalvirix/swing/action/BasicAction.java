// Stand-in for the outside utility library: a Swing action.
package org.jalvirix.swing.action;

import javax.swing.AbstractAction;

public abstract class BasicAction extends AbstractAction {
}
