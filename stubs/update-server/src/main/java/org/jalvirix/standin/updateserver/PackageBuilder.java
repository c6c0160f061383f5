// Stand-in for the update server that 001's client talks to: builds the update package between two revision trees.
// Entries in AWFC order: removed files and folders (.removed), then per path a folder or a file after its
// .updateSignature (a changed jar with jdiff after its .jarSignature, as a delta jar); XZ, then AES when encrypted.
package org.jalvirix.standin.updateserver;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.TreeMap;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.jalvirix.updatesys.transport.exchange.JarSignature;
import org.jalvirix.updatesys.transport.exchange.RemovedFile;
import org.jalvirix.updatesys.transport.exchange.RemovedJarFile;
import org.jalvirix.updatesys.transport.exchange.UpdateSignature;
import org.jalvirix.utils.Files;
import org.jalvirix.utils.IO;
import org.jalvirix.utils.awfc.AWFCEntry;
import org.jalvirix.utils.awfc.AWFCOutputStream;
import org.tukaani.xz.LZMA2Options;
import org.tukaani.xz.XZOutputStream;

public class PackageBuilder {

    private final File       from;
    private final File       to;
    private final int        destRevision;
    private final boolean    jarDiff;
    private final PrivateKey privateKey;
    private long             contentSize;

    /**
     * @param from
     *            the client's tree, null for an empty one
     */
    public PackageBuilder(File from, File to, int destRevision, boolean jarDiff, PrivateKey privateKey) {
        this.from = from;
        this.to = to;
        this.destRevision = destRevision;
        this.jarDiff = jarDiff;
        this.privateKey = privateKey;
    }

    public long getContentSize() {
        return contentSize;
    }

    /**
     * relative path (with /) to file or folder, sorted, parents before children
     */
    private static TreeMap<String, File> list(final File root) {
        final TreeMap<String, File> ret = new TreeMap<String, File>();
        if (root != null) {
            Files.walkThroughStructure(new Files.AbstractHandler<RuntimeException>() {
                @Override
                public void onFile(File f) {
                    String rel = Files.getRelativePath(root, f);
                    if (rel.length() > 0) {
                        ret.put(rel, f);
                    }
                }
            }, root);
        }
        return ret;
    }

    /**
     * @param aesKey
     *            SHA-256 of the public key text: bytes 0-15 are the IV, 16-31 the AES key; null for no encryption
     */
    public void write(File dest, byte[] aesKey) throws Exception {
        TreeMap<String, File> old = list(from);
        TreeMap<String, File> now = list(to);
        File awfc = new File(dest.getAbsolutePath() + ".awfc");
        AWFCOutputStream out = new AWFCOutputStream(new FileOutputStream(awfc));
        try {
            String removedFolder = null;
            for (String rel : old.keySet()) {
                if (now.containsKey(rel) || (removedFolder != null && rel.startsWith(removedFolder + "/"))) {
                    continue;
                }
                boolean isFile = old.get(rel).isFile();
                if (!isFile) {
                    removedFolder = rel;
                }
                put(out, rel + ".removed", new RemovedFile(isFile, destRevision, rel).create(privateKey));
            }
            for (String rel : now.keySet()) {
                File f = now.get(rel);
                File o = old.get(rel);
                if (f.isDirectory()) {
                    if (o == null || !o.isDirectory()) {
                        put(out, rel + ".updateSignature", new UpdateSignature(f, destRevision, rel).create(privateKey));
                        out.putNextEntry(new AWFCEntry(rel + "/", -1, false));
                    }
                } else if (o == null || !o.isFile() || !Arrays.equals(IO.readFile(o), IO.readFile(f))) {
                    if (jarDiff && o != null && o.isFile() && rel.endsWith(".jar")) {
                        put(out, rel + ".jarSignature", new JarSignature(f, destRevision, rel).create(privateKey));
                        put(out, rel, createJarDelta(o, f));
                    } else {
                        put(out, rel + ".updateSignature", new UpdateSignature(f, destRevision, rel).create(privateKey));
                        put(out, rel, IO.readFile(f));
                    }
                }
            }
        } finally {
            out.close();
        }
        contentSize = awfc.length();
        OutputStream os = new FileOutputStream(dest);
        try {
            if (aesKey != null) {
                Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
                cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Arrays.copyOfRange(aesKey, 16, 32), "AES"), new IvParameterSpec(Arrays.copyOfRange(aesKey, 0, 16)));
                os = new CipherOutputStream(os, cipher);
            }
            XZOutputStream xz = new XZOutputStream(os, new LZMA2Options());
            InputStream is = new FileInputStream(awfc);
            try {
                byte[] buffer = new byte[32767];
                int len;
                while ((len = is.read(buffer)) != -1) {
                    xz.write(buffer, 0, len);
                }
            } finally {
                is.close();
            }
            xz.close();
        } finally {
            os.close();
            awfc.delete();
        }
    }

    private static void put(AWFCOutputStream out, String path, byte[] data) throws IOException {
        out.putNextEntry(new AWFCEntry(path, data.length, true));
        out.write(data);
    }

    /**
     * a jar of the entries of newJar that are new or changed, and a .removed entry for each one that is gone
     */
    static byte[] createJarDelta(File oldJar, File newJar) throws IOException {
        HashMap<String, byte[]> oldEntries = readJar(oldJar);
        HashMap<String, byte[]> newEntries = readJar(newJar);
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        JarOutputStream jos = new JarOutputStream(bos);
        ZipFile zip = new ZipFile(newJar);
        try {
            for (Enumeration<? extends ZipEntry> en = zip.entries(); en.hasMoreElements();) {
                ZipEntry e = en.nextElement();
                byte[] data = newEntries.get(e.getName());
                if (oldEntries.containsKey(e.getName()) && Arrays.equals(oldEntries.get(e.getName()), data)) {
                    continue;
                }
                jos.putNextEntry(new JarEntry(e.getName()));
                jos.write(data);
                jos.closeEntry();
            }
        } finally {
            zip.close();
        }
        for (String name : oldEntries.keySet()) {
            if (!newEntries.containsKey(name)) {
                RemovedJarFile removed = new RemovedJarFile(!name.endsWith("/"), name);
                jos.putNextEntry(new JarEntry((name.endsWith("/") ? name.substring(0, name.length() - 1) : name) + ".removed"));
                jos.write(removed.createRemoveFile());
                jos.closeEntry();
            }
        }
        jos.close();
        return bos.toByteArray();
    }

    private static HashMap<String, byte[]> readJar(File jar) throws IOException {
        HashMap<String, byte[]> ret = new HashMap<String, byte[]>();
        ZipFile zip = new ZipFile(jar);
        try {
            for (Enumeration<? extends ZipEntry> en = zip.entries(); en.hasMoreElements();) {
                ZipEntry e = en.nextElement();
                InputStream is = zip.getInputStream(e);
                try {
                    ret.put(e.getName(), IO.readStream(-1, is));
                } finally {
                    is.close();
                }
            }
        } finally {
            zip.close();
        }
        return ret;
    }

    static byte[] sha256(byte[] data) throws Exception {
        return MessageDigest.getInstance("SHA-256").digest(data);
    }
}
