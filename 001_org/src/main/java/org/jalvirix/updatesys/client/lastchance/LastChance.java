/*
 * Fetches, decrypts, loads and runs a separate recovery jar. buildLastChanceURL forms the request
 * URL from the first configured update server. lastChanceDownload saves the response body to a
 * file. decryptLastChanceJar turns an RSA-wrapped, AES-encrypted file into a jar, and keeps it
 * only when its SHA-256 matches the stored check bytes. An instance wraps an existing .jar file:
 * startLastChance first calls a no-argument method inside the jar through its own class loader
 * and, if that does not return true, launches the jar in a new Java process and requests shutdown
 * of the current application.
 */
package org.jalvirix.updatesys.client.lastchance;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

import org.jalvirix.updatesys.client.LocalIOException;
import org.jalvirix.updatesys.client.Setup;

public class LastChance {

    /**
     * Class loader that defines classes straight from the jar bytes before asking any parent, so
     * the jar's classes win over same-named ones on the application class path; names absent from
     * the jar come from the system class loader.
     */
    private static class RemovableClassLoader extends ClassLoader {
        private final File                        jarFile;
        /**
         * Classes already defined here; a loader may define each name only once, so repeat lookups
         * must be answered from this map.
         */
        private final HashMap<String, Class<?>> cache = new HashMap<String, Class<?>>();

        public RemovableClassLoader(final File jarFile) {
            super(RemovableClassLoader.class.getClassLoader());
            this.jarFile = jarFile;
        }

        @Override
        public Class<?> findClass(final String name) throws ClassNotFoundException {
            Class<?> ret;
            // Holding the lock across check, define and put stops two threads from both calling
            // defineClass for the same name.
            synchronized (this.cache) {
                ret = this.cache.get(name);
                if (ret != null) { return ret; }
                JarFile f = null;
                try {
                    f = new JarFile(this.jarFile);
                    // For example a.b.C maps to the entry a/b/C.class.
                    final String path = name.replace(".", "/") + ".class";
                    final JarEntry entry = f.getJarEntry(path);
                    if (entry != null) {
                        final InputStream is = f.getInputStream(entry);
                        final ByteArrayOutputStream bos = new ByteArrayOutputStream();
                        final byte[] buf = new byte[0x7fff];
                        int i;
                        while ((i = is.read(buf)) != -1) {
                            if (i > 0) {
                                bos.write(buf, 0, i);
                            }
                        }
                        final byte[] byteCodeOfClass = bos.toByteArray();
                        // A null protection domain gives the class the default domain.
                        ret = this.defineClass(name, byteCodeOfClass, 0, byteCodeOfClass.length, null);
                        this.cache.put(name, ret);
                        return ret;
                    }
                    // Names not in the jar, java.* classes included, fall back to the system class
                    // loader.
                    ret = this.findSystemClass(name);
                    return ret;
                } catch (final Exception e) {
                    // Any failure, I/O or class format alike, reaches the caller as
                    // ClassNotFoundException with the cause attached.
                    throw new ClassNotFoundException(name, e);
                } finally {
                    try {
                        f.close();
                    } catch (final Throwable e2) {
                    }
                }
            }
        }

        @Override
        public URL findResource(final String name) {
            try {
                // Gives a jar: URL into the file without checking that the entry exists, e.g.
                // res.txt becomes jar:file:/path/x.jar!/res.txt.
                final String url = this.jarFile.toURL().toString();
                return new URL("jar:" + url + "!/" + name);
            } catch (final Exception e) {
                return null;
            }
        }

        /**
         * Routing loadClass to findClass skips the usual parent-first delegation.
         */
        @Override
        public Class<?> loadClass(final String name) throws ClassNotFoundException {
            return this.findClass(name);
        }

    }

