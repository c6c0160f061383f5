package org.fenreto.updatev2;

/**
 * The update manager of the updater program, as handed to the program's parts (e.g. the last-chance hooks through
 * SecondLevelLauncher.UPDATE_MANAGER).
 */
public interface UpdateHandler {

}
