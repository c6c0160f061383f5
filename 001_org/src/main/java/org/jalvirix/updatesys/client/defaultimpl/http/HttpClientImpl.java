/*
 * Fetches a URL over HTTP, either into a byte array or appended to a file with resume and a
 * SHA-256 digest, trying the proxies that a ProxySelectorInterface supplies one after another. get
 * and download follow one pattern: each builds a fresh HttpBackend and stores it in a field so
 * cancel can disconnect it, tries every listed proxy, then asks the selector for fallback proxies
 * while failures look like no network at all. For each proxy, a 407 answer or proxy-authenticate
 * headers start a loop that asks the selector for proxies with updated credentials. Failures are
 * sorted into NoConnectionException, ServerException or UpdateServerOfflineException by inspecting
 * the exception chain, the response code and a JCGI response header. The selector is told about
 * every proxy through which a server answer came back.
 */
package org.jalvirix.updatesys.client.defaultimpl.http;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.jalvirix.net.protocol.http.HTTPConstants;
import org.jalvirix.storage.config.JsonConfig;
import org.jalvirix.updatesys.client.http.HttpClientInterface;
import org.jalvirix.updatesys.client.http.ProgressCallback;
import org.jalvirix.updatesys.client.http.ProxySelectorInterface;
import org.jalvirix.updatesys.transport.TransportException;
import org.jalvirix.updatesys.transport.TryNextGatewayOrProxyException;
import org.jalvirix.updatesys.transport.UpdateServerOfflineException;
import org.jalvirix.utils.Exceptions;
import org.jalvirix.utils.formatter.HexFormatter;
import org.jalvirix.utils.logging2.LogInterface;
import org.jalvirix.utils.logging2.extmanager.LoggerFactory;
import org.jalvirix.utils.net.BasicHTTP.BadRangeResponse;
import org.jalvirix.utils.net.BasicHTTP.BasicHTTPException;
import org.jalvirix.utils.net.BasicHTTP.InvalidResponseCode;
import org.jalvirix.utils.net.DownloadProgress;
import org.jalvirix.utils.net.httpconnection.HTTPConnection;
import org.jalvirix.utils.net.httpconnection.HTTPProxy;

/**
 * get and download are synchronized on the instance, so only one request runs at a time; cancel is
 * not synchronized and can reach the running connection from another thread.
 */
public class HttpClientImpl implements HttpClientInterface {

    /**
     * debug stuff
     *
     * @throws InterruptedException
     */
    public static void main(final String[] args) throws MalformedURLException, IOException, InterruptedException {

        // Manual run: the selector below offers only a direct connection, no fallback proxy and no
        // credentials, so the request ends after the single direct attempt.
        final HttpClientImpl client = new HttpClientImpl(LoggerFactory.I().getLogger("test"));

        try {
            client.setProxySelector(new ProxySelectorInterface() {

                @Override
                public List<HTTPProxy> getProxies(final URL url) {

                    final ArrayList<HTTPProxy> lst = new ArrayList<HTTPProxy>();
                    lst.add(HTTPProxy.NONE);
                    return lst;
                }

                @Override
                public HTTPProxy onNoConnection(final List<HTTPProxy> proxyList, final URL url) {
                    // If none of the given proxies is valid we return null to
                    // leave the loop;
                    return null;
                }

                @Override
                public boolean onSuccess(final URL url, final HTTPProxy proxy) {
                    return false;
                }

                @Override
                public HTTPProxy updateProxyAuth(final int retries, final HTTPProxy proxy, final List<String> proxyAuths, final URL url) {
                    return null;
                }

            });
            final byte[] ret = client.get(new URL("http://google.de"));
            System.out.println(new String(ret, "UTF-8"));
        } catch (final Exception e) {
            e.printStackTrace();
        }
        System.out.println(1);
    }

    /**
     * Loaded once in the constructor through createSettings and only handed out by getSettings;
     * nothing else in this class reads it.
     */
    private final UpdateHttpClientOptions settings;

    private final LogInterface            logger;
    /**
     * Replaced by a new backend at the start of each get or download and left in place afterwards,
     * so getConnection and cancel see the connection of the latest request.
     */
    private HttpBackend                   httpBackend;
    /**
     * Never null once set, because setProxySelector rejects null; get, download and the proxy
     * retry loops call it without a check.
     */
    private ProxySelectorInterface        proxySelector;