    public static String buildLastChanceURL(final Setup setup, final boolean selfTest, final String type) {
        final StringBuilder sb = new StringBuilder();
        String server = null;
        if (setup.getUpdateServers() == null || setup.getUpdateServers().length == 0) { throw new IllegalArgumentException("no updateServers!"); }
        if ((server = setup.getUpdateServers()[0]) != null) {
            if (!server.endsWith("/")) {
                server = server + "/";
            }
            sb.append(server);
            sb.append("lastchance");
            sb.append("?");
            sb.append("app=");
            sb.append(setup.getApplicationIdentifier());
            if (setup.getPublicSignatureKey() != null) {
                try {
                    final MessageDigest md = MessageDigest.getInstance("md5");
                    final byte[] digest = md.digest(setup.getPublicSignatureKey().getBytes("UTF-8"));
                    final StringBuilder ret = new StringBuilder();
                    ret.append("&");
                    ret.append("pkh=");
                    for (final byte b : digest) {
                        // b & 0xff maps a negative byte into 0..255, and values below 16 get a
                        // leading zero so every byte is two digits: -1 gives ff, 10 gives 0a.
                        final String t = Integer.toHexString(b & 0xff);
                        if (t.length() < 2) {
                            ret.append('0');
                        }
                        ret.append(t);
                    }
                    sb.append(ret.toString());
                } catch (final Throwable e1) {
                    // A digest failure only drops pkh; the URL is still built.
                    e1.printStackTrace();
                }
            }
            try {
                final URL res = LastChance.class.getClassLoader().getResource("Updater.rev");
                // Without the resource no cv parameter is sent.
                if (res != null) {
                    final InputStream is = res.openStream();
                    try {
                        final byte[] buffer = new byte[0x7FD7];
                        int read = 0;
                        int pos = 0;
                        while ((read = is.read()) != -1) {
                            buffer[pos++] = (byte) read;
                        }
                        final StringBuilder ret = new StringBuilder();
                        ret.append("&");
                        ret.append("cv=");
                        ret.append(new String(buffer, 0, pos, "UTF-8").trim());
                        sb.append(ret.toString());
                    } finally {
                        try {
                            is.close();
                        } catch (final Throwable e) {
                        }
                    }
                }
            } catch (final Throwable e) {
                // A read error is printed and the URL is built without cv.
                e.printStackTrace();
            }
            sb.append("&");
            sb.append("rt=");
            // selfTest takes precedence over type.
            if (selfTest) {
                sb.append("ST");
            } else {
                if (type == null) {
                    sb.append("NA");
                } else {
                    sb.append(type);
                }
            }
            return sb.toString();

        }
        throw new IllegalArgumentException("no updateServers!");
    }

    /**
     * Loads classID from the jar with a fresh loader, creates it through its no-argument
     * constructor and calls methodID, which must be declared on that class itself and take no
     * arguments. Returns the method's result, or null on any failure, so callers cannot tell a
     * null result from a failure.
     */
    public static Object callMethod(final File lastChance, final String classID, final String methodID) {
        final ClassLoader oldContextClassLoader = Thread.currentThread().getContextClassLoader();
        try {
            final RemovableClassLoader lastChanceClassLoader = new RemovableClassLoader(lastChance);
            // While the call runs, code inside the jar that uses the context class loader finds
            // the jar's classes; finally puts the previous loader back.
            Thread.currentThread().setContextClassLoader(lastChanceClassLoader);
            // Passing false defers static initialisation until newInstance.
            final Class<?> c = Class.forName(classID, false, lastChanceClassLoader);
            final Method m = c.getDeclaredMethod(methodID);
            final Object instance = c.newInstance();
            final Object result = m.invoke(instance);
            return result;
        } catch (final Throwable e) {
            e.printStackTrace();
            return null;
        } finally {
            Thread.currentThread().setContextClassLoader(oldContextClassLoader);
        }
    }

