// Stand-in for the outside utility library: marks a bean that JSonStorage stores through its getters and setters.
package org.jalvirix.storage;

public interface Storable {
}
