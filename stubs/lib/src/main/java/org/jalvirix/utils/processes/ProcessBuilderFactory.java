// Stand-in for the outside utility library: process builders for a command line.
package org.jalvirix.utils.processes;

import java.util.List;

public class ProcessBuilderFactory {

    public static ProcessBuilder create(List<String> command) {
        return new ProcessBuilder(command);
    }
}