    /**
     * Installs the default ProxySelectorImpl, which receives this client; a caller can replace it
     * later with setProxySelector.
     */
    public HttpClientImpl(final LogInterface log) {
        logger = log;
        settings = createSettings();
        initProxySelector();
    }

    public void initProxySelector() {
        // Being public, this can also restore the default selector after setProxySelector has
        // installed another one.
        setProxySelector(new ProxySelectorImpl(this));
    }

    @Override
    public void cancel() {
        // The field is read once into a local, so the null check and the disconnect act on the
        // same backend even if a new request swaps the field in between.
        final HTTPConnection connection = httpBackend == null ? null : httpBackend.getConnection();
        if (connection != null) {
            connection.disconnect();
        }
    }

    protected void checkIfWeCanLeaveNow(final IOException e) throws UpdateServerOfflineException, ServerException, NoConnectionException {
        // We can leave here if the server answered with anything but a proxy auth error.

        getLogger().info("Check if we can leave ");
        getLogger().log(e);
        // Searches the cause chain of e for an InvalidResponseCode, which shows that some HTTP
        // answer arrived.
        final InvalidResponseCode irc = Exceptions.getInstanceof(e, InvalidResponseCode.class);
        getLogger().info("IRC: " + irc);
        // Example: a 404 from the server passes this test and ends the whole request, while a 407
        // from the proxy returns normally so the caller moves on to the next proxy; an exception
        // without an InvalidResponseCode also returns normally.
        if (irc != null && irc.getConnection() != null && HTTPConstants.ResponseCode.PROXY_AUTH_REQUIRED.getCode() != irc.getConnection().getResponseCode()) {
            // leave loop and check for errors
            getLogger().info("Handle");

            // handleException throws the specific type for cases it recognises; if it returns, the
            // generic offline exception below is thrown instead.
            handleException(e);

            throw new UpdateServerOfflineException(e);

        }
    }

    /**
     * checkIfWeCanLeaveNow as one answer: the exception of the server's answer, or TryNextGatewayOrProxyException when
     * the next proxy may be tried.
     */
    protected void checkTryNextProxyOrGiveUp(final IOException e) throws TransportException {
        // checkIfWeCanLeaveNow returns normally for 407 answers and for failures with no response
        // code, so those cases end in the next-proxy signal on the following line; this method
        // never returns normally.
        checkIfWeCanLeaveNow(e);
        throw new TryNextGatewayOrProxyException(e);
    }

    /**
     * validateNoConnection under the name the subclasses of other versions call.
     */
    protected boolean couldNotConnectToTheServer(final Exception e) {
        return validateNoConnection(e);
    }

    /**
     * Called once per get or download, so each request starts from a fresh backend; subclasses can
     * override it to supply another backend.
     */
    protected HttpBackend createHTTPBackend() {
        return new HttpBackend(this);
    }

    protected UpdateHttpClientOptions createSettings() {
        // The options object comes from JsonConfig under the path cfg/updateclient/HttpSettings.
        return JsonConfig.create("cfg/updateclient/HttpSettings", UpdateHttpClientOptions.class);
    }

