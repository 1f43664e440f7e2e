/*
 * Runs Des, SHA1 and Base64 as a console demo: encrypts with byte and string keys, round-trips a
 * string, compares a password digest with its Base64 round trip, decrypts a Base64 literal, and
 * prints whole minutes since the epoch.
 */
package com.obmerex.util.crypt;

import com.obmerex.util.convertor.StringConvertor;

public class CryptSample {
    public static void main(String[] args)  {

        Des des = new Des();
        byte[] ttt = des.encrypt("222222".getBytes(), "12344678".getBytes()) ;
        System.out.println("Encrype[12345678] with [111111]:");
        System.out.print(StringConvertor.ByteToHexString(ttt));

        String key = "111111";
        String src = "Test Src for DES encrypt 王小二";

        System.out.println("Now encrypt the src:\n" + src);
        // getBytes() and new String() both use the platform default charset, so the non-ASCII part
        // of src comes back only as far as that charset encodes it.
        byte[] encryptBuf = des.encrypt(key, src.getBytes());
        byte[] decryptBuf = des.decrypt(key, encryptBuf);
        System.out.println("Decrypt String:\n" + new String(decryptBuf));

        SHA1 sha = new SHA1();
        String password = "666666";

        sha.update(password.getBytes(), 6);
        byte[] digest = sha.end();

        Base64 b64 = new Base64();
        byte[] base64Digest = b64.encode(digest);
        System.out.println("Base64 Digest:\n"+new String(base64Digest));

        //比较
        sha.init();
        sha.update(password.getBytes(), 6);
        byte[] newDigest = sha.end();

        byte[] oldDigest = b64.decode(base64Digest);

        if (newDigest.length != oldDigest.length) {
            System.out.println("Compare the digest failed!");
        }
        // Each differing byte prints its own failure line, so one mismatch can print the message
        // several times.
        for (int i = 0; i < newDigest.length; i++) {
            if (newDigest[i] != oldDigest[i]) {
                System.out.println("Compare the digest failed!");
            }
        }

        String src1 = "YioRQZ9mGgA=";
        byte[] encValue = b64.decode(src1.getBytes());
        byte[] decValue = des.decrypt("wsbcc", encValue);
        System.out.println("Dec Value: " + new String(decValue));

        //测试当前分钟
        System.out.println("Cur minutes:"+(System.currentTimeMillis()/60000));
    }

}
