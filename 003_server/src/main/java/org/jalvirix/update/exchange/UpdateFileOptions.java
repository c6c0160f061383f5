package org.jalvirix.update.exchange;

import java.util.ArrayList;

import org.jalvirix.storage.Storable;

/**
 * Options of a file, read from the .updateOptions files beside it and its folders. List values of the folders are merged,
 * single values of the nearest file win.
 */
public class UpdateFileOptions implements Storable {

    private ArrayList<String> parentIDList;
    private Boolean           windows;
    private Boolean           linux;
    private Boolean           mac;

    public Boolean getLinux() {
        return linux;
    }

    public Boolean getMac() {
        return mac;
    }

    /**
     * @return the ids of the extensions this file belongs to
     */
    public ArrayList<String> getParentIDList() {
        return parentIDList;
    }

    public Boolean getWindows() {
        return windows;
    }

    public void setLinux(Boolean linux) {
        this.linux = linux;
    }

    public void setMac(Boolean mac) {
        this.mac = mac;
    }

    public void setParentIDList(ArrayList<String> parentIDList) {
        this.parentIDList = parentIDList;
    }

    public void setWindows(Boolean windows) {
        this.windows = windows;
    }
}
