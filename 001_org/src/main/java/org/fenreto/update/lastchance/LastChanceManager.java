/*
 * Runs a one-shot "last chance" recovery. It builds a query URL that describes the installed
 * application, downloads an archive from the update server and decrypts it into a temporary jar
 * with an RSA public key. It then runs that jar in-process, and as an external process if the
 * in-process run fails. run ignores a second call and records any failure. It also counts
 * consecutive connection failures in a persisted JsonConfig, so the user sees an error dialog only
 * from the third failure on. download tries four transport strategies in turn, while setClients,
 * setLogger, setSelfTest and addModifier only affect a run if they are called before it, since the
 * URL, key and logging read that state.
 */
package org.fenreto.update.lastchance;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URL;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;

import org.jalvirix.exceptions.WTFException;
import org.jalvirix.storage.config.JsonConfig;
import org.jalvirix.utils.encoding.Base64;
import org.jalvirix.updatesys.client.UrlModifier;
import org.jalvirix.updatesys.client.defaultimpl.http.HttpClientImpl;
import org.jalvirix.updatesys.client.defaultimpl.http.NoConnectionException;
import org.jalvirix.updatesys.client.defaultimpl.http.ProxySelectorImpl;
import org.jalvirix.updatesys.client.http.HttpClientInterface;
import org.jalvirix.updatesys.client.http.ProxySelectorInterface;
import org.jalvirix.updatesys.client.lastchance.LastChance;
import org.jalvirix.updatesys.client.lastchance.LastChanceFailedException;
import org.jalvirix.updatesys.client.lastchance.LastChanceUtils;
import org.jalvirix.updatesys.transport.UpdateServerOfflineException;
import org.jalvirix.utils.Application;
import org.jalvirix.utils.Exceptions;
import org.jalvirix.utils.IO;
import org.jalvirix.utils.logging.Log;
import org.jalvirix.utils.logging2.LogInterface;
import org.jalvirix.utils.net.BasicHTTP.InvalidResponseCode;
import org.jalvirix.utils.net.httpconnection.HTTPProxy;
import org.jalvirix.utils.swing.dialog.Dialog;
import org.fenreto.update.JDUpdateClient;
import org.fenreto.update.ProxySelector;
import org.fenreto.update.SelfUpdateClient;
import org.fenreto.update.locale.T;

public class LastChanceManager {

    /**
     * Single shared instance; the private constructor prevents any other.
     */
    private final static LastChanceManager INSTANCE = new LastChanceManager();

    public static LastChanceManager getInstance() {
        return LastChanceManager.INSTANCE;
    }

    /**
     * Set at the start of run and never reset, so this singleton does its work at most once.
     */
    private boolean      started = false;

    public boolean isStarted() {
        return started;
    }

    /**
     * Set in run's finally block, so it becomes true even when run fails or returns early.
     */
    private boolean     finished = false;

    private boolean     selfTest;

    private JDUpdateClient client;
    private SelfUpdateClient selfClient;

    private LogInterface logger;

    /**
     * Failure raised by internalRun, kept for callers after run completes; null on success or when
     * no archive exists.
     */
    private Throwable       exception;

    public boolean isFinished() {
        return finished;
    }

    public Throwable getException() {
        return exception;
    }

    private ProxySelector                               proxies                  = null;

    private boolean                                     selfTestLastChanceFlag   = false;

    /**
     * Set as soon as any strategy has fetched the raw file, before decryption. internalRun uses it
     * to tell a transport failure from one that happened after the data arrived.
     */
    private boolean                                     downloadOK;

    /**
     * Persistent settings that hold the number of consecutive runs that ended with no connection.
     */
    private LastChanceConfig                            config=JsonConfig.create(LastChanceConfig.class);

    /**
     * Copy-on-write list, so modifiers can be added while createLastChanceUrl iterates over them.
     */
    private CopyOnWriteArrayList<UrlModifier>           modifier                 = new CopyOnWriteArrayList<UrlModifier>();

    public boolean isSelfTestLastChanceFlag() {
        return selfTestLastChanceFlag;
    }

