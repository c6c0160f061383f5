// Part of the stand-in update server: the hook of the self-test last-chance jar (lastchance-st.jar) that the stand-in
// serves for rt=ST.
package org.fenreto.update.selftest;

import org.fenreto.update.lastchance.LastChanceManager;
import org.jalvirix.updatesys.client.lastchance.LastChanceFailedException;
import org.jalvirix.updatesys.client.lastchance.LastChanceInterface;

/**
 * The hook of the self-test last-chance jar (lastchance-st.jar): it runs in the child JVM of a self-update once the jar has
 * been downloaded and decrypted, and sets the self-test flag on the manager it is handed.
 */
public class SelfTestHook implements LastChanceInterface {

    public void runInternal(Object... parameters) throws LastChanceFailedException {
        ((LastChanceManager) parameters[0]).setSelfTestLastChanceFlag(true);
    }
}
