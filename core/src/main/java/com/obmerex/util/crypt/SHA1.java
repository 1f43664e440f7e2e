package com.obmerex.util.crypt;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * SHA-1 digest: init, update any number of times, end gives the 20-byte digest and starts over.
 */
public class SHA1 {

    private MessageDigest md;

    public SHA1() {
        try {
            md = MessageDigest.getInstance("SHA-1");
        }
        catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
    }

    public void init() {
        md.reset();
    }

    /** Adds the first len bytes of buf. */
    public void update(byte[] buf, int len) {
        md.update(buf, 0, len);
    }

    public byte[] end() {
        return md.digest();
    }
}