    public void addModifier(UrlModifier urlModifier) {
        modifier.add(urlModifier);

    }

    private LastChanceManager() {

    }

    /**
     * synchronized together with the started flag, so concurrent or repeated calls return at once.
     */
    public synchronized void run() {
        if (started) {
            return;
        }
        started = true;

        try {
            try {
                initProxyList();
            } catch (final Throwable e) {
                log(e);
            }

            try {
                internalRun();
            } catch (final Throwable e) {
                exception = e;

            }
            if (exception != null) {
                // In self-test mode the error stays in exception for the caller. No dialog is
                // shown, the counter is not changed and the config is not written.
                if (selfTest) {
                    return;
                }
                if (exception instanceof NoConnectionException) {
                    // Example: the stored counter is 1 and this run fails with no connection, so
                    // the value becomes 2 and no dialog appears. A third failure in a row makes it
                    // 3 and shows the connection dialog.
                    int value = config.getNoConnectionCounter()+1;
                    config.setNoConnectionCounter(value);
                    if (value>=3) {
                        Dialog.getInstance().showExceptionDialog(T.T.error_last_chance_connection_title(), T.T.error_last_chance_connection_message(), exception);
                    }
                } else if(!(exception instanceof UpdateServerOfflineException)){
                    Dialog.getInstance().showExceptionDialog(T.T.error_last_chance_title(), T.T.error_last_chance_message(), exception);
                }
            }else{
                // Any run without an error resets the counter, including one that found no archive
                // on the server.
                config.setNoConnectionCounter(0);
            }
            // The config is written on both the error and the success path, so the counter
            // survives restarts.
            config._getStorageHandler().write();
            

        } finally {
            finished = true;
        }

    }

    private void initProxyList() {

        proxies = ProxySelector.getInstance();

    }

    /**
     * Downloads into a temporary srcFile, decrypts into a temporary dstFile and then runs the
     * resulting jar.
     */
    private void internalRun() throws IOException, FailedException, NoLastChanceException, LastChanceFailedException, NoConnectionException, UpdateServerOfflineException {
        File srcFile = null;
        File dstFile = null;
        try {

            String url = null;
            srcFile = File.createTempFile("lastChanceSrc" + System.currentTimeMillis(), "lch");
            dstFile = File.createTempFile("lastChanceDst" + System.currentTimeMillis(), ".jar");
            url = createLastChanceUrl();

            if (url == null) {
                throw new WTFException("URL==null");
            }

            try {
                download(srcFile, dstFile, url);
            } catch (final FailedException e) {
                // run counts the converted NoConnectionException toward its dialog threshold and
                // stays silent for UpdateServerOfflineException. Once any bytes had arrived, the
                // original FailedException propagates and leads to the generic dialog.
                if (downloadOK == false) {
                    // nothing could be downloaded at all, so report it as a server or connection problem
                    if(Exceptions.containsInstanceOf(e, UpdateServerOfflineException.class)) {
                        throw new UpdateServerOfflineException(e);
                    } else {
                        throw new NoConnectionException(e);
                    }
                }

                throw e;
            } catch (final NoLastChanceException e) {

                // Self-test reports a missing archive as an error.
                if (selfTest) {
                    throw e;
                } else {
                    // no last chance jar on the server: silently ignored
                    return;
                }

            }
            // The downloaded source is no longer needed once it has been decrypted.
            srcFile.delete();
            try {
                // runInternal receives this manager. If it fails, outside self-test the same jar
                // is started externally.
                LastChanceUtils.runInternal(dstFile, this);
            } catch (LastChanceFailedException e) {
                Log.exception(Level.WARNING, e);
                if (selfTest) {
                    throw e;
                } else {
                    LastChanceUtils.runExternal(dstFile);
                }

            }

        } finally {
            if (srcFile != null) {
                srcFile.delete();
            }
            // dstFile is deleted only in self-test; otherwise the decrypted jar stays in the
            // temporary directory.
            if (selfTest) {
                if (dstFile != null) {
                    dstFile.delete();
                }
            }
        }
    }

