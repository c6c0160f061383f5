package org.fenreto.update;

/**
 * The user canceled the update.
 */
public class CanceledException extends Exception {

}
