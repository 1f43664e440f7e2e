package com.obmerex.util.charset;

public class Encode {

    public Encode() {
    }

    /** Two upper-case hex digits per byte, e.g. {0x0f, (byte)0xa0} gives "0FA0". */
    public static String toHexString(byte[] src) {
        StringBuffer buf = new StringBuffer(src.length * 2);
        for (int i = 0; i < src.length; i++) {
            String s = Integer.toHexString(src[i] & 0xff).toUpperCase();
            if (s.length() < 2)
                buf.append('0');
            buf.append(s);
        }
        return buf.toString();
    }
}
