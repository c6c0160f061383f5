package org.jalvirix.updatesys.client.lastchance;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.List;

import org.jalvirix.updatesys.client.LocalIOException;
import org.jalvirix.utils.net.httpconnection.HTTPConnection;
import org.jalvirix.utils.net.httpconnection.HTTPProxy;

/**
 * Runs a decrypted last-chance jar: inside this JVM through the LastChanceInterface hooks it holds, or as a process of
 * its own.
 */
public class LastChanceUtils {

    /**
     * Loads the jar in a RemovableClassLoader and calls runInternal(parameters) on each LastChanceInterface it holds.
     */
    public static void runInternal(File jar, Object... parameters) throws LastChanceFailedException {
        List<Class<LastChanceInterface>> hooks;
        try {
            hooks = new RemovableClassLoader(jar).listLastChanceInterfaces();
        } catch (Exception e) {
            throw new LastChanceFailedException(e);
        }
        if (hooks.size() == 0) {
            throw new LastChanceFailedException("No LastChanceInterface in " + jar);
        }
        for (Class<LastChanceInterface> hook : hooks) {
            try {
                hook.newInstance().runInternal(parameters);
            } catch (LastChanceFailedException e) {
                throw e;
            } catch (Exception e) {
                throw new LastChanceFailedException(e);
            }
        }
    }

    /**
     * Starts the jar with java -jar and ends this program.
     */
    public static void runExternal(File jar) {
        try {
            new LastChance(jar).startLastChanceExternal(null);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads url to dst through proxy, the way LastChance.lastChanceDownload loads it directly.
     *
     * @return false on 404
     */
    public static boolean lastChanceBasicDownload(String url, File dst, int connectTimeout, int readTimeout, HTTPProxy proxy) throws IOException {
        if (dst.exists() && !dst.delete()) {
            throw new LocalIOException("Could not delete dstFile", dst);
        }
        HTTPConnection con = new HTTPConnection(new URL(url), proxy);
        con.setRequestProperty("Cache-Control", "no-cache, no-store");
        con.setRequestProperty("Pragma", "no-cache");
        con.setConnectTimeout(connectTimeout);
        con.setReadTimeout(readTimeout);
        boolean ok = false;
        FileOutputStream fos = new FileOutputStream(dst);
        try {
            con.connect();
            if (con.getResponseCode() == 404) {
                return false;
            }
            InputStream is = con.getInputStream();
            byte[] buffer = new byte[0x7fff];
            int i;
            while ((i = is.read(buffer)) != -1) {
                fos.write(buffer, 0, i);
            }
            ok = true;
            return true;
        } finally {
            con.disconnect();
            fos.close();
            if (!ok) {
                dst.delete();
            }
        }
    }

}
