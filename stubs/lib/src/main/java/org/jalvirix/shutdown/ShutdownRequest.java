// Stand-in for the outside utility library: a request to end the program, handed to each ShutdownEvent.
package org.jalvirix.shutdown;

public interface ShutdownRequest {
}
