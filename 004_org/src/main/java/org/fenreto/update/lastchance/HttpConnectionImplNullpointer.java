/*
 * Swaps, through reflection, the HTTP client inside both of the update manager's update clients
 * for FixHttpClientImpl, a subclass whose download method walks the proxy list itself. runInternal
 * reads the private fields "client" and "selfUpdateClient" from the UpdateManager instance kept by
 * SecondLevelLauncher and writes a new FixHttpClientImpl into each one's private "httpClient"
 * field. A download runs download → internalDownloadWithProxy → internalActualDownload, and every
 * attempt sets its proxy on one shared HttpBackend. Results go to the proxy selector through
 * onSuccess, updateProxyAuth and onNoConnection. Downloads append to the target file and return
 * the hex SHA-256 of the whole file, including any bytes it held before resuming.
 */
package org.fenreto.update.lastchance;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;

import org.jalvirix.net.protocol.http.HTTPConstants;
import org.jalvirix.updatesys.client.UpdateClient;
import org.jalvirix.updatesys.client.defaultimpl.http.HttpBackend;
import org.jalvirix.updatesys.client.defaultimpl.http.HttpClientImpl;
import org.jalvirix.updatesys.client.defaultimpl.http.NoConnectionException;
import org.jalvirix.updatesys.client.defaultimpl.http.ServerException;
import org.jalvirix.updatesys.client.http.ProgressCallback;
import org.jalvirix.updatesys.client.http.ProxySelectorException;
import org.jalvirix.updatesys.client.http.ProxySelectorInterface;
import org.jalvirix.updatesys.client.lastchance.LastChanceFailedException;
import org.jalvirix.updatesys.client.lastchance.LastChanceInterface;
import org.jalvirix.updatesys.transport.DoNOTTryNextGatewayOrProxyException;
import org.jalvirix.updatesys.transport.TransportException;
import org.jalvirix.updatesys.transport.TryNextGatewayOrProxyException;
import org.jalvirix.updatesys.transport.UpdateServerOfflineException;
import org.jalvirix.utils.Exceptions;
import org.jalvirix.utils.StringUtils;
import org.jalvirix.utils.formatter.HexFormatter;
import org.jalvirix.utils.net.BasicHTTP.BadRangeResponse;
import org.jalvirix.utils.net.BasicHTTP.BasicHTTPException;
import org.jalvirix.utils.net.BasicHTTP.InvalidResponseCode;
import org.jalvirix.utils.net.DownloadProgress;
import org.jalvirix.utils.net.httpconnection.HTTPProxy;
import org.fenreto.update.UpdateManager;
import org.fenreto.update.launcher.SecondLevelLauncher;

public class HttpConnectionImplNullpointer implements LastChanceInterface {