    @Override
    public synchronized String download(final URL url, final File file, final ProgressCallback progressCallback) throws TransportException, InterruptedException {

        // download url to file(incl resume)

        final List<HTTPProxy> proxyList = proxySelector.getProxies(url);
        // The proxy list is fetched once and reused below when asking onNoConnection for
        // fallbacks.
        info("GET " + url + " via " + proxyList);
        // Stored in the field for cancel and getConnection, and copied into a local so the rest of
        // this call keeps using its own backend.
        httpBackend = createHTTPBackend();
        final HttpBackend httpBackend = this.httpBackend;
        try {
            // Only the first failure is kept; later ones only steer the loops. The first failure
            // is the one rethrown or classified at the end.
            IOException firstIOException = null;
            for (final HTTPProxy proxy : proxyList) {
                try {

                    // Returns at the first proxy that delivers; the result is the hex SHA-256 of
                    // the whole file on disk.
                    return internalDownloadWithProxy(url, httpBackend, proxy, file, progressCallback);
                } catch (final IOException e) {

                    // Read after the failure because the proxy-auth retries inside
                    // internalDownloadWithProxy may have switched the backend to a proxy other
                    // than the loop variable.
                    final HTTPProxy usedHTTPProxy = httpBackend.getProxy();
                    if (firstIOException == null) {
                        firstIOException = e;
                    }
                    try {
                        // Ends the whole download when the failure carries a non-407 response
                        // code; otherwise the loop goes on to the next proxy.
                        checkIfWeCanLeaveNow(e);

                    } catch (final ServerException e1) {
                        // A ServerException means the server itself answered, so the proxy used is
                        // reported as working before the exception leaves.
                        proxySelector.onSuccess(url, usedHTTPProxy);
                        throw e1;
                    }

                }

            }
            // first check if internet is working at all..
            if (firstIOException == null || validateNoConnection(firstIOException)) {
                // Entered when the list was empty or the first failure looked like no network at
                // all; each round the selector offers one more proxy, until it returns null.
                while (true) {
                    final HTTPProxy newProxy = proxySelector.onNoConnection(proxyList, url);
                    if (newProxy == null) {
                        // Example: an empty proxy list plus a selector whose onNoConnection
                        // returns null ends here at once, without any connection attempt.
                        throw new NoConnectionException("Could not Connect to " + url);
                    }
                    try {

                        return internalDownloadWithProxy(url, httpBackend, newProxy, file, progressCallback);
                    } catch (final IOException e) {
                        final HTTPProxy usedHTTPProxy = httpBackend.getProxy();
                        if (firstIOException == null) {
                            firstIOException = e;
                        }
                        try {
                            checkIfWeCanLeaveNow(e);

                        } catch (final ServerException e1) {
                            proxySelector.onSuccess(url, usedHTTPProxy);
                            throw e1;
                        } catch (final Exception e1) {
                        }

                        // Fallback proxies are offered only while failures look like a missing
                        // network; a failure that carried any answer leaves the loop.
                        if (!validateNoConnection(e)) {
                            break;
                        }
                    }
                }
            }
            // firstIOException is set here: the loops above either return, throw, or record a
            // failure before control gets this far. A 407 or proxy-authenticate answer on the
            // first failure is reported as no connection, not as server offline.
            if (isProxyAuthRequired(firstIOException, httpBackend)) {
                throw new NoConnectionException("Proxy Auth failed", firstIOException);
            }
            // Thrown into the catch below, which classifies it through handleException.
            throw firstIOException;
        } catch (final IOException e) {
            // Example: a 503 answer without a JCGI header becomes UpdateServerOfflineException
            // inside handleException; an unknown host becomes NoConnectionException.
            handleException(e);
            throw new UpdateServerOfflineException(e);
        }
    }

    @Override
    public synchronized byte[] get(final URL url) throws TransportException, InterruptedException {
        // Same flow as download, but the body is returned in memory, and a ServerException from
        // checkIfWeCanLeaveNow leaves without telling the selector.
        final List<HTTPProxy> proxyList = proxySelector.getProxies(url);
        info("GET " + url + " via " + proxyList);
        httpBackend = createHTTPBackend();
        final HttpBackend httpBackend = this.httpBackend;
        try {
            IOException firstIOException = null;
            for (final HTTPProxy proxy : proxyList) {
                try {

                    return internalGetWithProxy(url, httpBackend, proxy);
                } catch (final IOException e) {

                    if (firstIOException == null) {
                        firstIOException = e;
                    }
                    checkIfWeCanLeaveNow(e);

                }

            }
            // first check if internet is working at all..
            if (firstIOException == null || validateNoConnection(firstIOException)) {
                while (true) {
                    final HTTPProxy newProxy = proxySelector.onNoConnection(proxyList, url);
                    if (newProxy == null) {
                        throw new NoConnectionException("Could not Connect to " + url);
                    }
                    try {

                        return internalGetWithProxy(url, httpBackend, newProxy);
                    } catch (final IOException e) {
                        if (firstIOException == null) {
                            firstIOException = e;
                        }
                        // This fallback loop does not call checkIfWeCanLeaveNow; it stops on the
                        // first failure that is not a missing network, and the end of the method
                        // then classifies the first recorded failure.
                        if (!validateNoConnection(e)) {
                            break;
                        }
                    }
                }
            }
            if (isProxyAuthRequired(firstIOException, httpBackend)) {
                throw new NoConnectionException("Proxy Auth failed", firstIOException);
            }
            throw firstIOException;
        } catch (final IOException e) {
            handleException(e);

            throw new UpdateServerOfflineException(e);
        }
    }

