/*
 * Signs and checks a zip archive tied to a revision and a relative path. V1 feeds a salt from
 * AWSign, a header text and every archive entry straight into Sha256WithRSA. V2 signs the header
 * text plus a hex SHA-256 digest of the same entry stream through AWSign. create picks the format
 * from compatibilityModeV1, but verify picks it from whether the signature text has a fourth line
 * "V2", so the flag only affects creation. verify reads the signature from a file beside the
 * archive named with the .jarSignature suffix.
 */
package org.jalvirix.updatesys.transport.exchange;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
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

public class JarSignature {
private final File   file;
private final int revision;
private final String path;
private boolean compatibilityModeV1=false;
/**
 * Digest of the archive contents used by V2, either passed in or built on first use. Once set it
 * is returned as is, without reading the file again.
 */
private byte[] contentSHA256=null;
public JarSignature(final File f, final int revision, String rel) {
this(f,revision,rel,null);
}
/**
 * Drops one trailing slash from rel, so "lib/" and "lib" sign the same path. contentSHA256 may be
 * null, in which case it is computed on first use.
 */
public JarSignature(final File f, final int revision, String rel,byte[]contentSHA256) {
    this.file = f;
    this.revision=revision;
    if (rel.endsWith("/")) {
        rel = rel.substring(0, rel.length() - 1);
    }
    this.path=rel;
    this.contentSHA256=contentSHA256;
}
/**
 * The result is the text of the signature file as UTF-8 bytes, in the form verify reads.
 */
public byte[] create(PrivateKey privateKey) throws SignatureViolationException {
    if(isCompatibilityModeV1()){
        return createV1(privateKey);
    }else{
        return createV2(privateKey);        
    }
}
/**
 * Writes three lines: "J", the revision, and Base64 of the salt followed by the RSA signature. Any
 * failure is wrapped as SignatureViolationException.
 */
public byte[] createV1(PrivateKey privateKey) throws SignatureViolationException {
    /*
     * create signature
     */
    final String toSign = "J" + Constants.NL + this.revision + Constants.NL + this.path;
    try {
        final Signature sig = Signature.getInstance("Sha256WithRSA");
        sig.initSign(privateKey);
        // The salt goes into the signature before the header and entries. verify feeds the same
        // salt first, so the order must stay the same on both sides.
        final byte[] saltBytes = AWSign.getSalt(true);
        sig.update(saltBytes);
        this.fillSig(sig, toSign);
        final byte[] ret = sig.sign();
        // The salt is stored in front of the RSA bytes, and verify treats everything before the
        // last 256 bytes as salt.
        final byte[] signature = new byte[ret.length + saltBytes.length];
        System.arraycopy(saltBytes, 0, signature, 0, saltBytes.length);
        System.arraycopy(ret, 0, signature, saltBytes.length, ret.length);
        StringBuilder sb = new StringBuilder();
        sb.append("J");
        sb.append(Constants.NL);
        sb.append(this.revision);
        sb.append(Constants.NL);
        sb.append(Base64.encodeToString(signature, false));
        return sb.toString().getBytes("UTF-8");
    } catch (Exception e) {
        throw new SignatureViolationException(e);
    }
}
/**
 * Writes four lines: "J", the revision, Base64 of the AWSign signature, and "V2".
 */
public byte[] createV2(PrivateKey privateKey) throws SignatureViolationException {
    try {
        StringBuilder sb = new StringBuilder();
        sb.append("J");
        sb.append(Constants.NL);
        sb.append(this.revision);
        sb.append(Constants.NL);
        // For revision 5 and path "lib/a.jar", this is "J", "5", "lib/a.jar" and the hex digest
        // joined by CRLF; verify builds the same text.
        final String toSign = "J" + Constants.NL + this.revision + Constants.NL + this.path+ Constants.NL + HexFormatter.byteArrayToHex(getContentSHA256());
        final byte[] v2Signature = AWSign.createSign(toSign.getBytes("UTF-8"),privateKey,true);

        sb.append(Base64.encodeToString(v2Signature, false));
        sb.append(Constants.NL);
        sb.append("V2");
        return sb.toString().getBytes("UTF-8");
    } catch (Exception e) {
        throw new SignatureViolationException(e);
    }
}
/**
 * Feeds the header text and then every entry of the archive into sig. The bytes must match on the
 * signing and the verifying side.
 */
public void fillSig(final Signature sig, final String toSign) throws IOException, UnsupportedEncodingException, SignatureException, NoSuchAlgorithmException, InvalidKeyException {
    ZipFile zipFile = null;
    try {
        zipFile = new ZipFile(this.file);
        final ArrayList<ZipEntry> list = new ArrayList<ZipEntry>();
        for (final Enumeration<? extends ZipEntry> enume = zipFile.entries(); enume.hasMoreElements();) {
            final ZipEntry entry = enume.nextElement();
            list.add(entry);
        }
        // Sorting by name makes the result independent of the order in which entries are stored in
        // the archive.
        Collections.sort(list, new Comparator<ZipEntry>() {
            @Override
            public int compare(final ZipEntry arg0, final ZipEntry arg1) {
                return arg0.getName().compareTo(arg1.getName());
            }
        });
        InputStream input = null;

        sig.update(toSign.getBytes("UTF-8"));
        final int BUF_SIZE = 32767;
        final byte[] buffer = new byte[BUF_SIZE];
        for (ZipEntry e : list) {
            // A directory contributes "D," and its name only. A file contributes "J,", its name
            // and then its full content, so renaming, adding or removing an entry changes the
            // signature.
            if (e.isDirectory()) {
                sig.update(("D" + ",").getBytes("UTF-8"));
                sig.update(e.getName().getBytes("UTF-8"));

                continue;

            } else {
                sig.update(("J" + ",").getBytes("UTF-8"));
                sig.update(e.getName().getBytes("UTF-8"));
            }
            input = zipFile.getInputStream(e);
            try {
                int len;
                while ((len = input.read(buffer)) != -1) {
                    if (len > 0) {
                        sig.update(buffer, 0, len);
                    }
                }
            } finally {
                try {
                    input.close();
                } catch (final Exception ex) {
                }
            }
        }

    } finally {
        if (zipFile != null) {
            zipFile.close();
        }
    }
}
/**
 * Returns the cached digest if present. Otherwise it hashes the archive with the same entry order
 * and framing as fillSig, but without salt or header, and caches the result.
 */
public byte[] getContentSHA256() throws IOException {
    if(this.contentSHA256!=null){
        return this.contentSHA256;
    }else{
        // Only regular files are hashed; a directory or a missing path throws WTFException.
        if(!file.isFile()){
            throw new WTFException("ContentSHA256 of directory!?");
        }
        System.out.println("Create new ContentSHA256 for "+file);
        ZipFile zipFile = null;
        try {
            zipFile = new ZipFile(this.file);
            final ArrayList<ZipEntry> list = new ArrayList<ZipEntry>();
            for (final Enumeration<? extends ZipEntry> enume = zipFile.entries(); enume.hasMoreElements();) {
                final ZipEntry entry = enume.nextElement();
                list.add(entry);
            }
            Collections.sort(list, new Comparator<ZipEntry>() {
                @Override
                public int compare(final ZipEntry arg0, final ZipEntry arg1) {
                    return arg0.getName().compareTo(arg1.getName());
                }
            });
            final MessageDigest md = MessageDigest.getInstance("SHA-256");
            final int BUF_SIZE = 32767;
            final byte[] buffer = new byte[BUF_SIZE];
            InputStream is = null;
            for (ZipEntry e : list) {
                if (e.isDirectory()) {
                    md.update(("D" + ",").getBytes("UTF-8"));
                    md.update(e.getName().getBytes("UTF-8"));
                    continue;
                } else {
                    md.update(("J" + ",").getBytes("UTF-8"));
                    md.update(e.getName().getBytes("UTF-8"));
                }
                is = zipFile.getInputStream(e);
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
                    } catch (final Exception ex) {
                    }
                }
            }
            contentSHA256= md.digest();
            return this.contentSHA256;
        }catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }finally {
            if (zipFile != null) {
                zipFile.close();
            }
        }
    }
}
public boolean isCompatibilityModeV1() {
    return compatibilityModeV1;
}
public String readSignatureString() throws IOException {
    return IO.readFileToString(new File(this.file.getAbsolutePath() + Constants.FILE_EXT_JARSIGNATURE));
}
public void setCompatibilityModeV1(boolean compatibilityModeV1) {
    this.compatibilityModeV1 = compatibilityModeV1;
}
/**
 * Reads the signature file, checks its revision, and then checks the signature in the format its
 * line count shows. Every failure surfaces as SignatureViolationException.
 */
