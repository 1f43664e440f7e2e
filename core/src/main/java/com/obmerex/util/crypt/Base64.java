package com.obmerex.util.crypt;

/**
 * Base64 text (as bytes) without line breaks; decode also accepts text with line breaks.
 */
public class Base64 {

    public Base64() {
    }

    public static byte[] encode(byte[] src) {
        return java.util.Base64.getEncoder().encode(src);
    }

    public static byte[] decode(byte[] src) {
        return java.util.Base64.getMimeDecoder().decode(src);
    }
}