    /**
     * Expects src as 256 bytes of RSA-encrypted AES key, 256 bytes of RSA-encrypted IV, 32 bytes
     * of SHA-256 over the plain jar, then the AES/CBC/PKCS5Padding ciphertext. Returns true and
     * keeps dst only when the digest of the decrypted bytes equals those 32 bytes; on a mismatch
     * or any exception dst is deleted.
     */
    public static boolean decryptLastChanceJar(final File src, final File dst, final PublicKey publicKey) throws IOException, NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException,
            IllegalBlockSizeException, BadPaddingException, InvalidAlgorithmParameterException {
        boolean ret = false;
        // Stays true until the digest matches, so finally removes a partial or unverified dst.
        boolean cleanUpDst = true;
        FileInputStream fis = null;
        FileOutputStream fos = null;
        try {
            fis = new FileInputStream(src);
            fos = new FileOutputStream(dst);
            final int keysize = 256;
            final byte[] encryptedKey = new byte[keysize];
            final byte[] encryptedIv = new byte[keysize];
            final byte[] check = new byte[32];
            int maxRead = keysize;
            int read = 0;
            int pos = 0;
            // Each header loop stops early at end of file, leaving the rest of its array zero.
            while (pos < maxRead && (read = fis.read()) != -1) {
                encryptedKey[pos++] = (byte) read;
            }
            maxRead = keysize;
            read = 0;
            pos = 0;
            while (pos < maxRead && (read = fis.read()) != -1) {
                encryptedIv[pos++] = (byte) read;
            }
            maxRead = check.length;
            read = 0;
            pos = 0;
            while (pos < maxRead && (read = fis.read()) != -1) {
                check[pos++] = (byte) read;
            }
            // create rsa cipher
            Cipher rsaCipher = Cipher.getInstance("RSA");
            // Decrypting with the public key reverses an encryption made with the matching private
            // key.
            rsaCipher.init(Cipher.DECRYPT_MODE, publicKey);
            // decrypt aeskey
            SecretKey aesKey = new javax.crypto.spec.SecretKeySpec(rsaCipher.doFinal(encryptedKey), "AES");
            // decrypt aes init vector
            rsaCipher.init(Cipher.DECRYPT_MODE, publicKey);
            // The second RSA block becomes the CBC initialisation vector.
            final byte[] ivBytes = rsaCipher.doFinal(encryptedIv);
            // create aes cipher
            Cipher aesCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            aesCipher.init(Cipher.DECRYPT_MODE, aesKey, new javax.crypto.spec.IvParameterSpec(ivBytes));
            // sha256 digest for easy check, to test if it works
            final MessageDigest sha256Digest = MessageDigest.getInstance("SHA-256");
            // switch inputstream with a cipher inputstream. this cipher
            // inputstream decrypts the source file
            CipherInputStream cipherInputStream = new CipherInputStream(fis, aesCipher);
            // The cipher stream continues from fis right after the 544 header bytes, so only the
            // ciphertext is fed to AES.
            final byte[] buffer = new byte[0x7fff];
            int i;
            // now read decrypted file, write it to dst and create
            // sha256 digest
            final int maxReadSize = buffer.length;
            while ((i = cipherInputStream.read(buffer, 0, maxReadSize)) != -1) {
                if (i > 0) {
                    fos.write(buffer, 0, i);
                    // The digest covers the plaintext written to dst, not the ciphertext.
                    sha256Digest.update(buffer, 0, i);
                }
            }
            // digest check
            final byte[] readFileDigest = sha256Digest.digest();
            if (Arrays.equals(readFileDigest, check)) {
                // dst is closed before cleanUpDst is cleared; the second close in finally has no
                // effect.
                fos.close();
                cleanUpDst = false;
                ret = true;
            } else {
                ret = false;
            }
            return ret;
        } finally {
            try {
                fis.close();
            } catch (final Throwable e) {
            }
            try {
                fos.close();
            } catch (final Throwable e) {
            }
            if (cleanUpDst) {
                dst.delete();
            }
        }
    }