public void verify(final PublicKey key) throws SignatureViolationException {
try {
    String[] lines = Regex.getLines(this.readSignatureString());
    // lines[0] is not checked; lines[1] is the revision and lines[2] the Base64 signature.
    final int signatureRevision = Integer.parseInt(lines[1]);
    byte[] signature = Base64.decode(lines[2]);
    /**
     * a signature revision of -1 matches any revision
     */
    if (signatureRevision != -1 && signatureRevision != this.revision) {
        throw new SignatureViolationException(Arrays.toString(lines) + " does not match " + this.file + " (Revision Mismatch " + this.revision + "!=" + signatureRevision + ")");
    }
    if(lines.length>=4&&"V2".equals(lines[3])){
        //v2 signature
        String toSign = "J" + Constants.NL + signatureRevision + Constants.NL + this.path+ Constants.NL + HexFormatter.byteArrayToHex(getContentSHA256());
        AWSign.verify(toSign.getBytes("UTF-8"), key, signature,true);

    }else{
        String toSign = "J" + Constants.NL + signatureRevision + Constants.NL + this.path;
        Signature sig = Signature.getInstance("Sha256WithRSA");
        sig.initVerify(key);
        // salt prefix followed by the 256 byte RSA signature
        byte[] salt = new byte[signature.length - 256];
        System.arraycopy(signature, 0, salt, 0, salt.length);
        byte[] actualSignature = new byte[256];
        System.arraycopy(signature, signature.length - 256, actualSignature, 0, actualSignature.length);
        signature = actualSignature;
        // Salt first, then header and entries, matching the order createV1 used.
        sig.update(salt);

                this.fillSig(sig, toSign);
                if (!sig.verify(signature)) {
                throw new SignatureViolationException("Sig Check Failed");
            }
        }
        
    } catch (SignatureViolationException e) {
        throw e;
    } catch (Exception e) {
    throw new SignatureViolationException(e);
    }
}
}
