/*
 * Signs and checks a record stating that a file or directory at a given path and revision was
 * removed. The first constructor builds a record to sign from a flag, a revision and a path. The
 * other two parse a stored record whose lines are a type letter, the revision and a Base64
 * signature; they leave the path null, so verify takes the path and revision from its caller.
 * create writes the same three-line text that verify parses, with the path present only inside the
 * signature.
 */
package org.jalvirix.updatesys.transport.exchange;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.security.PrivateKey;
import java.security.PublicKey;

import org.jalvirix.utils.IO;
import org.jalvirix.utils.Regex;
import org.jalvirix.utils.crypto.AWSign;
import org.jalvirix.utils.crypto.SignatureViolationException;
import org.jalvirix.utils.encoding.Base64;

public class RemovedFile {
    private static final Charset UTF8 = Charset.forName("UTF-8");
    private final boolean        file;
    private final int            signatureRevision;
    private final String         signaturePath;
    /**
     * Set by create or by the parsing constructor; still null for a record built from a path until
     * create runs.
     */
    private byte[]               signature;

    public RemovedFile(final boolean file, final int revision, final String rel) {
        this.file = file;
        this.signatureRevision = revision;
        String tmp = rel;
        if (rel.endsWith("/")) {
            tmp = rel.substring(0, rel.length() - 1);
        }
        this.signaturePath = tmp;
    }

    public RemovedFile(final File f) throws IOException {
        this(IO.readFileToTrimmedString(f));
    }

    /**
     * Any first line other than F is read as a directory. signaturePath stays null, so calling
     * create on such an object throws IllegalStateException.
     */
    public RemovedFile(final String signatureString) {
        final String[] lines = Regex.getLines(signatureString);
        this.file = lines[0].equals("F");
        this.signatureRevision = Integer.parseInt(lines[1]);
        this.signature = Base64.decode(lines[2]);
        this.signaturePath = null;
    }

    public byte[] create(final PrivateKey privateKey) throws UnsupportedEncodingException, SignatureViolationException {
        if (this.signaturePath == null) {
            throw new IllegalStateException("path is null");
        }
        final String toSign = (this.file ? "F" : "D") + "\r\n" + this.signatureRevision + "\r\n" + this.signaturePath;
        this.signature = AWSign.createSign(toSign.getBytes(RemovedFile.UTF8), privateKey, true);
        final StringBuilder sb = new StringBuilder();
        sb.append(this.isFile() ? "F" : "D");
        sb.append("\r\n");
        sb.append(this.signatureRevision);
        sb.append("\r\n");
        sb.append(Base64.encodeToString(this.signature, false));
        return sb.toString().getBytes(RemovedFile.UTF8);
    }

    public boolean isFile() {
        return this.file;
    }

    /**
     * A stored revision of -1 accepts any verifyRevision. Otherwise the two must be equal. The
     * checked header always uses verifyRevision and verifyPath, not the stored values.
     */
    public void verify(final int verifyRevision, final String verifyPath, final PublicKey publicKey) throws UnsupportedEncodingException, SignatureViolationException {
        final String toSign = (this.isFile() ? "F" : "D") + "\r\n" + verifyRevision + "\r\n" + verifyPath;
        try {
            if (this.signatureRevision != -1 && this.signatureRevision != verifyRevision) {
                throw new SignatureViolationException("revision mismatch");
            }
            if (this.signature == null || this.signature.length == 0) {
                throw new SignatureViolationException("empty signature");
            } else {
                AWSign.verify(toSign.getBytes(RemovedFile.UTF8), publicKey, this.signature, true);
            }
        } catch (final SignatureViolationException e) {
            // Failures are rethrown with verifyRevision@storedRevision@path in front, for example
            // 5@-1@lib/a.jar, so both revisions are visible.
            if (e.getCause() == null) {
                throw new SignatureViolationException(verifyRevision + "@" + this.signatureRevision + "@" + verifyPath + "|" + e.getMessage());
            } else {
                throw new SignatureViolationException(verifyRevision + "@" + this.signatureRevision + "@" + verifyPath, e.getCause());
            }
        }
    }
}
