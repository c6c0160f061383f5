/*
 * Builds the update package request and holds its parsed answer. The constructor snapshots the
 * requested installs and uninstalls from the ExtensionManager. The get...UrlParameter methods
 * supply revision, forced destination, language, flags and comma-joined extension ids.
 * parseServerResponse reads the first CRLF line as a ResponseStatus and builds only the response
 * object for that status. getResponseObject returns this, so callers check getResponseStatus and
 * then read the matching getter.
 */
package org.jalvirix.updatesys.transport;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;

import org.jalvirix.txtresource.TranslationFactory;
import org.jalvirix.updatesys.client.UpdateClient;
import org.jalvirix.updatesys.client.extensions.ExtensionManager;
import org.jalvirix.updatesys.transport.exchange.ErrorResponse;
import org.jalvirix.updatesys.transport.exchange.LastChanceResponse;
import org.jalvirix.updatesys.transport.exchange.NoChangesResponse;
import org.jalvirix.updatesys.transport.exchange.PackageResponse;
import org.jalvirix.updatesys.transport.exchange.ResponseStatus;
import org.jalvirix.updatesys.transport.exchange.WaitResponse;

public class Pkg implements DataExchange<Pkg> {
    protected final UpdateClient updateClient;

    /**
     * Queried live by getEidList, unlike the eip and eir snapshots.
     */
    private final ExtensionManager optionalsManager;
    private ResponseStatus responseStatus;
    private PackageResponse packageResponse;
    private WaitResponse waitResponse;
    private ErrorResponse errorResponse;
    private NoChangesResponse noChangesResponse;
    private LastChanceResponse lastChanceResponse;
    protected ArrayList<String> eip;

    protected ArrayList<String> eir;

    public ArrayList<String> getEip() {
        return eip;
    }

    public Pkg(final UpdateClient updateClient) {
        this.updateClient = updateClient;
        this.optionalsManager = updateClient.getExtensionManager();
        // Copied at construction, so changes made to the manager afterwards are not seen by
        // getEip, getEipList or getEirList.
        this.eip = new ArrayList<String>(optionalsManager.getRequestedInstalls());
        this.eir = new ArrayList<String>(optionalsManager.getRequestedUninstalls());
    }

    /**
     * @param updateClient
     * @param response
     */
    public Pkg(UpdateClient updateClient, PackageResponse response) {
        // Presets a package response without parsing. responseStatus stays null unless
        // setResponseStatus is called.
        this(updateClient);
        this.packageResponse = response;

    }

    @Override
    public String buildCustomURL() {
        return null;
    }

    public int getAwfcxzUrlParameter() {
        return 1;
    }

    public ErrorResponse getErrorResponse() {
        return errorResponse;
    }

    /**
     * returns the optional Extensions and installed extensions list as one
     * comma separated string
     */
    public String getEidUrlParameter() {
        // Joins with commas and no trailing separator: ["a","b"] gives "a,b", and an empty list
        // gives "".
        StringBuilder sb = new StringBuilder();
        for (String s : getEidList()) {
            if (sb.length() > 0) {
                sb.append(",");
            }

            sb.append(s);
        }
        return sb.toString();
    }

    /**
     * returns the optionalExcentions list and the installed extensions list
     * merged together. This merged list is NOT equal to the installed
     * extensions list!
     */
    public List<String> getEidList() {
        // Example: installed {a,b}, requested installs {c,d} and uninstalls {b,d} give [a,c]. An
        // id both installed and requested for install is added twice.
        ArrayList<String> ret = new ArrayList<String>();

        for (String s : optionalsManager.getInstalled()) {
            if (optionalsManager.getRequestedUninstalls().contains(s)) {
                // skip this extension. Uninstall stuff is handled later
                // in
                // getEirUrlParameter
                continue;
            }
            ret.add(s);
        }

        for (String s : optionalsManager.getRequestedInstalls()) {
            if (optionalsManager.getRequestedUninstalls().contains(s)) {
                // this is an extension that will be installed. But also
                // in
                // the uninstalll list. We assume, that it shall be
                // uninstalled
                continue;
            }
            ret.add(s);
        }
        return ret;
    }

