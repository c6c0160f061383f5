package org.fenreto.updatev2;

/**
 * A request to start the updater again with the switches of this start, then end this one.
 */
public class SmartRlyRestartRequest extends ForcedRestartRequest {

    private final boolean silent;

    public SmartRlyRestartRequest(boolean silent) {
        super();
        this.silent = silent;
    }

    public boolean isSilent() {
        return silent;
    }
}
