/*
 * Keeps the listeners in a CopyOnWriteArrayList, so fireEvent can iterate while other threads add
 * listeners.
 */
package org.jalvirix.updatesys.client.events;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Hands each event of an UpdateClient to the registered listeners.
 */
public class UpdateClientEventSender {
    private final CopyOnWriteArrayList<UpdateClientEvent.Listener> listeners = new CopyOnWriteArrayList<UpdateClientEvent.Listener>();

    public void addListener(UpdateClientEvent.Listener listener) {
        // A listener registered twice is kept once, so it does not get each event twice.
        listeners.addIfAbsent(listener);
    }

    public void fireEvent(UpdateClientEvent event) {
        // Calls the listeners in registration order on the calling thread; an exception from one
        // stops delivery to the rest.
        for (UpdateClientEvent.Listener l : listeners) {
            l.onUpdateClientEvent(event);
        }
    }

}