    public HTTPConnection getConnection() {
        // Connection of the latest request's backend, or null before the first get or download; it
        // is not cleared when a request ends.
        return httpBackend == null ? null : httpBackend.getConnection();
    }

    public LogInterface getLogger() {
        return logger;
    }

    /**
     * Takes the proxy-authenticate headers from the answer found in the exception chain. When a
     * real proxy is set, it replaces them with those of the backend's current connection, which
     * may hold a newer answer from a credential retry. The result stays null when the chain has no
     * InvalidResponseCode with a connection.
     */
    private List<String> getProxyAuthHeaders(final IOException e, final HttpBackend httpBackend) {
        List<String> proxyAuths = null;
        final InvalidResponseCode irc = Exceptions.getInstanceof(e, InvalidResponseCode.class);
        if (irc != null && irc.getConnection() != null) {
            proxyAuths = irc.getConnection().getHeaderFields("proxy-authenticate");

        }
        if (proxyAuths != null && httpBackend.getConnection() != null && httpBackend.getProxy() != null && !httpBackend.getProxy().equals(HTTPProxy.NONE)) {
            proxyAuths = httpBackend.getConnection().getHeaderFields("proxy-authenticate");

        }
        return proxyAuths;
    }

    public ProxySelectorInterface getProxySelector() {
        return proxySelector;
    }

    public UpdateHttpClientOptions getSettings() {
        return settings;
    }

    /**
     * Throws for the cases it recognises and returns normally otherwise, leaving the caller to
     * throw a generic exception. A missing network is checked before any response header.
     */
    private void handleException(final IOException e) throws UpdateServerOfflineException, ServerException, NoConnectionException {

        if (validateNoConnection(e)) {
            throw new NoConnectionException(e);
        }

        final BasicHTTPException bhe = Exceptions.getInstanceof(e, BasicHTTPException.class);
        getLogger().info("Handle bhe " + bhe);
        // A JCGI header shows that the update server program itself produced the answer, so the
        // error is reported as ServerException and not as the server being offline.
        if (bhe != null && bhe.getConnection() != null && bhe.getConnection().getHeaderField("JCGI") != null) {
            // we talked with the jcgi programm ->no server is offline
            throw new ServerException(e);
        }

        final InvalidResponseCode irc = Exceptions.getInstanceof(e, InvalidResponseCode.class);

        if (irc != null) {

            if (irc.getConnection().getHeaderField("JCGI") != null) {
                throw new ServerException(e);
            }
            final int code = irc.getConnection().getResponseCode();
            // 502, 503 and 404 without a JCGI header are reported as the update server being
            // offline; other codes fall through and the method returns.
            if (code == 502) {
                throw new UpdateServerOfflineException(e);
            }
            if (code == 503) {
                throw new UpdateServerOfflineException(e);
            }
            if (code == 404) {
                throw new UpdateServerOfflineException(e);
            }

        }

    }

    private void info(final String string) {
        if (logger != null) {
            logger.info(string);
        }

    }

