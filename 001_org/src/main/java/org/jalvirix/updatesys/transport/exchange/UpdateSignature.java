/*
 * Creates and checks the signature for one file or directory of an update at a given revision.
 * create returns the signature text as bytes, and verify reads that text from a file named after
 * the target plus .updateSignature. Files get the V2 form, over type, revision, path and the hex
 * SHA-256 of the content, unless compatibility mode asks for V1; directories always use V1 over
 * type, revision and path. getSHA256 caches the digest after its first successful read.
 */
package org.jalvirix.updatesys.transport.exchange;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.Arrays;

import org.jalvirix.exceptions.WTFException;
import org.jalvirix.utils.IO;
import org.jalvirix.utils.Regex;
import org.jalvirix.utils.crypto.AWSign;
import org.jalvirix.utils.crypto.SignatureViolationException;
import org.jalvirix.utils.encoding.Base64;
import org.jalvirix.utils.formatter.HexFormatter;

public class UpdateSignature {
    private final File   file;
    private final int    revision;
    private final String path;
    private boolean      compatibilityModeV1 = false;
    private byte[]       fileSHA256          = null;

    public UpdateSignature(File f, int revision, String rel) {
        this(f, revision, rel, null);
    }

    public UpdateSignature(File f, int revision, String rel, byte[] fileSHA256) {
        this.file = f;
        this.revision = revision;
        // The trailing slash is removed so directory paths sign the same with or without it.
        if (rel.endsWith("/")) {
            rel = rel.substring(0, rel.length() - 1);
        }
        this.path = rel;
        this.fileSHA256 = fileSHA256;
    }

    public byte[] create(PrivateKey privateKey) throws UnsupportedEncodingException, SignatureViolationException, IOException, NoSuchAlgorithmException {

        StringBuilder sb = new StringBuilder();
        byte[] oldSignature = null;
        // isFile asks the file system at call time, so a path that does not exist is treated as a
        // directory and signed as D.
        if (isFile()) {

            sb.append("F\r\n");

        } else {
            // removed file/folder
            sb.append("D\r\n");
        }
        sb.append(revision);

        sb.append("\r\n");
        if (isFile()) {
            if (isCompatibilityModeV1()) {
                String toSign = "F" + "\r\n" + revision + "\r\n" + path;
                // V1 hands both the file and the header text to AWSign instead of a precomputed
                // hash.
                oldSignature = AWSign.createSign(file, privateKey, true, toSign.getBytes("UTF-8"));
                sb.append(Base64.encodeToString(oldSignature, false));
            } else {
                // New V2 signature.
                String toSign = "F" + "\r\n" + revision + "\r\n" + path + "\r\n" + HexFormatter.byteArrayToHex(getSHA256());
                // The output gains a fourth line, V2, which is how verify picks this scheme.
                byte[] v2Signature = AWSign.createSign(toSign.getBytes("UTF-8"), privateKey, true);
                sb.append(Base64.encodeToString(v2Signature, false));
                sb.append("\r\n");
                sb.append("V2");
            }
        } else {
            // old V1 signature.
            String toSign = "D" + "\r\n" + revision + "\r\n" + path;
            byte[] v1Signature = AWSign.createSign(toSign.getBytes("UTF-8"), privateKey, true);
            sb.append(Base64.encodeToString(v1Signature, false));

        }

        return sb.toString().getBytes("UTF-8");

    }

    public InputStream getInputstream() throws IOException {
        return new FileInputStream(file);
    }

    public byte[] getSHA256() throws IOException {
        // A hash supplied to the constructor is returned without reading the file or checking that
        // the target is a file.
        if (fileSHA256 != null) {
            return fileSHA256;
        }
        if (!isFile()) {
            throw new WTFException("SHA256 of directory!?");
        }
        InputStream is = null;
        try {
            is = getInputstream();
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            DigestInputStream dis = new DigestInputStream(is, md);
            byte[] buffer = new byte[32767];
            // 32k buffer
            while (dis.read(buffer) != -1) {
            }
            // The loop above only drains the stream so that DigestInputStream feeds every byte
            // into the digest; digest() then finalizes it, and the result is cached.
            this.fileSHA256 = dis.getMessageDigest().digest();
            return fileSHA256;
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        } finally {
            try {
                // is can still be null if opening failed; the catch absorbs that case as well as
                // close errors.
                is.close();
            } catch (final Throwable e) {
            }
        }

    }

    public boolean isCompatibilityModeV1() {
        return compatibilityModeV1;
    }

    public boolean isFile() {
        return file.isFile();
    }

    public String readSignatureString() throws IOException {

        return IO.readFileToString(new File(file.getAbsolutePath() + ".updateSignature"));
    }

    public void setCompatibilityModeV1(boolean compatibilityModeV1) {
        this.compatibilityModeV1 = compatibilityModeV1;
    }

    public void verify(PublicKey key) throws SignatureViolationException {
        InputStream is = null;
        try {
            String[] lines = Regex.getLines(readSignatureString());
            /* removed file/folder */
            boolean isFile = lines[0].equals("F");
            int signatureRevision = Integer.parseInt(lines[1]);

            byte[] signature = Base64.decode(lines[2]);
            // Checks run in order: the type letter against the file system, then the revision,
            // then the cryptographic check. A signature revision of -1 skips the revision
            // comparison, and the signed text is then rebuilt with -1 as it appears in the file.
            if (isFile() != isFile) { throw new SignatureViolationException(Arrays.toString(lines) + " does not match " + file + "(File/Folder mismatch)"); }
            if (signatureRevision != -1 && signatureRevision != revision) { throw new SignatureViolationException(Arrays.toString(lines) + " does not match " + file + " (Revision Mismatch " + revision + "!=" + signatureRevision + ")"); }
            // For files, V2 is used only when a fourth line reads exactly V2; anything else falls
            // back to V1, which streams the file content to AWSign.
            if (isFile()) {
                // Special version 2
                if (lines.length >= 4 && "V2".equals(lines[3])) {
                    // New V2 signature.
                    String toSign = "F" + "\r\n" + signatureRevision + "\r\n" + path + "\r\n" + HexFormatter.byteArrayToHex(getSHA256());
                    AWSign.verify(toSign.getBytes("UTF-8"), key, signature, true);

                } else {
                    // old V1 signature.
                    String toSign = "F" + "\r\n" + signatureRevision + "\r\n" + path;
                    AWSign.verify(is = getInputstream(), key, signature, true, toSign.getBytes("UTF-8"));

                }

            } else {
                // old V1 signature.
                String toSign = "D" + "\r\n" + signatureRevision + "\r\n" + path;
                AWSign.verify(toSign.getBytes("UTF-8"), key, signature, true);
            }
        } catch (IOException e) {
            // Read and hash failures are reported as SignatureViolationException, so callers
            // handle a single exception type.
            throw new SignatureViolationException(e);
        } finally {
            try {
                is.close();
            } catch (final Throwable e) {
            }
        }

    }

}
