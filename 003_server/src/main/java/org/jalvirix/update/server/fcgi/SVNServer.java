package org.jalvirix.update.server.fcgi;

import org.jalvirix.storage.Storable;

/**
 * The SVN repository that holds the server's source folder.
 */
public class SVNServer implements Storable {

    private String url;
    private String user;
    private String pass;

    public String getPass() {
        return pass;
    }

    public String getUrl() {
        return url;
    }

    public String getUser() {
        return user;
    }

    public void setPass(final String pass) {
        this.pass = pass;
    }

    public void setUrl(final String url) {
        this.url = url;
    }

    public void setUser(final String user) {
        this.user = user;
    }

}
