package org.jalvirix.update.exchange;

import org.jalvirix.storage.Storable;

/**
 * One entry of an app's branch list.
 */
public class Branch implements Storable {

    private String name;

    public Branch() {
    }

    public Branch(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
