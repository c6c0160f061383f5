/*
 * Reply carrying a LicenseCode and, for VALID codes, the license bytes, creation and expiry
 * timestamps and a signature. getBytes writes the status name and then either the code alone or
 * the code and these four values, one per CRLF-separated line. The String[] constructor reads the
 * same layout back from lines[1] onward.
 */
package org.jalvirix.updatesys.transport.exchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

public class LicenseResponse extends ServerResponse {

    private byte[]      license;
    private long        creationTimeStamp;
    private long        expireTimeStamp;
    private String      signature;
    private LicenseCode licenseCode;

    public byte[] getLicense() {
        return license;
    }

    public long getCreationTimeStamp() {
        return creationTimeStamp;
    }

    public long getExpireTimeStamp() {
        return expireTimeStamp;
    }

    public String getSignature() {
        return signature;
    }

    public LicenseCode getLicenseCode() {
        return licenseCode;
    }

    public LicenseResponse(LicenseCode licenseCode, byte[] license, long creationTimeStamp, long expireTimeStamp, String signature) {
        super(ResponseStatus.LIC1);
        this.licenseCode = licenseCode;
        this.license = license;
        this.creationTimeStamp = creationTimeStamp;
        this.expireTimeStamp = expireTimeStamp;
        this.signature = signature;
    }

    /**
     * Returns null; this class writes its lines in its own getBytes override instead.
     */
    @Override
    public Object[] getFields() {
        return null;
    }

    public LicenseResponse(String[] lines) throws NumberFormatException, UnsupportedEncodingException {
        super(ResponseStatus.LIC1);
        this.licenseCode = LicenseCode.valueOf(lines[1]);
        // Other codes leave license and signature null and both timestamps 0.
        if (LicenseCode.VALID.equals(this.getLicenseCode())) {
            this.license = lines[2].getBytes("UTF-8");
            this.creationTimeStamp = Long.parseLong(lines[3]);
            this.expireTimeStamp = Long.parseLong(lines[4]);
            this.signature = lines[5];
        }
    }

    @Override
    public byte[] getBytes() throws IOException {

        ByteArrayOutputStream os = new ByteArrayOutputStream();

        os.write(getStatus().name().getBytes("UTF-8"));
        final byte[] NL = Constants.NL.getBytes("UTF-8");
        os.write(NL);
        // A VALID reply gives six lines: status, "VALID", license, creation time, expiry time and
        // signature. Any other code gives two.
        switch (this.getLicenseCode()) {
        case UNAVAILABLE:
        case UNKNOWN:
        case INVALID:
            os.write(this.getLicenseCode().name().getBytes("UTF-8"));
            break;
        case VALID:
            os.write(this.getLicenseCode().name().getBytes("UTF-8"));
            os.write(NL);
            // The license bytes are written raw, and parsing takes them back as the UTF-8 bytes of
            // a single line.
            os.write(this.getLicense());
            os.write(NL);
            os.write(String.valueOf(this.getCreationTimeStamp()).getBytes("UTF-8"));
            os.write(NL);
            os.write(String.valueOf(this.getExpireTimeStamp()).getBytes("UTF-8"));
            os.write(NL);
            os.write(this.getSignature().getBytes("UTF-8"));
            break;
        }

        return os.toByteArray();
    }

}
