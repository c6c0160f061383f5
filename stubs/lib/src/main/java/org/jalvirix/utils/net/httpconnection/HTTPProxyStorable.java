// Stand-in for the outside utility library: the stored form of a proxy setting.
package org.jalvirix.utils.net.httpconnection;

import org.jalvirix.storage.Storable;
import org.jalvirix.utils.net.httpconnection.HTTPProxy.TYPE;

public class HTTPProxyStorable implements Storable {

    private TYPE    type;
    private String  address;
    private int     port;
    private String  username;
    private String  password;
    private boolean preferNativeImplementation;
    private boolean connectMethodPrefered;

    public TYPE getType() {
        return type;
    }

    public void setType(TYPE type) {
        this.type = type;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public boolean isPreferNativeImplementation() {
        return preferNativeImplementation;
    }

    public void setPreferNativeImplementation(boolean preferNativeImplementation) {
        this.preferNativeImplementation = preferNativeImplementation;
    }

    public boolean isConnectMethodPrefered() {
        return connectMethodPrefered;
    }

    public void setConnectMethodPrefered(boolean connectMethodPrefered) {
        this.connectMethodPrefered = connectMethodPrefered;
    }
}
