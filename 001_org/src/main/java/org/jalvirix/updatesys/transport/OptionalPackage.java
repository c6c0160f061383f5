/*
 * Storable record of an optional package: an id plus its relative paths. The private no-argument
 * constructor is marked for Storable use, and only paths has a setter.
 */
package org.jalvirix.updatesys.transport;

import org.jalvirix.storage.Storable;

public class OptionalPackage implements Storable {

    private String[] paths;
    private String   id;

    public void setPaths(String[] relativePathes) {
        this.paths = relativePathes;
    }

    private OptionalPackage(/* Storable */) {
    }

    public String[] getPathes() {
        return paths;
    }

    public String getID() {
        return id;
    }

}
