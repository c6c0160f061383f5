package org.jalvirix.updatesys.client.events;

/**
 * Something an UpdateClient reports to the listeners of its UpdateClientEventSender.
 */
public class UpdateClientEvent {

    public static interface Listener {
        void onUpdateClientEvent(UpdateClientEvent event);
    }

}