    public void download(final File srcFile, final File dstFile, final String url) throws NoLastChanceException, FailedException {

        // A NoLastChanceException from any strategy is not caught here, so a 404 at any stage ends
        // the whole chain at once.
        try {
            // first try. use optional http client instance of the provided client
            httpFirstTry(srcFile, dstFile, url);
        } catch (final FailedException e) {
            log(e);
            try {
                // second try. use the proxy selector and a private http client instance
                httpSecondTry(srcFile, dstFile, url);

            } catch (final FailedException e1) {
                log(e1);
                try {
                    // third try over direct connection
                    httpThirdTry(srcFile, dstFile, url, null);
                } catch (final FailedException e2) {
                    log(e2);
                    // Errors while listing proxies are logged and end this stage. When every
                    // strategy has failed, the FailedException from the first try is the one
                    // rethrown.
                    try {
                        // try all available proxies
                        
                        for (final HTTPProxy proxy : proxies.getProxies(new URL(url))) {
                            try {

                                httpThirdTry(srcFile, dstFile, url, proxy);
                                // The first proxy that succeeds returns from download.
                                return;
                            } catch (final FailedException e3) {
                                log(e3);
                            }
                        }

                    } catch (final Throwable e3) {
                        Log.exception(Level.WARNING, e3);
                    }
                    // throw the exception of the first try
                    throw e;

                }

            }

        }

    }

