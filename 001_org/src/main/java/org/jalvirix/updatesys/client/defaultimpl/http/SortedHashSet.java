package org.jalvirix.updatesys.client.defaultimpl.http;

import java.util.ArrayList;
import java.util.Collection;

/**
 * A list in insertion order that holds each element once; adding an element it holds already changes nothing.
 */
public class SortedHashSet<E> extends ArrayList<E> {
    private static final long serialVersionUID = 1L;

    @Override
    public boolean add(E e) {
        if (contains(e)) {
            return false;
        }
        return super.add(e);
    }

    @Override
    public boolean addAll(Collection<? extends E> c) {
        boolean ret = false;
        for (E e : c) {
            ret |= add(e);
        }
        return ret;
    }

}
