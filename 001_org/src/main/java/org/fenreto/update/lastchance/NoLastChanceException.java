package org.fenreto.update.lastchance;

/**
 * The server has no last-chance jar for this client.
 */
public class NoLastChanceException extends Exception {

}
