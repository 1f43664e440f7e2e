/*
 * Stand-in for sun.misc.BASE64Decoder, a JDK-internal class removed from Java 9 on.
 * Only what the project calls: decodes base64 text, line breaks and other non-base64
 * characters are skipped (MIME decoder).
 */
package sun.misc;

import java.io.IOException;

public class BASE64Decoder {

    public BASE64Decoder() {
    }

    public byte[] decodeBuffer(String s) throws IOException {
        try {
            return java.util.Base64.getMimeDecoder().decode(s);
        }
        catch (IllegalArgumentException e) {
            throw new IOException(e.getMessage(), e);
        }
    }
}
