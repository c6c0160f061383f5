// Stand-in for the outside utility library: something to do when the ShutdownController ends the program.
package org.jalvirix.shutdown;

public abstract class ShutdownEvent {

    public abstract void onShutdown(ShutdownRequest request);
}
