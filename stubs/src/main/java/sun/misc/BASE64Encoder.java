/*
 * Stand-in for sun.misc.BASE64Encoder, a JDK-internal class removed from Java 9 on.
 * Only what the project calls: MIME base64 with lines of 76 characters ended by "\n".
 */
package sun.misc;

public class BASE64Encoder {

    public BASE64Encoder() {
    }

    public String encode(byte[] buf) {
        return new String(java.util.Base64.getMimeEncoder(76, new byte[] {'\n'}).encode(buf),
                java.nio.charset.StandardCharsets.ISO_8859_1);
    }
}
