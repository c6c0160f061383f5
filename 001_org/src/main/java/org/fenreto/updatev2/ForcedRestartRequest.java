package org.fenreto.updatev2;

/**
 * A request to start the updater again with the given switches, then end this one.
 */
public class ForcedRestartRequest extends SmartRlyExitRequest {

    private final String[] arguments;

    public ForcedRestartRequest(String... arguments) {
        this.arguments = arguments == null ? new String[0] : arguments;
    }

    public String[] getArguments() {
        return arguments;
    }
}
