package com.obmerex.util.crypt;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 * DES (ECB) through JCE. The key is cut or zero-padded to 8 bytes; the data is zero-padded to a
 * multiple of 8 bytes before encrypting, and trailing zero bytes are dropped after decrypting.
 * Failures are thrown as RuntimeException.
 */
public class Des {

    public Des() {
    }

    public byte[] encrypt(byte[] key, byte[] src) {
        return crypt(Cipher.ENCRYPT_MODE, key, pad(src));
    }

    public byte[] decrypt(byte[] key, byte[] src) {
        byte[] dec = crypt(Cipher.DECRYPT_MODE, key, src);
        int len = dec.length;
        while (len > 0 && dec[len - 1] == 0)
            len--;
        byte[] ret = new byte[len];
        System.arraycopy(dec, 0, ret, 0, len);
        return ret;
    }

    public byte[] encrypt(String key, byte[] src) {
        return encrypt(key.getBytes(), src);
    }

    public byte[] decrypt(String key, byte[] src) {
        return decrypt(key.getBytes(), src);
    }

    private byte[] crypt(int mode, byte[] key, byte[] data) {
        try {
            byte[] k = new byte[8];
            System.arraycopy(key, 0, k, 0, Math.min(key.length, 8));
            SecretKeyFactory factory = SecretKeyFactory.getInstance("DES");
            Cipher cipher = Cipher.getInstance("DES/ECB/NoPadding");
            cipher.init(mode, factory.generateSecret(new DESKeySpec(k)));
            return cipher.doFinal(data);
        }
        catch (Exception e) {
            throw new RuntimeException("DES failed: " + e.getMessage(), e);
        }
    }

    private static byte[] pad(byte[] src) {
        int len = (src.length + 7) / 8 * 8;
        if (len == src.length)
            return src;
        byte[] ret = new byte[len];
        System.arraycopy(src, 0, ret, 0, src.length);
        return ret;
    }
}
