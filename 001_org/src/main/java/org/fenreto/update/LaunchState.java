package org.fenreto.update;

/**
 * How the updater was started: START on a plain start; any other state means the application launched it.
 */
public enum LaunchState {
    START,
    LAUNCHED
}
