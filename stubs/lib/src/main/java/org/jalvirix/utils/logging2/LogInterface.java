// Stand-in for the outside utility library: the logger interface that the update client writes to.
package org.jalvirix.utils.logging2;

public interface LogInterface {

    void info(String string);

    void fine(String string);

    void log(Throwable e);
}