    /**
     * Appends the body to file, resuming after the bytes already on disk, and returns the hex
     * SHA-256 of the complete content. The existing part is hashed first, then every received
     * chunk is fed to the same digest through onBytesLoaded.
     */
    private String internalActualDownload(final HttpBackend httpBackend, final HTTPProxy proxy, final URL url, final File file, final ProgressCallback progressCallback) throws TransportException, InterruptedException, IOException {
        FileOutputStream out = null;
        try {
            try {
                final MessageDigest md = MessageDigest.getInstance("SHA-256");
                // Example: a partial file left by an earlier try is hashed here, and its length is
                // then passed as the resume offset below, so only the rest is requested and
                // appended.
                if (file.length() > 0) {
                    // hash the already existing part of a resumed file
                    FileInputStream fis = null;
                    try {
                        final byte[] b = new byte[1024 * 32];

                        fis = new FileInputStream(file);
                        int n = 0;

                        while ((n = fis.read(b, 0, b.length)) >= 0) {
                            if (n > 0) {
                                md.update(b, 0, n);
                            }
                        }
                    } catch (final Throwable e) {
                        throw new TransportException(e);
                    } finally {
                        try {
                            fis.close();
                        } catch (final Throwable e) {
                            throw new TransportException(e);
                        }
                    }

                }
                // Append mode keeps the existing bytes, which matches the resume offset
                // file.length() handed to the backend.
                out = new FileOutputStream(file, true);
                httpBackend.download(url, new DownloadProgress() {
                    @Override
                    public void increaseLoaded(final long increase) {
                        // The base class keeps the running total; the callback always receives the
                        // accumulated count from getLoaded, not the increment.
                        super.increaseLoaded(increase);
                        if (progressCallback != null) {
                            progressCallback.updateLoadedBytes(getLoaded());
                        }

                    }

                    @Override
                    public void onBytesLoaded(final byte[] b, final int len) {
                        if (len > 0) {
                            md.update(b, 0, len);
                        }
                    };

                    @Override
                    public void setLoaded(final long loaded) {
                        super.setLoaded(loaded);
                        if (progressCallback != null) {
                            progressCallback.updateLoadedBytes(loaded);
                        }

                    }

                    @Override
                    public void setTotal(final long total) {
                        super.setTotal(total);
                        if (progressCallback != null) {
                            progressCallback.updateTotalBytes(total);
                        }

                    }
                }, -1, out, file.length());

                final byte[] digest = md.digest();
                // A response the connection could not parse counts as a failed transfer, even
                // though its bytes may already have been written to the file.
                if ("unknown HTTP response".equals(httpBackend.getConnection().getResponseMessage())) {
                    throw new IOException("unknown HTTP response");
                }
                return HexFormatter.byteArrayToHex(digest);
            } catch (final FileNotFoundException e) {

                throw new TransportException(e);
            } catch (final NoSuchAlgorithmException e) {

                throw new TransportException(e);
            } finally {
                if (logger != null) {
                    logger.info("Connection:\r\n" + httpBackend.getConnection());
                }

                try {
                    // Runs on success and on failure; any Throwable from close is ignored,
                    // including the case where out was never opened.
                    out.close();
                } catch (final Throwable e) {
                }

            }
        } catch (final BasicHTTPException e) {
            // the partial file could not be resumed: delete it and load it completely
            if (file.exists() && file.length() > 0 && Exceptions.containsInstanceOf(e, BadRangeResponse.class) && file.delete()) {
                // The retry runs after file.delete(), so it starts from an empty file with resume
                // offset zero and downloads and hashes the whole file anew.
                return internalActualDownload(httpBackend, proxy, url, file, progressCallback);
            }
            throw e;
        }
    }

