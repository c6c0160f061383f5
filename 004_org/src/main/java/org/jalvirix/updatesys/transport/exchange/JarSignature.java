/*
 * Creates and checks signatures that bind a zip archive to a revision number and a relative path,
 * in two formats. The legacy form signs a random salt, then a header of revision and path, then
 * every archive entry in name order: directories by name, files by name plus content. The V2 form
 * instead signs a text header ending in the hex SHA-256 of that same entry stream, computed by
 * getContentSHA256. create picks the format by the compatibilityModeV1 flag, while verify picks it
 * by whether the stored signature text has a fourth line reading V2. verify reads the stored
 * signature from a sibling file named after the archive with .jarSignature appended.
 */
package org.jalvirix.updatesys.transport.exchange;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.jalvirix.exceptions.WTFException;
import org.jalvirix.utils.IO;
import org.jalvirix.utils.Regex;
import org.jalvirix.utils.crypto.AWSign;
import org.jalvirix.utils.crypto.SignatureViolationException;
import org.jalvirix.utils.encoding.Base64;
import org.jalvirix.utils.formatter.HexFormatter;

@Deprecated
public class JarSignature {
    public enum JARDIFFSUPPORT {
        NONE,
        DEPRECATED,
        V2
    }

    private static final Charset UTF8 = Charset.forName("UTF-8");
    /**
     * The archive to sign; getContentSHA256 requires it to be a regular file.
     */
    private final File           file;

    public File getFile() {
        return file;
    }

    public String getPath() {
        return path;
    }

    public int getRevision() {
        return revision;
    }

    private final int    revision;
    private final String path;

    /**
     * Strips one trailing slash from rel, so "lib/a/" becomes "lib/a" and signs the same as
     * "lib/a". Only a single slash is removed, and a null rel throws NullPointerException.
     */
    public JarSignature(final File file, final int revision, final String rel) {
        this.file = file;
        this.revision = revision;
        String tmp = rel;
        if (rel.endsWith("/")) {
            tmp = rel.substring(0, rel.length() - 1);
        }
        this.path = tmp;
    }

    /**
     * compatibilityModeV1 is false unless setCompatibilityModeV1(true) was called, so by default
     * this produces the V2 format.
     */
    public byte[] create(final PrivateKey privateKey) throws SignatureViolationException {
        if (this.isCompatibilityModeV1()) {
            return this.createV1(privateKey);
        } else {
            return this.createV2(privateKey);
        }
    }

    /**
     * Output is three CRLF-separated lines: J, the revision, and the Base64 of the salt followed
     * by the RSA signature. The path is signed but not written out, so the verifier must supply
     * the same path. Any failure, including archive I/O, is wrapped in
     * SignatureViolationException.
     */
    public byte[] createV1(final PrivateKey privateKey) throws SignatureViolationException {
        final String toSign = "J\r\n" + this.getRevision() + "\r\n" + this.getPath();
        try {
            final Signature sig = Signature.getInstance("Sha256WithRSA");
            sig.initSign(privateKey);
            // The salt goes into the signature before the header and entries, and is also stored
            // in the output, so verify can feed the same bytes back in the same order.
            final byte[] saltBytes = AWSign.get16ByteSalt(true);
            sig.update(saltBytes);
            this.fillSig(sig, toSign);
            final byte[] ret = sig.sign();
            // The layout is salt first, then signature. verify depends on this when it splits the
            // decoded bytes.
            final byte[] signature = new byte[ret.length + saltBytes.length];
            System.arraycopy(saltBytes, 0, signature, 0, saltBytes.length);
            System.arraycopy(ret, 0, signature, saltBytes.length, ret.length);
            final StringBuilder sb = new StringBuilder();
            sb.append("J\r\n");
            sb.append(this.getRevision());
            sb.append("\r\n");
            sb.append(Base64.encodeToString(signature, false));
            return sb.toString().getBytes(JarSignature.UTF8);
        } catch (final Exception e) {
            throw new SignatureViolationException(e);
        }
    }

