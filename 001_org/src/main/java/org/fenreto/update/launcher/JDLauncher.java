/*
 * Entry point that runs SecondLevelLauncher.runMain and then the optional END_OF_MAIN_HANDLER, if
 * one was assigned.
 */
package org.fenreto.update.launcher;

public class JDLauncher {

    public static Runnable END_OF_MAIN_HANDLER = null;

    public static void main(String[] args) {
        SecondLevelLauncher.runMain(args);
        if (END_OF_MAIN_HANDLER != null) {
            END_OF_MAIN_HANDLER.run();
        }
    }

}