    /**
     * Deletes any old dst, then requests url with caching disabled, the given timeouts in
     * milliseconds and redirects followed, and streams the body into dst. A 404 returns false with
     * dst deleted; any other status whose body can be read is saved and returns true. Exceptions,
     * such as getInputStream failing on an error status, propagate after dst is deleted.
     */
    public static boolean lastChanceDownload(final String url, final File dst, final int connectTimeout, final int readTimeout) throws IOException {
        boolean ret = false;
        boolean cleanUpDst = true;
        FileOutputStream fos = null;
        HttpURLConnection con = null;
        try {
            // Throws LocalIOException if the old file can't be removed, so earlier content is
            // never mistaken for a fresh download.
            if (dst.exists() && !dst.delete()) { throw new LocalIOException("Could not delete dstFile", dst); }
            fos = new FileOutputStream(dst);
            final URL finalURL = new URL(url);
            con = (HttpURLConnection) finalURL.openConnection();
            con.setRequestProperty("Cache-Control", "no-cache, no-store");
            con.setRequestProperty("Pragma", "no-cache");
            con.setConnectTimeout(connectTimeout);
            con.setReadTimeout(readTimeout);
            con.setInstanceFollowRedirects(true);
            int i;
            final byte[] buffer = new byte[0x7fff];
            con.connect();
            if (con.getResponseCode() != 404) {
                while ((i = con.getInputStream().read(buffer)) != -1) {
                    if (i > 0) {
                        fos.write(buffer, 0, i);
                    }
                }
                // Cleared only after the body has been fully copied, so a read error still removes
                // the partial file.
                cleanUpDst = false;
                return ret = true;
            } else {
                ret = false;
                return ret;
            }
        } finally {
            try {
                con.disconnect();
            } catch (final Throwable e) {
            }
            try {
                fos.close();
            } catch (final Throwable e) {
            }
            if (cleanUpDst) {
                dst.delete();
            }
        }

    }

    /**
     * The jar every instance method loads or launches; validated once in the constructor.
     */
    private final File lastChance;

    /**
     * Accepts only an existing non-directory whose name ends in .jar: x.jar passes, x.zip or a
     * folder throws LocalIOException.
     */
    public LastChance(final File jarFile) throws IOException {
        if (!jarFile.exists() || jarFile.isDirectory() || !jarFile.getName().endsWith(".jar")) { throw new LocalIOException("Invalid jarFile", jarFile.getAbsolutePath()); }
        this.lastChance = jarFile;
    }

    /**
     * Prefers bin/java under java.home, the running JVM (javaw.exe on Windows, which opens no
     * console); if that file is absent, the bare name is returned for lookup on PATH.
     */
    private String getJavaBinary() {
        final String os = System.getProperty("os.name");
        String ret = "java";
        if (os != null && os.toLowerCase(Locale.ENGLISH).contains("windows")) {
            ret = "javaw.exe";
        }
        final String localPath = System.getProperty("java.home");
        if (localPath != null) {
            final File localFile = new File(new File(localPath), "/bin/" + ret);
            if (localFile.exists() && localFile.isFile()) { return localFile.getAbsolutePath(); }
        }
        return ret;
    }

    /**
     * Asks RescueMe in the jar for a Java command; returns null when the call fails or the result
     * isn't a String.
     */
    private String getLastChanceJavaBinary() {
        final ClassLoader oldContextClassLoader = Thread.currentThread().getContextClassLoader();
        try {
            final RemovableClassLoader lastChanceClassLoader = new RemovableClassLoader(lastChance);
            Thread.currentThread().setContextClassLoader(lastChanceClassLoader);
            final Class<?> c = Class.forName("org.jalvirix.lastchance.RescueMe", false, lastChanceClassLoader);
            final Method m = c.getDeclaredMethod("getJavaBinary");
            final Object instance = c.newInstance();
            final Object result = m.invoke(instance);
            if (result == null || !(result instanceof String)) { return null; }
            return (String) result;
        } catch (final Throwable e) {
            e.printStackTrace();
            return null;
        } finally {
            Thread.currentThread().setContextClassLoader(oldContextClassLoader);
        }
    }

