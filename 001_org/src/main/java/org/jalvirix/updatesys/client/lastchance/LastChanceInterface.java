package org.jalvirix.updatesys.client.lastchance;

/**
 * A hook class in a last-chance jar. RemovableClassLoader lists the classes of the jar that implement it.
 */
public interface LastChanceInterface {

    void runInternal(Object... parameters) throws LastChanceFailedException;

}
