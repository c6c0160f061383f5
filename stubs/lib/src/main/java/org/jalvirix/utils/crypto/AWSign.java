// Stand-in for the outside utility library: SHA256withRSA signatures, optionally salted. A salted signature is the
// random salt followed by the RSA signature of salt + data.
package org.jalvirix.utils.crypto;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.util.Arrays;

public class AWSign {

    public static final int SALT_LENGTH = 32;

    /**
     * @return SALT_LENGTH random bytes when salted, else none
     */
    public static byte[] getSalt(boolean salted) {
        byte[] salt = new byte[salted ? SALT_LENGTH : 0];
        new SecureRandom().nextBytes(salt);
        return salt;
    }

    public static byte[] createSign(byte[] data, PrivateKey key, boolean salted) throws SignatureViolationException {
        try {
            return sign(getSalt(salted), key, new java.io.ByteArrayInputStream(data), null);
        } catch (IOException e) {
            throw new SignatureViolationException(e);
        }
    }

    /**
     * signs additionalBytes followed by the content of file
     */
    public static byte[] createSign(File file, PrivateKey key, boolean salted, byte[] additionalBytes) throws SignatureViolationException {
        try {
            InputStream is = new FileInputStream(file);
            try {
                return sign(getSalt(salted), key, is, additionalBytes);
            } finally {
                is.close();
            }
        } catch (IOException e) {
            throw new SignatureViolationException(e);
        }
    }

    private static byte[] sign(byte[] salt, PrivateKey key, InputStream is, byte[] additionalBytes) throws SignatureViolationException, IOException {
        try {
            Signature sig = Signature.getInstance("SHA256withRSA");
            sig.initSign(key);
            sig.update(salt);
            if (additionalBytes != null) {
                sig.update(additionalBytes);
            }
            update(sig, is);
            byte[] ret = sig.sign();
            byte[] signature = Arrays.copyOf(salt, salt.length + ret.length);
            System.arraycopy(ret, 0, signature, salt.length, ret.length);
            return signature;
        } catch (GeneralSecurityException e) {
            throw new SignatureViolationException(e);
        }
    }

    public static void verify(byte[] data, PublicKey key, byte[] signature, boolean salted) throws SignatureViolationException {
        try {
            verify(new java.io.ByteArrayInputStream(data), key, signature, salted, null);
        } catch (IOException e) {
            throw new SignatureViolationException(e);
        }
    }

    /**
     * checks a signature of additionalBytes followed by the content of is
     */
    public static void verify(InputStream is, PublicKey key, byte[] signature, boolean salted, byte[] additionalBytes) throws SignatureViolationException, IOException {
        if (key == null) {
            throw new SignatureViolationException("No public key");
        }
        int saltLength = salted ? SALT_LENGTH : 0;
        if (signature == null || signature.length <= saltLength) {
            throw new SignatureViolationException("Signature too short");
        }
        try {
            Signature sig = Signature.getInstance("SHA256withRSA");
            sig.initVerify(key);
            sig.update(signature, 0, saltLength);
            if (additionalBytes != null) {
                sig.update(additionalBytes);
            }
            update(sig, is);
            if (!sig.verify(Arrays.copyOfRange(signature, saltLength, signature.length))) {
                throw new SignatureViolationException("Signature check failed");
            }
        } catch (GeneralSecurityException e) {
            throw new SignatureViolationException(e);
        }
    }

    private static void update(Signature sig, InputStream is) throws IOException, GeneralSecurityException {
        byte[] buffer = new byte[32767];
        int len;
        while ((len = is.read(buffer)) != -1) {
            if (len > 0) {
                sig.update(buffer, 0, len);
            }
        }
    }
}
