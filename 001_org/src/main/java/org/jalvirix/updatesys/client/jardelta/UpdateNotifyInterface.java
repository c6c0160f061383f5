package org.jalvirix.updatesys.client.jardelta;

public interface UpdateNotifyInterface {

    /**
     * Called for each entry of the delta jar while it is merged.
     */
    void onUpdatedJarDiff(String filename);

}
