/*
 * Holds the options sent to a client for a file: two BooleanTristate flags and an install command
 * line. Getters and setters map null to NOTSET, so the flags read back as NOTSET rather than null.
 * clone makes a field-for-field copy, and write merges another instance into this one.
 */
package org.jalvirix.updatesys.transport.exchange;

import org.jalvirix.storage.Storable;
import org.jalvirix.updatesys.transport.exchange.ServerOptions.BooleanTristate;

public class ClientOptions implements Storable {
    private BooleanTristate executable    = BooleanTristate.NOTSET;

    private String[]        installCMDLine = null;
    private BooleanTristate deleteAfterClientOptions=BooleanTristate.NOTSET;
public BooleanTristate getDeleteAfterClientOptions() {
    return deleteAfterClientOptions==null?BooleanTristate.NOTSET:deleteAfterClientOptions;
}
public void setDeleteAfterClientOptions(BooleanTristate deleteAfterClientOptions) {
    this.deleteAfterClientOptions =deleteAfterClientOptions==null?BooleanTristate.NOTSET: deleteAfterClientOptions;
}

	public String[] getInstallCMDLine() {
        return installCMDLine;
    }

    public void setInstallCMDLine(String[] install) {
        this.installCMDLine = install;
    }

    public BooleanTristate getExecutable() {
        return executable == null ? BooleanTristate.NOTSET : executable;
    }

    public void setExecutable(BooleanTristate executable) {
        this.executable = executable == null ? BooleanTristate.NOTSET : executable;
    }

    @Override
    public ClientOptions clone(){
        ClientOptions ret=new ClientOptions();
        if(executable!=null) {
            ret.executable=executable;
        }
        // The clone shares the same installCMDLine array as this object, so changing its elements
        // affects both.
        ret.installCMDLine=installCMDLine;
        ret.deleteAfterClientOptions=deleteAfterClientOptions;
        return ret;
    }

    /**
     * Only non-null fields of the argument overwrite this object. A NOTSET flag still overwrites,
     * because NOTSET is not null, while a null command line leaves this one unchanged.
     */
    public void write(ClientOptions clientOptions) {
        if(clientOptions.executable!=null) {
            this.executable=clientOptions.executable;
        }
        if(clientOptions.installCMDLine!=null) {
            this.installCMDLine=clientOptions.installCMDLine;
        }
        if(clientOptions.deleteAfterClientOptions!=null) {
            this.deleteAfterClientOptions=clientOptions.deleteAfterClientOptions;
        }
    }
}
