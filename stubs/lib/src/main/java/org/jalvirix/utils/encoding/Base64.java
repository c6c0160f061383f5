// Stand-in for the outside utility library: Base64 through the JDK's codec.
package org.jalvirix.utils.encoding;

public class Base64 {

    /**
     * @param lineSep
     *            true breaks the text into MIME lines of 76 characters
     */
    public static String encodeToString(byte[] data, boolean lineSep) {
        return lineSep ? java.util.Base64.getMimeEncoder().encodeToString(data) : java.util.Base64.getEncoder().encodeToString(data);
    }

    /**
     * line breaks and other whitespace in the text are skipped
     */
    public static byte[] decode(String text) {
        return java.util.Base64.getMimeDecoder().decode(text.trim());
    }
}
