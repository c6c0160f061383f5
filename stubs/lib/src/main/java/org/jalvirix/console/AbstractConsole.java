// Stand-in for the outside utility library: the text console the program talks to when it has no screen.
package org.jalvirix.console;

public class AbstractConsole {

    /**
     * held while a console dialog runs, so that no other output gets between its lines
     */
    public static final Object LOCK = new Object();

    /**
     * @return the console of this process, or null when it has none
     */
    public static AbstractConsole newInstance() {
        return System.console() == null ? null : new AbstractConsole();
    }
}