    @Override
    public void runInternal(Object... parameters) throws LastChanceFailedException {

        // replace the http client of both update clients with the fixed implementation
        try {

            // Each field gets its own try, so if one lookup or cast fails, the error is printed
            // and the other client is still handled. Nothing is rethrown, so
            // LastChanceFailedException never leaves this method.
            for (String fieldName : new String[] { "client", "selfUpdateClient" }) {
                try {
                    System.out.println("Try to replace: " + fieldName);
                    Field field = UpdateManager.class.getDeclaredField(fieldName);
                    field.setAccessible(true);
                    // Both fields are instance fields, so they are read from the manager object
                    // itself; the value must be an UpdateClient or the cast throws into the catch
                    // below.
                    UpdateClient client = (UpdateClient) field.get(SecondLevelLauncher.UPDATE_MANAGER);
                    // getDeclaredField on UpdateClient.class finds the field declared there, even
                    // when the runtime client object is a subclass.
                    Field httpClient = UpdateClient.class.getDeclaredField("httpClient");
                    httpClient.setAccessible(true);
                    // The constructor reads the logger and proxy selector from this client while
                    // its old HTTP client is still installed.
                    httpClient.set(client, new FixHttpClientImpl(client));

                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public class FixHttpClientImpl extends HttpClientImpl {

        public FixHttpClientImpl(UpdateClient updateClient) {
            super(updateClient.getLogger());
            // Reusing the existing selector means the success, auth and no-connection callbacks
            // made below reach the same selector the client already used.
            setProxySelector(updateClient.getHttpClientInterface().getProxySelector());
        }

        /**
         * Collects the Proxy-Authenticate values handed to updateProxyAuth. They come first from
         * an InvalidResponseCode in e's cause chain. They are replaced by the backend connection's
         * values only when that first list is non-null and the backend goes through a real proxy
         * rather than HTTPProxy.NONE. Returns null when e carries no InvalidResponseCode with a
         * connection.
         */
        private List<String> getProxyAuthHeaders(IOException e, HttpBackend httpBackend) {
            List<String> proxyAuths = null;
            final InvalidResponseCode irc = Exceptions.getInstanceof(e, InvalidResponseCode.class);
            if (irc != null && irc.getConnection() != null) {
                proxyAuths = irc.getConnection().getHeaderFields("proxy-authenticate");
            }
            if (proxyAuths != null) {
                if (httpBackend.getConnection() != null && httpBackend.getProxy() != null && !httpBackend.getProxy().equals(HTTPProxy.NONE)) {
                    proxyAuths = httpBackend.getConnection().getHeaderFields("proxy-authenticate");
                }
            }

            return proxyAuths;
        }

        /**
         * Tries each proxy the selector offers for url, in order, and returns the digest from the
         * first attempt that works. After a failure, checkTryNextProxyOrGiveUp decides the next
         * step: DoNOTTryNextGatewayOrProxyException stops trying, TryNextGatewayOrProxyException
         * moves on, and any other TransportException is reported and thrown.
         */
        @Override
        public synchronized String download(URL url, File file, ProgressCallback progressCallback) throws TransportException, InterruptedException, ProxySelectorException {
            final ProxySelectorInterface proxyManager = getProxySelector();
            final List<HTTPProxy> proxyList = proxyManager.getProxies(url);
            // One backend serves every attempt in this call, so afterwards httpBackend.getProxy()
            // gives the proxy last set, which may be an auth-updated one.
            final HttpBackend httpBackend = createHTTPBackend();
            try {
                IOException firstIOException = null;
                for (HTTPProxy proxy : proxyList) {

                    try {

                        return internalDownloadWithProxy(url, httpBackend, proxy, file, progressCallback);

                    } catch (IOException e) {
                        // internalDownloadWithProxy may have swapped in an authenticated proxy, so
                        // the backend's current proxy is the one credited or reported.
                        proxy = httpBackend.getProxy();
                        // Only the first failure is kept; it decides the fallback below and
                        // becomes the final error.
                        if (firstIOException == null) {
                            firstIOException = e;
                        }
                        try {
                            checkTryNextProxyOrGiveUp(e);
                        } catch (DoNOTTryNextGatewayOrProxyException e1) {

                            break;
                        } catch (TryNextGatewayOrProxyException e1) {
                            continue;
                        } catch (TransportException e1) {
                            validateProxySuccessOnIOException(e1, getProxySelector(), proxy, url);
                            throw e1;
                        }

                    }

                }
                // The fallback runs when no listed proxy raised an IOException, for example with
                // an empty list, or when the first failure was a connect failure. It asks
                // onNoConnection for another proxy until that returns null, which ends in
                // NoConnectionException.
                if (firstIOException == null || couldNotConnectToTheServer(firstIOException)) {
                    for (;;) {
                        HTTPProxy proxy = getProxySelector().onNoConnection(proxyList, url);
                        if (proxy == null) {
                            throw new NoConnectionException("Could not Connect to " + url);
                        }
                        try {

                            return internalDownloadWithProxy(url, httpBackend, proxy, file, progressCallback);

                        } catch (IOException e) {
                            proxy = httpBackend.getProxy();
                            if (firstIOException == null) {
                                firstIOException = e;
                            }
                            try {
                                checkTryNextProxyOrGiveUp(e);
                            } catch (DoNOTTryNextGatewayOrProxyException e1) {

                                // break leaves only this for(;;) loop and falls through to the
                                // auth check below.
                                break;
                            } catch (TryNextGatewayOrProxyException e1) {
                                continue;
                            } catch (TransportException e1) {
                                validateProxySuccessOnIOException(e1, getProxySelector(), proxy, url);
                                throw e1;
                            }

                        }

                    }

                }
                // firstIOException is always set here, because the fallback loop ends only by
                // return, by throw, or by a break that follows a recorded failure.
                if (isProxyAuthRequired(firstIOException, httpBackend)) {
                    throw new NoConnectionException("Proxy Auth failed", firstIOException);
                }

                // The outer catch takes this and maps it to a transport error.
                throw firstIOException;
            } catch (IOException e) {
                // If throwServerExceptions matches no rule it returns, and the error becomes
                // UpdateServerOfflineException.
                throwServerExceptions(e);
                throw new UpdateServerOfflineException(e);
            }

        }

        /**
         * Turns an error into a more specific TransportException and throws it, or returns
         * normally when no rule matches. Status 502 with the message "Bad Gateway" in any letter
         * case, 503, 404 and 504 become UpdateServerOfflineException. A 502 with any other
         * message, say "Proxy Error", matches nothing and returns.
         */
        private void throwServerExceptions(Exception e) throws TransportException {
            if (e instanceof TransportException) {

                throw (TransportException) e;

            }
            final BasicHTTPException bhe = Exceptions.getInstanceof(e, BasicHTTPException.class);
            if (bhe != null) {
                getLogger().info("Handle BasicHTTPException " + bhe);
            }

            // A JCGI header makes the error a ServerException, which the selector treats as the
            // proxy having worked.
            if (bhe != null && bhe.getConnection() != null && bhe.getConnection().getHeaderField("JCGI") != null) {
                throw new ServerException(e);
            }
            final InvalidResponseCode irc = Exceptions.getInstanceof(e, InvalidResponseCode.class);

            if (irc != null) {

                if (irc.getConnection().getHeaderField("JCGI") != null) {
                    throw new ServerException(e);
                }
                final int code = irc.getConnection().getResponseCode();
                final String message = irc.getConnection().getResponseMessage();
                if (code == 502 && StringUtils.equalsIgnoreCase("Bad Gateway", message)) {

                    throw new UpdateServerOfflineException(e);
                }
                if (code == 503) {

                    throw new UpdateServerOfflineException(e);
                }
                if (code == 404) {

                    throw new UpdateServerOfflineException(e);
                }
                if (code == 504) {
                    throw new UpdateServerOfflineException(e);

                }
            }
        }

        /**
         * Decides whether a failed attempt still shows the proxy reached the server, and if so
         * calls onSuccess. Connect failures return with no report. A ServerException, or an
         * InvalidResponseCode with a known status other than PROXY_AUTH_REQUIRED, counts as a
         * working proxy.
         */
        private void validateProxySuccessOnIOException(Exception e, ProxySelectorInterface proxySelector, HTTPProxy proxy, URL url) {
            if (couldNotConnectToTheServer(e)) {
                return;

            }
            if (e instanceof ServerException) {
                // proxy was successfull,server reported an error
                // tell the proxy selector that the proxy is working
                proxySelector.onSuccess(url, proxy);
                return;
            }

            final InvalidResponseCode irc = Exceptions.getInstanceof(e, InvalidResponseCode.class);
            if (irc != null) {
                if (irc.getConnection() != null) {
                    final HTTPConstants.ResponseCode code = HTTPConstants.ResponseCode.get(irc.getConnection().getResponseCode());
                    // A status HTTPConstants cannot map, and a 407 from the proxy, both pass
                    // through with nothing reported.
                    if (code == null) {

                    } else if (code == HTTPConstants.ResponseCode.PROXY_AUTH_REQUIRED) {

                    } else {
                        // proxy was successfull. server does not like the request. tell the proxy
                        // selector that the proxy is working.
                        proxySelector.onSuccess(url, proxy);
                        return;
                    }
                }
            }

        }

        /**
         * Runs one attempt through proxy and, if the proxy demands authentication, a retry loop
         * driven by the selector. A plain success is reported through onSuccess.
         */
        private String internalDownloadWithProxy(final URL url, final HttpBackend httpBackend, HTTPProxy proxy, final File file, final ProgressCallback progressCallback) throws TransportException, InterruptedException, IOException, ProxySelectorException {
            try {

                httpBackend.setProxy(proxy);
                final String ret = internalActualDownload(httpBackend, proxy, url, file, progressCallback);
                // The download worked with this proxy. report this to the proxy selector
                getProxySelector().onSuccess(url, proxy);
                return ret;

            } catch (final IOException e) {
                // Thread.interrupted() clears the flag while testing it. Turning the failure into
                // InterruptedException keeps a cancelled download from being handled as a network
                // error.
                if (Thread.interrupted()) {
                    throw new InterruptedException();
                }
                proxy = httpBackend.getProxy();

                if (isProxyAuthRequired(e, httpBackend)) {
                    // ProxyAuth
                    int retries = 0;

                    while (true) {
                        // retries starts at 1 on the first round. The headers come from the first
                        // failure e plus the backend's current connection, and a null proxy means
                        // give up, which rethrows that first e.
                        proxy = getProxySelector().updateProxyAuth(++retries, proxy, getProxyAuthHeaders(e, httpBackend), url);
                        if (proxy == null) {
                            throw e;
                        }
                        try {

                            httpBackend.setProxy(proxy);

                            final String ret = internalActualDownload(httpBackend, proxy, url, file, progressCallback);
                            // The download worked with this proxy. report this to the proxy selector
                            getProxySelector().onSuccess(url, proxy);

                            return ret;

                        } catch (final IOException e1) {
                            // A further auth demand repeats the loop with retries one higher. Any
                            // other failure is reported through validateProxySuccessOnIOException
                            // and thrown, so the loop ends only on success, on that throw, or when
                            // the selector returns null.
                            if (!isProxyAuthRequired(e1, httpBackend)) {
                                validateProxySuccessOnIOException(e1, getProxySelector(), proxy, url);
                                throw e1;
                            }
                            // loop again to updateProxyAuth

                        }
                    }
                }
                // A first failure that needs no proxy auth is thrown unreported, and download
                // decides what to do next.
                throw e;
            }

        }

        /**
         * Resumes into file. Bytes already in it are hashed first, new bytes are appended, and the
         * digest covers both. Example: with 1000 bytes on disk, those 1000 are hashed, the
         * download is asked from offset 1000, and the result is the SHA-256 of the whole file.
         */
        private String internalActualDownload(HttpBackend httpBackend, HTTPProxy proxy, URL url, File file, final ProgressCallback progressCallback) throws TransportException, InterruptedException, IOException {

            FileOutputStream out = null;

            try {
                try {
                    final MessageDigest md = MessageDigest.getInstance("SHA-256");

                    // File.length() is 0 for an empty or missing file, so no prefix is hashed
                    // then.
                    if (file.length() > 0) {
                        FileInputStream fis = null;
                        try {
                            final byte[] b = new byte[32768];
                            fis = new FileInputStream(file);
                            int n = 0;
                            // read returns -1 at end of stream; zero-length reads leave the digest
                            // unchanged.
                            while ((n = fis.read(b, 0, b.length)) >= 0) {
                                if (n > 0) {
                                    md.update(b, 0, n);
                                }
                            }
                        } catch (Throwable e) {
                            throw new TransportException(e);
                        } finally {
                            try {
                                if (fis != null) fis.close();
                            } catch (Throwable e) {
                                throw new TransportException(e);
                            }
                        }
                    }
                    // Append mode keeps the existing prefix and creates the file if it is absent.
                    out = new FileOutputStream(file, true);
                    // The callback feeds each received chunk into the same digest and passes
                    // loaded and total counts on to progressCallback when it is non-null.
                    httpBackend.download(url, new DownloadProgress() {
                        @Override
                        public void increaseLoaded(final long increase) {
                            super.increaseLoaded(increase);
                            if (progressCallback != null) {
                                progressCallback.updateLoadedBytes(this.getLoaded());
                            }
                        }

                        @Override
                        public void onBytesLoaded(final byte[] b, final int len) {
                            if (len > 0) {
                                md.update(b, 0, len);
                            }
                        }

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
                    // A response whose message is exactly "unknown HTTP response" counts as a
                    // failure even after bytes were written, so the proxy handling above applies
                    // to it.
                    if ("unknown HTTP response".equals(httpBackend.getConnection().getResponseMessage())) {
                        throw new IOException("unknown HTTP response");
                    }
                    return HexFormatter.byteArrayToHex(digest);
                } catch (final FileNotFoundException e) {
                    throw new TransportException(e);
                } catch (final NoSuchAlgorithmException e) {
                    throw new TransportException(e);
                } finally {
                    try {
                        // When the failure came before out was opened, out is null and the
                        // resulting exception is swallowed here as well.
                        out.close();
                    } catch (final Throwable e) {
                    }
                }
            } catch (final BasicHTTPException e) {
                // server rejected the resume range: delete the partial file and download from scratch
                if (file.exists() && file.length() > 0 && Exceptions.containsInstanceOf(e, BadRangeResponse.class) && file.delete()) {
                    // After the delete, the recursive call sees length 0, hashes nothing, and asks
                    // for the file from offset 0 with a fresh digest.
                    return internalActualDownload(httpBackend, proxy, url, file, progressCallback);
                }
                // Other BasicHTTPExceptions, or a range error whose file cannot be deleted, go to
                // the caller unchanged.
                throw e;
            }
        }
    }

}
