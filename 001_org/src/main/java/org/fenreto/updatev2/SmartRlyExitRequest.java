package org.fenreto.updatev2;

import org.jalvirix.shutdown.ShutdownRequest;

/**
 * A request to end the updater.
 */
public class SmartRlyExitRequest implements ShutdownRequest {

}