    /**
     * The returned flag stays true while the process runs: a background thread polls exitValue
     * every 500 ms, which throws until the process exits, and clears the flag in finally.
     */
    private AtomicBoolean processWatcher(final Process process) {
        final AtomicBoolean ret = new AtomicBoolean(true);
        new Thread() {
            @Override
            public void run() {
                try {
                    while (true) {
                        try {
                            Thread.sleep(500);
                            process.exitValue();
                            /* no exception here, so process ended */
                            return;
                        } catch (final Throwable e) {
                        }
                    }
                } finally {
                    ret.set(false);
                }
            }
        }.start();
        return ret;
    }

    /**
     * Reads and discards one child stream on its own thread while processEnd is true, so the child
     * does not stall on a full output pipe.
     */
    private void readInputStreams(final InputStream is, final AtomicBoolean processEnd) {
        new Thread() {
            @Override
            public void run() {
                final byte[] buffer = new byte[0x7FFF];
                try {
                    while (processEnd.get()) {
                        if (is.read(buffer) == 0) {
                            Thread.sleep(500);
                        }
                    }
                } catch (final Throwable e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    /**
     * The in-process attempt runs first; a separate JVM starts only when it does not report true.
     */
    public boolean startLastChance(final String args) {
        if (!this.startLastChanceInternal()) {
            return this.startLastChanceExternal(args);
        } else {
            return true;
        }
    }

    /**
     * Tests the chosen Java command by starting java -version; if that start throws, the command
     * comes from the jar's RescueMe.getJavaBinary instead. Then runs java -jar <jar> with args,
     * when given, as one single argument, and requests shutdown of this application as soon as the
     * process starts. Returns false if the launch throws.
     */
    public boolean startLastChanceExternal(final String args) {
        String javaBinary = null;
        try {
            javaBinary = this.getJavaBinary();
            // Only a throwing start counts as failure; the exit code of -version is not checked.
            final ProcessBuilder pb = new ProcessBuilder(javaBinary, "-version");
            final Process process = pb.start();
            final AtomicBoolean processEnd = this.processWatcher(process);
            this.readInputStreams(process.getInputStream(), processEnd);
            this.readInputStreams(process.getErrorStream(), processEnd);
        } catch (final Throwable e) {
            e.printStackTrace();
            javaBinary = null;
        }
        if (javaBinary == null) {
            javaBinary = this.getLastChanceJavaBinary();
        }
        try {
            ProcessBuilder pb = null;
            Process process = null;
            if (args != null) {
                pb = new ProcessBuilder(javaBinary, "-jar", this.lastChance.getAbsolutePath(), args);
            } else {
                pb = new ProcessBuilder(javaBinary, "-jar", this.lastChance.getAbsolutePath());
            }
            process = pb.start();
            final AtomicBoolean processEnd = this.processWatcher(process);
            this.readInputStreams(process.getInputStream(), processEnd);
            this.readInputStreams(process.getErrorStream(), processEnd);
            // Shutdown is requested right after the start, without waiting for the child.
            org.jalvirix.shutdown.ShutdownController.getInstance().requestShutdown(true);
            return true;
        } catch (final Throwable e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Returns true only when RescueMe.rescueMe() returns Boolean.TRUE; null, false, another type
     * or any failure inside callMethod give false.
     */
    public boolean startLastChanceInternal() {
        try {
            final Object result = callMethod(this.lastChance, "org.jalvirix.lastchance.RescueMe", "rescueMe");
            if (result == null || !(result instanceof Boolean) || !Boolean.TRUE.equals(result)) { return false; }
            return true;
        } catch (final Throwable e) {
            e.printStackTrace();
            return false;
        }
    }

}