    /**
     * Downloads through one proxy. When that proxy asks for authentication, it keeps asking the
     * selector for proxies with new credentials until one works, another kind of failure occurs,
     * or the selector returns null.
     */
    private String internalDownloadWithProxy(final URL url, final HttpBackend httpBackend, final HTTPProxy proxy, final File file, final ProgressCallback progressCallback) throws TransportException, InterruptedException, IOException {
        try {
            try {

                httpBackend.setProxy(proxy);
                logger.info("Try Proxy: " + proxy);
                this.info("Download to " + file + " Size before: " + file.length() + " bytes");

                final String ret = internalActualDownload(httpBackend, proxy, url, file, progressCallback);
                proxySelector.onSuccess(url, proxy);
                this.info("Connection ok. Downloaded " + file + ": " + file.length() + " bytes");
                return ret;
            } finally {
                if (logger != null) {
                    logger.info("Connection:\r\n" + httpBackend.getConnection());
                }
            }
        } catch (final IOException e) {
            // Thread.interrupted clears the flag; on an interrupted thread any I/O failure becomes
            // InterruptedException, so callers stop instead of trying more proxies.
            if (Thread.interrupted()) {
                throw new InterruptedException();
            }
            log(e);
            HTTPProxy usedProxy = httpBackend.getProxy();

            // handle proxy auth required retries...
            if (isProxyAuthRequired(e, httpBackend)) {
                info("Proxy Auth Required");

                int retries = 0;
                while (true) {
                    // retries counts 1, 2, 3 and so on, one per round. The headers are looked up
                    // again each round, from the original exception and the backend's latest
                    // connection.
                    final HTTPProxy newProxy = proxySelector.updateProxyAuth(++retries, usedProxy, getProxyAuthHeaders(e, httpBackend), url);

                    if (newProxy == null) {
                        break;
                    }
                    // second phase = connect tries with updated
                    // proxy (ie. new logins)
                    info("Proxy Auth try1: " + usedProxy + " Native HTTP:" + usedProxy.isPreferNativeImplementation());
                    try {
                        httpBackend.setProxy(newProxy);
                        usedProxy = newProxy;
                        this.info("Download to " + file + " Size before: " + file.length() + " bytes");

                        final String ret = internalActualDownload(httpBackend, newProxy, url, file, progressCallback);
                        this.info("Connection ok. Downloaded " + file + ": " + file.length() + " bytes");
                        proxySelector.onSuccess(url, newProxy);
                        return ret;
                    } catch (final IOException e1) {
                        // Another auth failure keeps the loop going so the selector can offer the
                        // next credentials.
                        if (isProxyAuthRequired(e1, httpBackend)) {
                            // no success. but maybe we find another
                            // proxy.
                            info("Proxy Auth Failed:");
                            log(e1);

                        } else {
                            // Any other failure still tells the selector when a real HTTP answer
                            // came through this proxy, and then ends the retries.
                            validateProxySuccessOnIOException(e1, proxySelector, newProxy, url);
                            // could connect, but maybe not get a
                            // valid response..
                            throw e1;
                        }
                    } finally {
                        info("Connection:\r\n" + httpBackend.getConnection());
                    }
                }
                info("Got no Proxy AUth Infos.");

                // Rethrows the first failure, not the last retry's, so the caller still sees the
                // original proxy-auth answer.
                throw e;

            } else {
                // no http auth issue
                throw e;
            }
        }

    }

    /**
     * Same proxy and auth-retry flow as internalDownloadWithProxy, but the backend returns the
     * body as a byte array and nothing touches the file system; it is protected, so subclasses can
     * replace the single-proxy step.
     */
    protected byte[] internalGetWithProxy(final URL url, final HttpBackend httpBackend, final HTTPProxy proxy) throws InterruptedException, IOException {

        try {
            try {
                httpBackend.setProxy(proxy);
                logger.info("Get Try with Proxy " + proxy);
                final byte[] ret = httpBackend.download(url, null, -1);

                if ("unknown HTTP response".equals(httpBackend.getConnection().getResponseMessage())) {
                    throw new IOException("unknown HTTP response");
                }

                proxySelector.onSuccess(url, proxy);
                info("Connection OK: " + ret.length + " Bytes loaded");

                return ret;
            } finally {
                // Logging the connection must not replace the result or the exception in flight,
                // so any failure while logging is only printed.
                try {
                    info("Connection:\r\n" + httpBackend.getConnection());
                } catch (final Throwable ignore) {
                    ignore.printStackTrace();
                }
            }
        } catch (final IOException e) {
            if (Thread.interrupted()) {
                throw new InterruptedException();
            }
            HTTPProxy usedProxy = httpBackend.getProxy();
            // handle proxy auth required retries...
            if (isProxyAuthRequired(e, httpBackend)) {
                info("Proxy Auth Required");

                int retries = 0;
                while (true) {
                    final HTTPProxy newProxy = proxySelector.updateProxyAuth(++retries, usedProxy, getProxyAuthHeaders(e, httpBackend), url);

                    if (newProxy == null) {
                        break;
                    }
                    // second phase = connect tries with updated
                    // proxy (ie. new logins)
                    info("Proxy Auth try 2: " + newProxy + " Native HTTP:" + newProxy.isPreferNativeImplementation());
                    try {
                        httpBackend.setProxy(newProxy);
                        usedProxy = newProxy;

                        final byte[] ret = httpBackend.download(url, null, -1);
                        proxySelector.onSuccess(url, newProxy);
                        info("Connection OK: " + ret.length + " Bytes loaded");
                        return ret;
                    } catch (final IOException e1) {
                        info("Proxy Auth Failed:");
                        log(e1);
                        // Empty branch: a further auth failure simply starts the next round with
                        // the selector.
                        if (isProxyAuthRequired(e1, httpBackend)) {

                        } else {
                            validateProxySuccessOnIOException(e1, proxySelector, newProxy, url);
                            // could connect, but maybe not get a
                            // valid response..
                            throw e1;
                        }
                    } finally {
                        info("Connection:\r\n" + httpBackend.getConnection());
                    }

                }
                info("Got no Proxy AUth Infos.");

                throw e;
            }
            log(e);
            // no http auth issue
            throw e;
        }

    }