    /**
     * Writes the same first two lines as V1, then the Base64 of a signature over a header that
     * includes the path and the content digest, then a fourth line, V2, which verify uses to
     * choose its branch. No separate salt is written by this method.
     */
    public byte[] createV2(final PrivateKey privateKey) throws SignatureViolationException {
        try {
            final StringBuilder sb = new StringBuilder();
            sb.append("J\r\n");
            sb.append(this.getRevision());
            sb.append("\r\n");
            // Example: revision 7 and path lib/a.jar give J, 7, lib/a.jar and the hex form of the
            // 32-byte digest, joined by CRLF.
            final String toSign = "J\r\n" + this.getRevision() + "\r\n" + this.getPath() + "\r\n" + HexFormatter.byteArrayToHex(this.getContentSHA256());
            final byte[] v2Signature = AWSign.createSign(toSign.getBytes(JarSignature.UTF8), privateKey, true);
            sb.append(Base64.encodeToString(v2Signature, false));
            sb.append("\r\n");
            sb.append("V2");
            return sb.toString().getBytes(JarSignature.UTF8);
        } catch (final Exception e) {
            throw new SignatureViolationException(e);
        }
    }

    /**
     * Sorting entries by name with String.compareTo makes the fed bytes independent of the order
     * in which entries are stored in the zip. Repacking with the same names and contents therefore
     * gives the same stream. Directory entries contribute "D," plus the name; file entries
     * contribute "J," plus the name, followed by their uncompressed bytes.
     */
    protected void fillSig(final Signature sig, final String toSign) throws IOException, UnsupportedEncodingException, SignatureException, NoSuchAlgorithmException, InvalidKeyException {
        ZipFile zipFile = null;
        try {
            zipFile = new ZipFile(this.getFile());
            final ArrayList<ZipEntry> list = new ArrayList<ZipEntry>();
            final Enumeration<? extends ZipEntry> entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                final ZipEntry entry = entries.nextElement();
                list.add(entry);
            }
            Collections.sort(list, new Comparator<ZipEntry>() {
                @Override
                public int compare(final ZipEntry arg0, final ZipEntry arg1) {
                    return arg0.getName().compareTo(arg1.getName());
                }
            });
            InputStream input = null;
            sig.update(toSign.getBytes(JarSignature.UTF8));
            // One read buffer is reused across all entries, and only the first len bytes of each
            // read are passed on.
            final byte[] buffer = new byte[32767];
            for (final ZipEntry entry : list) {
                if (entry.isDirectory()) {
                    sig.update("D,".getBytes(JarSignature.UTF8));
                    sig.update(entry.getName().getBytes(JarSignature.UTF8));
                } else {
                    sig.update("J,".getBytes(JarSignature.UTF8));
                    sig.update(entry.getName().getBytes(JarSignature.UTF8));
                    input = zipFile.getInputStream(entry);
                    try {
                        int len;
                        while ((len = input.read(buffer)) != -1) {
                            if (len > 0) {
                                sig.update(buffer, 0, len);
                            }
                        }
                    } finally {
                        // Errors from close are ignored. Read errors still propagate, because they
                        // are thrown before this finally block runs.
                        try {
                            input.close();
                        } catch (final Exception ignore) {
                        }
                    }
                }
            }
        } finally {
            // The archive is closed even when an entry read or a signature update throws.
            if (zipFile != null) {
                zipFile.close();
            }
        }
    }

    /**
     * Hashes the same entry stream that fillSig feeds, without the header or salt, so the digest
     * changes with any entry name, directory or file content. For anything that is not a regular
     * file, such as a directory or a missing path, it throws WTFException rather than IOException.
     */
    public byte[] getContentSHA256() throws IOException {
        final File file = this.getFile();
        if (file.isFile()) {
            ZipFile zipFile = null;
            try {
                zipFile = new ZipFile(file);
                final ArrayList<ZipEntry> list = new ArrayList<ZipEntry>();
                final Enumeration<? extends ZipEntry> entries = zipFile.entries();
                while (entries.hasMoreElements()) {
                    final ZipEntry entry = entries.nextElement();
                    list.add(entry);
                }
                Collections.sort(list, new Comparator<ZipEntry>() {
                    @Override
                    public int compare(final ZipEntry arg0, final ZipEntry arg1) {
                        return arg0.getName().compareTo(arg1.getName());
                    }
                });
                final MessageDigest md = MessageDigest.getInstance("SHA-256");
                final byte[] buffer = new byte[32767];
                InputStream is = null;
                for (final ZipEntry entry : list) {
                    if (entry.isDirectory()) {
                        md.update("D,".getBytes(JarSignature.UTF8));
                        md.update(entry.getName().getBytes(JarSignature.UTF8));
                    } else {
                        md.update("J,".getBytes(JarSignature.UTF8));
                        md.update(entry.getName().getBytes(JarSignature.UTF8));
                        is = zipFile.getInputStream(entry);
                        try {
                            int len;
                            while ((len = is.read(buffer)) != -1) {
                                if (len > 0) {
                                    md.update(buffer, 0, len);
                                }
                            }
                        } finally {
                            try {
                                is.close();
                            } catch (final Exception ignore) {
                            }
                        }
                    }
                }
                return md.digest();
            } catch (final NoSuchAlgorithmException e) {
                throw new IOException(e);
            } finally {
                if (zipFile != null) {
                    zipFile.close();
                }
            }
        }
        throw new WTFException("ContentSHA256 of directory!?");
    }

    public boolean isCompatibilityModeV1() {
        return this.compatibilityModeV1;
    }

    /**
     * The content is trimmed, so a trailing newline does not produce an extra empty line for
     * verify.
     */
    public String readSignatureString() throws IOException {
        return IO.readFileToTrimmedString(new File(this.getFile().getAbsolutePath() + ".jarSignature"));
    }

    private boolean compatibilityModeV1 = false;

    public void setCompatibilityModeV1(final boolean compatibilityModeV1) {
        this.compatibilityModeV1 = compatibilityModeV1;
    }

    public void verify(final PublicKey key) throws SignatureViolationException {
        try {
            final String[] lines = Regex.getLines(this.readSignatureString());
            final int signatureRevision = Integer.parseInt(lines[1]);
            byte[] signature = Base64.decode(lines[2]);
            if (signatureRevision == -1 || signatureRevision == this.getRevision()) {
                // A fourth line equal to V2 selects the digest-based check. Anything else,
                // including a missing fourth line, falls back to the salted legacy check.
                if (lines.length >= 4 && "V2".equals(lines[3])) {
                    final String toSign = "J\r\n" + signatureRevision + "\r\n" + this.getPath() + "\r\n" + HexFormatter.byteArrayToHex(this.getContentSHA256());
                    AWSign.verify(toSign.getBytes(JarSignature.UTF8), key, signature, true);
                } else {
                    // legacy and compatibility
                    final String toSign = "J\r\n" + signatureRevision + "\r\n" + this.getPath();
                    final Signature sig = Signature.getInstance("Sha256WithRSA");
                    sig.initVerify(key);
                    // Splits the stored bytes into salt, then a 256-byte signature, mirroring
                    // createV1. For example, 272 decoded bytes give a 16-byte salt.
                    final byte[] salt = new byte[signature.length - 256];
                    /* salt */
                    System.arraycopy(signature, 0, salt, 0, salt.length);
                    final byte[] actualSignature = new byte[256];
                    System.arraycopy(signature, signature.length - 256, actualSignature, 0, actualSignature.length);
                    signature = actualSignature;
                    sig.update(salt);
                    this.fillSig(sig, toSign);
                    if (!sig.verify(signature)) {
                        throw new SignatureViolationException("Sig Check Failed");
                    }
                }
            } else {
                throw new SignatureViolationException(Arrays.toString(lines) + " does not match " + this.getFile() + " (Revision Mismatch " + this.getRevision() + "!=" + signatureRevision + ")");
            }
        } catch (final SignatureViolationException e) {
            if (e.getCause() == null) {
                throw new SignatureViolationException("Path:" + this.getPath() + "|" + e.getMessage());
            } else {
                throw new SignatureViolationException("Path:" + this.getPath(), e.getCause());
            }
        } catch (final Exception e) {
            throw new SignatureViolationException("Path:" + this.getPath(), e.getCause());
        }
    }

}
