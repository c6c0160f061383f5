/*
 * Signs and checks a record that a file or directory was removed at a revision. create signs the
 * type letter, revision and path, but its output bytes carry only the type, revision and Base64
 * signature, so verify needs the caller to supply the path and revision to rebuild the signed
 * text.
 */
package org.jalvirix.updatesys.transport.exchange;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.PrivateKey;
import java.security.PublicKey;

import org.jalvirix.utils.IO;
import org.jalvirix.utils.Regex;
import org.jalvirix.utils.crypto.AWSign;
import org.jalvirix.utils.crypto.SignatureViolationException;
import org.jalvirix.utils.encoding.Base64;

public class RemovedFile {
    private final boolean file;
    private final int revision;
    private String path;
    private byte[] signature;

    public RemovedFile(boolean isFile, int revision, String rel) {
        file = isFile;
        this.revision = revision;
        // A trailing slash is dropped so 'dir/' and 'dir' produce the same signed text.
        if (rel.endsWith("/")) {
            rel = rel.substring(0, rel.length() - 1);
        }
        this.path = rel;
    }

    public RemovedFile(File f) throws IOException {
        this(IO.readFileToString(f));
    }

    /**
     * Expects at least three lines: F for a file (anything else means directory), the revision
     * number, and the Base64 signature.
     */
    public RemovedFile(String signatureString) {
        try {
            String[] lines = Regex.getLines(signatureString);
            /* removed file/folder */
            this.file = lines[0].equals("F");
            this.revision = Integer.parseInt(lines[1]);
            this.signature = Base64.decode(lines[2]);
        } catch (RuntimeException e) {
            throw e;
        }
    }

    public byte[] create(PrivateKey privateKey) throws UnsupportedEncodingException, SignatureViolationException {

        String toSign = (isFile() ? "F" : "D") + "\r\n" + revision + "\r\n" + path;
        signature = AWSign.createSign(toSign.getBytes("UTF-8"), privateKey, true);
        StringBuilder sb = new StringBuilder();
        sb.append(isFile() ? "F" : "D");
        sb.append("\r\n");
        sb.append(revision);
        sb.append("\r\n");
        sb.append(Base64.encodeToString(signature, false));
        return sb.toString().getBytes("UTF-8");

    }

    public boolean isFile() {
        return file;
    }

    public void verify(int setRevision, String setPath, PublicKey publicKey) throws UnsupportedEncodingException, SignatureViolationException {
        // old V1 signature.
        String toSign = (isFile() ? "F" : "D") + "\r\n" + setRevision + "\r\n" + setPath;

        // The text is rebuilt from the arguments, not the stored revision, and must match what
        // create signed byte for byte, including the CRLF separators.
        AWSign.verify(toSign.getBytes("UTF-8"), publicKey, signature, true);

    }

}
