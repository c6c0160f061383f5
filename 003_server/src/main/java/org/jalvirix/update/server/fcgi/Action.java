package org.jalvirix.update.server.fcgi;

public enum Action {
    /**
     * Package request. Url is REQUEST/{appname}/{branch}/{HASHID}/updatelist.zip
     * HASHID describes the local filelist, not the requested or package
     */
    REQUEST,
    /**
     * Request a filelist. Url is FILELIST/{appname}/{branch}/localhash
     */
    FILELIST,
    /**
     * Request a server list. Url is SERVERLIST/{appname}/{branch}/{HASHID}/server.zip
     * HASHID describes the local filelist, not the requested or package
     */
    SERVERLIST,
    /**
     * Request a branch. Url is BRANCHLIST/{appname}/{branch}
     */
    BRANCHLIST,
    /**
     * ADMIN Interface. Url is ADMIN/{command}/*
     */
    ADMIN
}