    /**
     * returns a comma sperated string of extension IDs that shall be removed
     * (if they are installed)
     */
    public String getEirUrlParameter() {
        StringBuilder sb = new StringBuilder();
        for (String s : getEirList()) {
            if (sb.length() > 0) {
                sb.append(",");
            }

            sb.append(s);
        }
        return sb.toString();
    }

    /**
     * returns the list of Extension IDs that shall be removed (if they are
     * installed)
     */
    public List<String> getEirList() {
        // Returns a copy, so callers cannot alter eir.
        return new ArrayList<String>(eir);
    }

    /**
     * returns all new extension ids as a comma separated string
     */
    public String getEipUrlParameter() {
        StringBuilder sb = new StringBuilder();
        for (String s : getEipList()) {
            if (sb.length() > 0) {
                sb.append(",");
            }

            sb.append(s);
        }
        return sb.toString();
    }

    /**
     * Returns a list of extension ids that shall be installed (if they are not
     * yet installed.
     */
    public List<String> getEipList() {
        // Returns a copy, so callers cannot alter eip.
        return new ArrayList<String>(eip);
    }

    public int getDstUrlParameter() {

        return updateClient.getForcedDestRevision();

    }

    public String getLngUrlParameter() {
        return TranslationFactory.getDesiredLanguage();
    }

    public int getChlgUrlParameter() {
        // The boolean is sent as 1 or 0; the next method does the same.
        return updateClient.isChangeLogEnabled() ? 1 : 0;
    }

    public int getJdiffUrlParameter() {
        return updateClient.isJarMergingEnabled() ? 1 : 0;
    }

    public LastChanceResponse getLastChanceResponse() {
        return lastChanceResponse;
    }

    public NoChangesResponse getNoChangesResponse() {
        return noChangesResponse;
    }

    public PackageResponse getPackageResponse() {
        return packageResponse;
    }

    @Override
    public byte[] getPostData() throws TransportException {
        return null;
    }

    @Override
    public Pkg getResponseObject() {
        // The parsed results live in this object's fields.
        return this;
    }

    public ResponseStatus getResponseStatus() {
        return responseStatus;
    }

    public int getRevUrlParameter() {
        return updateClient.getCurrentRevision();
    }

    public UpdateClient getUpdateClient() {
        return updateClient;
    }

    public WaitResponse getWaitResponse() {
        return waitResponse;
    }

    @Override
    public void parseServerResponse(byte[] buffer) throws TransportException {
        try {
            updateClient.getLogger().info(new String(buffer, "UTF-8"));
            // Lines are split only on CRLF; bare LF endings stay inside one line.
            String[] lines = new String(buffer, "UTF-8").split("\r\n");

            // This only clears the local parameter, not the caller's array.
            buffer = null;

            // Needs the exact constant name. An empty body splits to [""], and valueOf throws
            // IllegalArgumentException.
            responseStatus = ResponseStatus.valueOf(lines[0]);

            // Only the field for this status is set. Fields from an earlier parse on the same
            // object are not cleared.
            switch (responseStatus) {
            case URL:
                packageResponse = new PackageResponse(lines);
                break;
            case WAIT:
                waitResponse = new WaitResponse(lines);
                break;
            case ERROR:
                errorResponse = new ErrorResponse(lines);
                break;
            case EMPTY:
                noChangesResponse = new NoChangesResponse(lines);
                break;
            // OK carries no body to parse.
            case OK:
                break;
            case LASTCHANCE:
                lastChanceResponse = new LastChanceResponse(lines);
                break;
            default:
                break;
            }
        } catch (UnsupportedEncodingException e) {
            throw new TransportException(e);
        } catch (NumberFormatException e) {
            throw new TransportException(e);
        } catch (IllegalArgumentException e) {
            // an empty answer or an unknown status word
            throw new TransportException(e);
        } catch (MalformedURLException e) {
            throw new TransportException(e);
        }
    }

    public void setResponseStatus(ResponseStatus responseStatus) {
        this.responseStatus = responseStatus;
    }

}