    /**
     * Example: on a direct connection (HTTPProxy.NONE), a 407 gives true from the first block
     * alone. Through a real proxy, once the chain held a proxy-authenticate list, the backend's
     * current connection supplies both headers and code. The result is true for a 407 or any
     * non-empty header list.
     */
    protected boolean isProxyAuthRequired(final IOException e, final HttpBackend httpBackend) {
        List<String> proxyAuths = null;
        final InvalidResponseCode irc = Exceptions.getInstanceof(e, InvalidResponseCode.class);
        int responseCode = -1;
        if (irc != null && irc.getConnection() != null) {
            proxyAuths = irc.getConnection().getHeaderFields("proxy-authenticate");
            responseCode = irc.getConnection().getResponseCode();
        }
        if (proxyAuths != null && httpBackend.getConnection() != null && httpBackend.getProxy() != null && !httpBackend.getProxy().equals(HTTPProxy.NONE)) {
            proxyAuths = httpBackend.getConnection().getHeaderFields("proxy-authenticate");
            responseCode = httpBackend.getConnection().getResponseCode();

        }
        return responseCode == HTTPConstants.ResponseCode.PROXY_AUTH_REQUIRED.getCode() || (proxyAuths != null && proxyAuths.size() > 0);
    }

    private void log(final Exception e1) {
        if (logger != null) {
            // Only the direct cause is checked, not deeper ones; a 404 there gets a one-line note
            // instead of a full exception log.
            if (e1.getCause() != null && e1.getCause() instanceof InvalidResponseCode && ((InvalidResponseCode) e1.getCause()).getCode() == HTTPConstants.ResponseCode.ERROR_NOT_FOUND.getCode()) {
                // disable logging of 404 errors
                this.info("ResponseCode: 404");
                return;
            }
            logger.log(e1);
        }

    }

    @Override
    public void setProxySelector(final ProxySelectorInterface proxySelector) {
        // Rejecting null here lets get, download and the retry loops use the selector without null
        // checks.
        if (proxySelector == null) {
            throw new NullPointerException();
        }
        this.proxySelector = proxySelector;
    }

    protected boolean validateNoConnection(final Exception e) {
        // A SocketTimeoutException whose message mentions read means the connection was made but
        // the answer was slow, so the result is false.
        final SocketTimeoutException timeout = Exceptions.getInstanceof(e, SocketTimeoutException.class);
        if (timeout != null) {

            if (timeout != null && timeout.getMessage() != null && timeout.getMessage().toLowerCase(Locale.ENGLISH).contains("read")) {
                return false;
            }
        }
        // SocketTimeoutException is a subclass of InterruptedIOException, so a connect timeout
        // counts as no connection, alongside unknown hosts and socket errors.
        return Exceptions.containsInstanceOf(e, UnknownHostException.class, SocketException.class, InterruptedIOException.class);
    }

    private void validateProxySuccessOnIOException(final IOException e, final ProxySelectorInterface proxySelector, final HTTPProxy proxy, final URL url) {
        // Network failures report nothing, because no answer came through the proxy.
        if (validateNoConnection(e)) {
            return;
        }

        final InvalidResponseCode irc = Exceptions.getInstanceof(e, InvalidResponseCode.class);
        if (irc != null && irc.getConnection() != null) {
            final HTTPConstants.ResponseCode code = HTTPConstants.ResponseCode.get(irc.getConnection().getResponseCode());
            // Unknown codes report nothing either; a known code other than 407 marks the proxy as
            // working, because the server's answer travelled through it.
            if (code != null) {
                // this means there was a http response message from the server.
                // no need to search for alt proxy
                if (code != HTTPConstants.ResponseCode.PROXY_AUTH_REQUIRED) {
                    proxySelector.onSuccess(url, proxy);
                }
            }

        }

    }

}