    /**
     * Basic download with a 30 s connect timeout and a 60 s read timeout; a null proxy means a
     * direct connection. A false result from lastChanceBasicDownload is treated as "no archive on
     * the server".
     */
    private void httpThirdTry(final File srcFile, final File dstFile, final String url, final HTTPProxy proxy) throws FailedException, NoLastChanceException {
        srcFile.delete();
        srcFile.getParentFile().mkdirs();
        int connectTimeout=30000;
        int readTimeout=60000;
        try {
            if (LastChanceUtils.lastChanceBasicDownload(url, srcFile, connectTimeout, readTimeout, proxy)) {
                downloadOK = true;
            } else {
                throw new NoLastChanceException();
            }
            if (!LastChance.decryptLastChanceJar(srcFile, dstFile, KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(getPublicKey()))))) {
                throw new WTFException("Could not decrypt " + srcFile);
            }
        } catch (final NoLastChanceException e) {
            throw e;
        } catch (final Throwable e) {
            check404(srcFile);
            throw new FailedException(e);
        }
    }

    public void httpSecondTry(final File srcFile, final File dstFile, final String url) throws FailedException, NoLastChanceException {
        try {
            srcFile.delete();
            srcFile.getParentFile().mkdirs();
            final HttpClientImpl client = new HttpClientImpl(logger);
            final ProxySelectorImpl defaultProxySelector = new ProxySelectorImpl(client);
            // A fresh HttpClientImpl gets a proxy selector that passes each call to the shared
            // ProxySelector and, when that throws, to a ProxySelectorImpl bound to the same
            // client. If both throw, a neutral answer is returned: null, false, or a list holding
            // only HTTPProxy.NONE.
            client.setProxySelector(new ProxySelectorInterface() {

                @Override
                public HTTPProxy updateProxyAuth(int retries, HTTPProxy usedProxy, List<String> proxyAuths, URL url) {

                    try {

                        return proxies.updateProxyAuth(retries, usedProxy, proxyAuths, url);
                    } catch (Throwable e) {
                        log(e);

                        try {

                            return defaultProxySelector.updateProxyAuth(retries, usedProxy, proxyAuths, url);
                        } catch (Throwable e2) {
                            log(e2);
                            return null;
                        }
                    }
                }

                @Override
                public boolean onSuccess(URL url, HTTPProxy proxy) {
                    try {
                        return proxies.onSuccess(url, proxy);
                    } catch (Throwable e) {
                        log(e);

                        try {
                            return defaultProxySelector.onSuccess(url, proxy);
                        } catch (Throwable e2) {
                            log(e2);
                            return false;
                        }
                    }

                }

                @Override
                public HTTPProxy onNoConnection(List<HTTPProxy> proxyList, URL url) {
                    try {
                        return proxies.onNoConnection(proxyList, url);
                    } catch (Throwable e) {
                        log(e);

                        try {
                            return defaultProxySelector.onNoConnection(proxyList, url);
                        } catch (Throwable e2) {
                            log(e2);
                            return null;
                        }
                    }

                }

                @Override
                public List<HTTPProxy> getProxies(URL url) {
                    try {
                        return proxies.getProxies(url);
                    } catch (Throwable e) {
                        log(e);

                        try {
                            return defaultProxySelector.getProxies(url);
                        } catch (Throwable e2) {
                            log(e2);
                            ArrayList<HTTPProxy> proxyList = new ArrayList<HTTPProxy>();
                            proxyList.add(HTTPProxy.NONE);
                            return proxyList;
                        }
                    }
                }

            });

            client.download(new URL(url), srcFile, null);
            // A missing file, or one under 10 bytes, counts as a failed download even when no
            // exception was raised.
            if (!srcFile.exists() || srcFile.length() < 10) {
                throw new WTFException();
            }
            // The flag is set before decryption, so a decryption failure still counts in
            // internalRun as "data arrived".
            downloadOK = true;
            if (!LastChance.decryptLastChanceJar(srcFile, dstFile, KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(getPublicKey()))))) {
                throw new WTFException("Could not decrypt " + srcFile);
            }

        } catch (final Throwable e) {

            // Walks the cause chain looking for an InvalidResponseCode with status 404, which
            // means the server has no archive. The walk stops at a null cause or one that points
            // to itself, and errors while reading the status are ignored.
            Throwable cause = e;
            do {
                try {
                    if (cause instanceof InvalidResponseCode) {
                        if (((InvalidResponseCode) cause).getConnection().getResponseCode() == 404) {
                            throw new NoLastChanceException();
                        }
                    }
                } catch (final NoLastChanceException e1) {
                    throw e1;
                } catch (final Throwable e1) {
                }
                if (cause.getCause() != null && cause.getCause() != cause) {
                    cause = cause.getCause();
                } else {
                    break;
                }
            } while (true);

            // Without a 404 status, the downloaded body may still be an error page.
            check404(srcFile);

            throw new FailedException(e);

        }

    }

    public void httpFirstTry(final File srcFile, final File dstFile, final String url) throws FailedException, NoLastChanceException {
        try {
            srcFile.delete();
            srcFile.getParentFile().mkdirs();
            if (client == null) {
                throw new Exception("No Client set yet");
            }

            // The HTTP client is built through the configured update client's builder, so that
            // client's connection setup applies.
            final HttpClientInterface con = this.client.getBuilder().createHTTPClient(client);
            con.download(new URL(url), srcFile, null);

            if (!srcFile.exists() || srcFile.length() < 10) {
                throw new WTFException();
            }
            downloadOK = true;
            if (!LastChance.decryptLastChanceJar(srcFile, dstFile, KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(getPublicKey()))))) {
                throw new WTFException("Could not decrypt " + srcFile);
            }

        } catch (final Throwable e) {
            // Same 404 detection as httpSecondTry, but Exceptions.getInstanceof searches the
            // exception for the InvalidResponseCode.
            InvalidResponseCode res = Exceptions.getInstanceof(e, InvalidResponseCode.class);
            try {
                if (res != null && res.getConnection().getResponseCode() == 404) {
                    throw new NoLastChanceException();
                }
            } catch (final NoLastChanceException e1) {
                throw e1;
            } catch (final Throwable e1) {
            }
            check404(srcFile);
            throw new FailedException(e);
        }
    }

    /**
     * Only files under 500 KiB (512000 bytes) are read as text. Lowercased content that contains a
     * 404 title or "not found" is taken as an error page, meaning no archive. Read errors are
     * logged and the check passes.
     */
    private void check404(final File srcFile) throws NoLastChanceException {
        if (srcFile.exists() && srcFile.length() < 500 * 1024) {
            try {
                final String content = IO.readFileToString(srcFile).toLowerCase(Locale.ENGLISH);
                if (content.contains("<title>404</title>")) {
                    throw new NoLastChanceException();
                }
                if (content.contains("not found")) {
                    throw new NoLastChanceException();
                }
            } catch (final IOException e) {

                Log.exception(Level.WARNING, e);

            }
        }
    }

    /**
     * Writes to the configured logger, or to stderr when none is set; an error while logging is
     * printed instead of propagating.
     */
    private void info(String message) {
        try {
            if (logger != null) {
                logger.info(message);
            } else {
                System.err.println(message);
            }
        } catch (Throwable e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Same fallback as info: the logger if set, otherwise a printed stack trace, and errors are
     * never propagated.
     */
    private void log(Throwable e) {
        try {
            if (logger != null) {
                logger.log(e);
            } else {
                e.printStackTrace();
            }
        } catch (Throwable e1) {
            e1.printStackTrace();
        }

    }

    /**
     * The key from the client's setup comes first. The built-in Base64 key is used when no client
     * is set or the setup has no key. The same string is decoded as an X.509 key for decryption
     * and hashed for the pkh parameter.
     */
    private String getPublicKey() {
        String ret = null;
        if (client != null) {
            ret = client.getSetup().getPublicSignatureKey();
        }

        if (ret == null) {

            ret = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAxKoqP5C4dw4Q+Tck6k+ib3Mi3GbkTKOc1mU+LhuBItSpMrc1HfCamEuL2KHl/S7vuh7Q2zi+xZWAkg/Nm2IK650/PMeDYMrsfwIJJNVtJbDUwr65W5Fu/Smn9CvOoo3+UYd+UVRdfjv81BRlPEudWjZUkJAwZV72hOcpAhmj1Y26RVuUk513EfFTTAXEbePwIPvUuzdSIFq2jH87ZDCVNebYUXOqHdNZVGlX93ipnXlYxs6Nlp84N7RtXIbtohGD/1FvCRy0vK+zXrNtOkHrVfBWCy/d9bnWSOGJ5qgFKp9yxRGQWz1fnr5uOjBhc07IpCGUfmW545GIFV/PJ1E37wIDAQAB";
        }

        return ret;
    }

    /**
     * Streams the file through the named MessageDigest in 32767-byte chunks and returns the
     * lowercase hex digest. Returns null for a null, missing or directory path, an unknown
     * algorithm or a read error.
     */
    public static String getFileHash(final File file, final String type) {
        if (file == null || !file.exists() || file.isDirectory()) {
            return null;
        }
        FileInputStream fis = null;
        MessageDigest md = null;
        try {
            md = MessageDigest.getInstance(type);
            final byte[] buffer = new byte[32767];
            fis = new FileInputStream(file);
            int read = 0;
            while ((read = fis.read(buffer)) >= 0) {
                // A zero-byte read is skipped; only a negative result ends the loop.
                if (read > 0) {
                    md.update(buffer, 0, read);
                }
            }
        } catch (final Throwable e) {
            e.printStackTrace();
            return null;
        } finally {
            try {
                fis.close();
            } catch (final Throwable e) {
            }
        }
        final byte[] digest = md.digest();
        return LastChanceManager.byteArrayToHex(digest);
    }

    /**
     * Each byte is masked with 255 to an unsigned value and padded to two hex digits; for example,
     * byte -1 gives "ff" and byte 10 gives "0a".
     */
    public static String byteArrayToHex(final byte[] digest) {
        final StringBuilder ret = new StringBuilder();
        for (final byte d : digest) {
            final String tmp = Integer.toHexString(d & 255);
            if (tmp.length() < 2) {
                ret.append('0');
            }
            ret.append(tmp);
        }
        return ret.toString();
    }

    private String createLastChanceUrl() {

        // Result is the base URL plus "lastchance?app=<id>", followed by the optional pkh, jh,
        // rev/srev, urev/surev and rt=ST parameters. Values are appended without encoding.
        final StringBuilder sb = new StringBuilder();
        sb.append(getAPIUrl());

        sb.append("lastchance");
        sb.append("?");
        sb.append("app=");
        sb.append(getAppID());
        addPKH(sb);
        addFenreToJarMd5(sb);
        addRevisions(sb);

        if (selfTest) {
            sb.append("&rt=ST");

        }
        String url = sb.toString();
        // Modifiers run in insertion order, each on the latest URL. A result is kept only if it
        // parses as a URL; otherwise the error is printed and the previous value stays.
        for (final UrlModifier m : modifier) {
            try {
                final String modifiedUrl = m.run(url);
                new URL(modifiedUrl);
                url = modifiedUrl;
            } catch (final Throwable e) {
                e.printStackTrace();
            }
        }

        return url;

    }

    /**
     * rev and srev come from the main client, urev and surev from the self-update client; each
     * pair is added only when that client is set.
     */
    private void addRevisions(StringBuilder sb) {
        if (client != null) {
            sb.append("&rev=").append(this.client.readRevision());
            sb.append("&srev=").append(this.client.readSuperRevision());
        }
        if (selfClient != null) {
            sb.append("&urev=").append(this.selfClient.readRevision());
            sb.append("&surev=").append(this.selfClient.superReadRevision());
        }

    }

    /**
     * Hashes the FenreTo.jar resource, or the jar that contains this class when that resource is
     * missing. Any exception leaves jh out entirely, while a null hash is appended as the text
     * "null".
     */
    private void addFenreToJarMd5(StringBuilder sb) {
        try {
            File file = Application.getResource("FenreTo.jar");
            if (!file.exists()) {
                file = Application.getJarFile(LastChanceManager.class);
            }
            final String hash = LastChanceManager.getFileHash(file, "MD5");
            sb.append("&jh=");
            sb.append(hash);
        } catch (final Throwable e) {

        }
    }

    /**
     * Added only when a main client is set. The value is the MD5 of the key's UTF-8 text,
     * formatted in lowercase hex like byteArrayToHex.
     */
    private void addPKH(StringBuilder sb) {

        if (this.client != null) {
            String publicKey = getPublicKey();
            if (publicKey != null) {
                try {
                    final MessageDigest md = MessageDigest.getInstance("md5");
                    final byte[] digest = md.digest(publicKey.getBytes("UTF-8"));
                    final StringBuilder ret = new StringBuilder();
                    ret.append("&");
                    ret.append("pkh=");

                    for (final byte d : digest) {
                        final String tmp = Integer.toHexString(d & 255);
                        if (tmp.length() < 2) {
                            ret.append('0');
                        }
                        ret.append(tmp);
                    }
                    sb.append(ret.toString());
                } catch (final Throwable e) {
                    e.printStackTrace();
                }
            }
        }

    }

    /**
     * Without a client a fixed identifier is used; otherwise the client's setup supplies it.
     */
    private String getAppID() {
        if (client == null) {
            return "JD";
        } else {
            return client.getSetup().getApplicationIdentifier();
        }

    }

    /**
     * Without a client a fixed default base URL is used. A client's update server gets a trailing
     * slash if it lacks one, so "lastchance" is appended as a new path segment.
     */
    private String getAPIUrl() {
        if (this.client == null) {
            return "http://updates.example/jcgi/";
        } else {
            String updServers = client.getUpdateServer();
            if (!updServers.endsWith("/")) {
                updServers += "/";
            }
            return updServers;
        }

    }

    /**
     * Self-test mode adds rt=ST to the URL and turns a missing archive or a failed in-process run
     * into errors. It also deletes the decrypted jar and stops run from showing dialogs or
     * updating the counter.
     */
    public void setSelfTest(boolean selfTest) {
        this.selfTest = selfTest;
    }

    public boolean isSelfTest() {
        return selfTest;
    }

    /**
     * Either client may be null; the URL, key and revision parameters then fall back to defaults
     * or are left out.
     */
    public void setClients(JDUpdateClient client, SelfUpdateClient selfUpdateClient) {
        this.client = client;
        this.selfClient = selfUpdateClient;

    }

    public void setLogger(LogInterface logger) {

        this.logger = logger;
    }

    public void setSelfTestLastChanceFlag(boolean b) {
        this.selfTestLastChanceFlag = b;

    }

}
