/*
 * Formats byte arrays as hex dumps of 16 bytes per row, each byte as two uppercase hex digits in a
 * three-char slot of a space-filled row buffer. A row is emitted when the next row's first byte
 * arrives, and once more after the loop for a partial row; an empty array gives an empty string.
 */
package com.obmerex.util.convertor;

public class StringConvertor {

    public StringConvertor() {
    }

    public static String ByteToHexString(byte[] msg, boolean needWrap) {
        int len = msg.length;
        StringBuffer strBuf = new StringBuffer();
        char[] aline = new char[48];
        for (int i = 0; i < 48; i++) {
            aline[i] = ' ';
        }
        int idx = 0;
        int lineIdx = 0;
        for (int i = 0; i < len; i++) {
            // i/16 first exceeds lineIdx at i = 16, 32, ..., so the finished row is flushed before
            // its first byte is written; needWrap picks "\n" or " " after each 48-char row.
            if ((i / 16) > lineIdx) { //enought to a line
                lineIdx++;
                idx = 0;
                if (needWrap)
                    strBuf.append(new String(aline)).append("\n");
                else strBuf.append(new String(aline)).append(" ");

                //clear the char buf
                for (int k = 0; k < 48; k++) {
                    aline[k] = ' ';
                }
            }

            // Masking turns signed bytes into 0..255: byte -1 gives 255 and "FF", while byte 10
            // gives "a", padded to "0A".
            int val = ((int) msg[i]) & 0xff;
            String str = Integer.toHexString(val).toUpperCase();
            if (str.length() > 1) {
                aline[3 * idx] = str.charAt(0);
                aline[3 * idx + 1] = str.charAt(1);
            } else {
                aline[3 * idx] = '0';
                aline[3 * idx + 1] = str.charAt(0);
            }
            idx++;
        }
        if (idx != 0) //has not enought to a line
        {
            if (needWrap)
                strBuf.append(new String(aline)).append("\n");
            else strBuf.append(new String(aline)).append(" ");
        }

        return strBuf.toString();
    }

    public static String ByteToHexString(byte[] msg)
    {
        int len = msg.length;
        StringBuffer strBuf = new StringBuffer();
        // Hex uses columns 0-47 and the text column starts at 50, so each 66-char row holds 16 hex
        // slots plus 16 text cells; bytes that aren't letters or digits leave a space there.
        char[] aline = new char[66];
        for (int i=0; i<66; i++)
        {
            aline[i] = ' ';
        }
        int idx = 0;
        int lineIdx = 0;
        for (int i=0; i<len; i++)
        {
            if ((i/16) > lineIdx) { //enought to a line
                lineIdx++;
                idx = 0;
                strBuf.append(new String(aline)).append("\n");

                //clear the char buf
                for (int k=0; k<66; k++)
                {
                    aline[k] = ' ';
                }
            }

            int val = ((int)msg[i]) & 0xff;
            String str = Integer.toHexString(val).toUpperCase();
            if (str.length() > 1)
            {
                aline[3*idx] = str.charAt(0);
                aline[3*idx+1] = str.charAt(1);
            }
            else
            {
                aline[3*idx] = '0';
                aline[3*idx+1] = str.charAt(0);
            }
            //letters and digits are also shown in the text column
            if (Character.isLetterOrDigit((char)val))
            {
                aline[50+idx] = (char)val;
            }
            idx++;
        }
        if (idx != 0) //has not enought to a line
        {
            strBuf.append(new String(aline)).append("\n");
        }

        return strBuf.toString();
    }
}
