/*
 * Packs and unpacks ISO 8583 style messages: a 4-byte message type, a primary bitmap, an optional
 * secondary bitmap, then each flagged field in ascending index order. format builds the bitmap
 * from output fields that have a value in the context. It then walks indexes 1 to 192 and lets the
 * first matching ISO8583Field with "O" in its IO type write itself. The unformat methods read the
 * bitmaps into inputBitMap, then walk the same indexes, and each input field with "I" reads its
 * bytes and advances a shared offset. Index 65 is not a data field here: it flags and holds a
 * third bitmap in that field's slot.
 */
package com.obmerex.emp.format.ISO8583;

import com.obmerex.emp.core.Context;
import com.obmerex.emp.core.EMPConstance;
import com.obmerex.emp.data.DataElement;
import com.obmerex.emp.format.EMPFormatException;
import com.obmerex.emp.format.FormatElement;
import com.obmerex.emp.format.KeyedFormat;
import com.obmerex.emp.log.EMPLog;
import com.obmerex.emp.util.EBCDIC2GBKConvertor;

import java.io.ByteArrayOutputStream;

public class ISO8583Format extends KeyedFormat {
    /**
     * Set by setFormatDefine and handed to each ISO8583Field that format checks; while it is null,
     * format passes no define to the fields.
     */
    private ISO8583Define iso8583Define;

    /**
     * Must encode to exactly 4 bytes in the platform charset, or format throws.
     */
    private String messageType = "0020";

    /**
     * Only the exact value "EBCDIC" converts the message type; the value is also passed to each
     * field as its default code set.
     */
    private String codeSet = "ASCII";

    /**
     * Masks for the 8 bit positions within one bitmap byte, most significant first, so bit n of
     * the map is ind[(n - 1) % 8] in byte (n - 1) / 8.
     */
    private static int[] ind = { 0x80, 0x40, 0x20, 0x10, 0x08, 0x04, 0x02, 0x01 };

    /**
     * Entry k is 1 when field k + 1 was flagged in the last bitmap read. Each unformat clears it
     * first.
     */
    private int[] inputBitMap = new int[192];

    public void setCodeSet(String codeSet) {
        this.codeSet = codeSet;
    }

    public void setMsgType(String messageType) {
        this.messageType = messageType;
    }

    /**
     * Loads the class by name and creates it through its no-argument constructor. Any failure,
     * including a class that is not an ISO8583Define, is logged and rethrown as EMPFormatException
     * without the cause.
     */
    public void setFormatDefine(String className) throws EMPFormatException {
        try {
            Class defineClass = Class.forName(className);
            iso8583Define = (ISO8583Define) defineClass.newInstance();
        } catch (Exception e1) {
            EMPLog.log(EMPConstance.EMP_FORMAT, EMPLog.ERROR, 0, "ISO8583Format define failed! ERROR in format define extension [" + className + "] !", null);
            throw new EMPFormatException("ISO8583Format define failed! ERROR in format define extension [" + className + "] !");
        }
    }

    public void format(ByteArrayOutputStream outPut, Context context) throws Exception {
        byte[] messageType = this.messageType.getBytes();
        // A 4-character type such as "0200" passes; any other byte length stops formatting before
        // anything is written.
        if (messageType.length != 4) {
            EMPLog.log(EMPConstance.EMP_FORMAT, EMPLog.ERROR, 0, "ISO8583Format format failed! messageType should be 4 bytes! ", null);
            throw new EMPFormatException("ISO8583Format format failed! messageType should be 4 bytes! ");
        }
        if ("EBCDIC".equals(this.codeSet)) messageType = EBCDIC2GBKConvertor.GBK2EBCDIC(messageType);
        outPut.write(messageType);

        // An 8-byte or 16-byte map is written whole. A 24-byte map has only its first 16 bytes
        // written here, and its last 8 follow in the slot of field 65.
        byte[] bitMap = generateBitMap(context);
        if (bitMap.length < 17) {
            outPut.write(bitMap);
        } else {
            outPut.write(bitMap, 0, 16);
        }

        // Indexes are visited in ascending order, so fields come out in bitmap order whatever
        // their order in fmtElements.
        for (int idx = 1; idx <= 192; idx++) {
            if (idx != 65) {
                // Every field checked on the way gets the code set and define. Only the first one
                // whose index matches and whose IO type has "O" is formatted, and the break keeps
                // a second definition for the same index from writing too.
                for (int i = 0; i < this.fmtElements.size(); i++) {
                    FormatElement element = (FormatElement) this.fmtElements.get(i);
                    if (ISO8583Field.class.isAssignableFrom(element.getClass())) {
                        ISO8583Field field = (ISO8583Field) element;

                        field.setDefaultCodeSet(this.codeSet);
                        if (this.iso8583Define != null) field.setFormatDefine(this.iso8583Define);
                        if ((field.getFieldIdx() == idx) && (field.getIOType().indexOf("O") != -1)) {
                            field.format(outPut, context);
                            break;
                        }
                    }
                }
            } else {
                // The third map takes field 65's position, followed by 8 zero bytes; unformat
                // skips the same 8 bytes, so both sides stay aligned.
                if (bitMap.length > 16) {
                    outPut.write(bitMap, 16, 8);

                    outPut.write(new byte[8]);
                }
            }
        }
    }

    /**
     * Returns 8, 16 or 24 bytes, depending on the highest output field with a non-null value.
     * Fields 1 and 65 are never set from field data: bit 1 flags the second map and bit 65 the
     * third.
     */
    public byte[] generateBitMap(Context context) throws EMPFormatException {
        byte[] bitMap192 = new byte[24];
        int bitMapSize = 64;

        for (int i = 0; i < this.fmtElements.size(); i++) {
            FormatElement element = (FormatElement) this.fmtElements.get(i);
            if (ISO8583Field.class.isAssignableFrom(element.getClass())) {
                ISO8583Field field = (ISO8583Field) element;
                // Input-only fields stay out of the map even when the context holds a value for
                // them.
                if (field.getIOType().indexOf("O") == -1) {
                    continue;
                }

                Object value = field.getDataValue(context);
                if (value != null) {
                    int fieldIdx = field.getFieldIdx();
                    if ((fieldIdx != 1) && (fieldIdx != 65)) {
                        // Field 70, for example, raises the size to 128, sets bit 1 (high bit of
                        // byte 0) and sets ind[5] = 0x04 in byte 69 / 8 = 8.
                        if (fieldIdx > 65) {
                            if (bitMapSize < 128) bitMapSize = 128;
                            int fBit = bitMap192[0] & 0xFF;
                            fBit |= 128;
                            bitMap192[0] = (byte) fBit;
                        }
                        // Field 130 sets bit 65, the high bit of byte 8, sizes the map to 192 and
                        // sets ind[1] = 0x40 in byte 129 / 8 = 16.
                        if (fieldIdx > 128) {
                            bitMapSize = 192;
                            int fBit = bitMap192[8] & 0xFF;
                            fBit |= 128;
                            bitMap192[8] = (byte) fBit;
                        }

                        // Field 3, for example, lands in byte 0 with mask 0x20.
                        int idx = (fieldIdx - 1) / 8;
                        int idxByte = bitMap192[idx] & 0xFF;
                        int aByte = ind[((fieldIdx - 1) % 8)];
                        idxByte |= aByte;
                        bitMap192[idx] = (byte) idxByte;
                    }
                }
            }
        }

        // Logs only the bytes that will be returned, each as two hex digits, so 0x05 shows as
        // "05".
        StringBuffer bitmaplog = new StringBuffer("BITMAP:[ ");
        for (int i = 0; i < bitMapSize / 8; i++) {
            int t = bitMap192[i];
            // Java bytes are signed, so 0x80 reads as -128 and is brought back to 128 here.
            if (t < 0) t += 256;
            if (t < 16) bitmaplog.append("0");
            bitmaplog.append(Integer.toHexString(t) + " ");
        }
        bitmaplog.append("]");
        EMPLog.log(EMPConstance.EMP_FORMAT, EMPLog.INFO, 0, bitmaplog.toString(), null);

        switch (bitMapSize) {
        case 64:
            byte[] bitMap64 = new byte[8];
            System.arraycopy(bitMap192, 0, bitMap64, 0, 8);
            return bitMap64;
        case 128:
            byte[] bitMap128 = new byte[16];
            System.arraycopy(bitMap192, 0, bitMap128, 0, 16);
            return bitMap128;
        default:
            return bitMap192;
        }
    }

    /**
     * Fills inputBitMap[startIdx] to inputBitMap[startIdx + 63] from 8 bytes at offset, most
     * significant bit first: the byte 0x80 sets only inputBitMap[startIdx]. Entries outside that
     * range are left as they are, and the return value is the 8 bytes consumed.
     */
    public int readBitMap(byte[] src, int offset, int startIdx) {
        for (int i = 0; i < 8; i++) {
            int aByte = src[(offset + i)];
            if (aByte < 0) aByte += 256;

            for (int j = 0; j < 8; j++) {
                // Each pass takes the lowest remaining bit, which belongs to the rightmost
                // position of the byte, so k counts down from startIdx + i * 8 + 7.
                int k = startIdx + i * 8 + 7 - j;

                this.inputBitMap[k] = (aByte % 2);
                aByte /= 2;
            }
        }

        return 8;
    }

    /**
     * Returns the offset just past the last field read, not a byte count; each field gets the
     * context to unformat into.
     */
    public int unformat(byte[] src, int offset, Context context) throws EMPFormatException {
        EMPLog.log(EMPConstance.EMP_FORMAT, EMPLog.INFO, 0, "Source length: " + src.length, null);

        byte[] mType = new byte[4];
        // The message type is copied from src starting at offset.
        System.arraycopy(src, offset, mType, 0, 4);
        if ("EBCDIC".equals(this.codeSet)) mType = EBCDIC2GBKConvertor.EBCDIC2GBK(mType);
        // The decoded type is only logged and is not compared with messageType.
        String messageType = new String(mType);
        // readBitMap writes only the ranges it reads, so without this clear a second or third map
        // from an earlier message could flag fields here.
        java.util.Arrays.fill(this.inputBitMap, 0);
        offset += 4;
        EMPLog.log(EMPConstance.EMP_FORMAT, EMPLog.INFO, 0, "Message Type: " + messageType, null);

        offset += readBitMap(src, offset, 0);
        // The second bitmap is read only when bit 1 is set.
        if (this.inputBitMap[0] == 1) offset += readBitMap(src, offset, 64);

        for (int idx = 1; idx <= 192; idx++) {
            if (idx != 65) {
                for (int i = 0; i < this.fmtElements.size(); i++) {
                    FormatElement element = (FormatElement) this.fmtElements.get(i);
                    if (ISO8583Field.class.isAssignableFrom(element.getClass())) {
                        ISO8583Field field = (ISO8583Field) element;
                        if ((field.getFieldIdx() != idx) || (field.getIOType().indexOf("I") == -1)) {
                            continue;
                        }
                        // A flagged index is read by the first matching input field, and no other
                        // element is tried for it.
                        if (this.inputBitMap[(idx - 1)] == 1) {
                            field.setDefaultCodeSet(this.codeSet);
                            offset += field.unformat(src, offset, context);
                            break;
                        }
                        // An unflagged field fails only when its state is 'M'; otherwise the
                        // search goes on and the index stays unread.
                        if (field.getFieldState() == 'M') {
                            EMPLog.log(EMPConstance.EMP_FORMAT, EMPLog.ERROR, 0, "ISO8583Format unformat failed! Mandatory field [" + idx + "] not available!", null);
                            throw new EMPFormatException("ISO8583Format unformat failed! Mandatory field [" + idx + "] not available!");
                        }
                    }
                }
            } else {
                // With bit 65 set, the third map sits in field 65's slot and covers fields 129 to
                // 192. The 8 bytes after it are skipped, matching the zero bytes that format
                // writes.
                if (this.inputBitMap[64] != 1) continue;
                offset += readBitMap(src, offset, 128);
                offset += 8;
            }

        }

        // Leftover bytes only log a warning, and the returned offset shows where parsing stopped.
        if (offset != src.length) EMPLog.log(EMPConstance.EMP_FORMAT, EMPLog.WARNING, 0, "ISO8583Format unformat warning! Some bytes of source still left [" + offset + "/" + src.length + "]!", null);

        return offset;
    }

    /**
     * Renders the layout as indented text: the package tag at tabCount tabs, each element one tab
     * deeper on its own line, then the closing tag and the decorators at the first depth.
     */
    public String toString(int tabCount) {
        StringBuffer buf = new StringBuffer();
        int i;
        for (i = 0; i < tabCount; i++)
            buf.append("\t");
        buf.append("<ISO8583PkgFmt msgType=\"").append(this.messageType);
        buf.append("\"/>\n");
        for (i = 0; i < this.fmtElements.size(); i++) {
            com.obmerex.emp.format.FormatElement fmt = (com.obmerex.emp.format.FormatElement) this.fmtElements.get(i);
            buf.append(fmt.toString(tabCount + 1));

            buf.append("\n");
        }

        for (i = 0; i < tabCount; i++)
            buf.append("\t");
        buf.append("</ISO8583PkgFmt>");
        for (i = 0; i < this.getDecorators().size(); i++) {
            com.obmerex.emp.format.FormatElement fmt = (com.obmerex.emp.format.FormatElement) this.getDecorators().get(i);
            buf.append(fmt.toString(tabCount));

            buf.append("\n");
        }
        return buf.toString();
    }

    /**
     * Takes the same steps as the Context variant, but each field unformats into the given
     * DataElement.
     */
    public int unformat(byte[] src, int offset, DataElement dataElement) throws EMPFormatException {
        EMPLog.log(EMPConstance.EMP_FORMAT, EMPLog.INFO, 0, "Source length: " + src.length, null);

        byte[] mType = new byte[4];
        System.arraycopy(src, offset, mType, 0, 4);
        if ("EBCDIC".equals(this.codeSet)) mType = EBCDIC2GBKConvertor.EBCDIC2GBK(mType);
        String messageType = new String(mType);
        java.util.Arrays.fill(this.inputBitMap, 0);
        offset += 4;
        EMPLog.log(EMPConstance.EMP_FORMAT, EMPLog.INFO, 0, "Message Type: " + messageType, null);

        offset += readBitMap(src, offset, 0);
        if (this.inputBitMap[0] == 1) offset += readBitMap(src, offset, 64);

        for (int idx = 1; idx <= 192; idx++) {
            if (idx != 65) {
                for (int i = 0; i < this.fmtElements.size(); i++) {
                    FormatElement element = (FormatElement) this.fmtElements.get(i);
                    if (ISO8583Field.class.isAssignableFrom(element.getClass())) {
                        ISO8583Field field = (ISO8583Field) element;
                        if ((field.getFieldIdx() != idx) || (field.getIOType().indexOf("I") == -1)) {
                            continue;
                        }
                        if (this.inputBitMap[(idx - 1)] == 1) {
                            field.setDefaultCodeSet(this.codeSet);
                            offset += field.unformat(src, offset, dataElement);
                            break;
                        }
                        if (field.getFieldState() == 'M') {
                            EMPLog.log(EMPConstance.EMP_FORMAT, EMPLog.ERROR, 0, "ISO8583Format unformat failed! Mandatory field [" + idx + "] not available!", null);
                            throw new EMPFormatException("ISO8583Format unformat failed! Mandatory field [" + idx + "] not available!");
                        }
                    }
                }
            } else {
                if (this.inputBitMap[64] != 1) continue;
                offset += readBitMap(src, offset, 128);
                offset += 8;
            }

        }

        if (offset != src.length) EMPLog.log(EMPConstance.EMP_FORMAT, EMPLog.WARNING, 0, "ISO8583Format unformat warning! Some bytes of source still left [" + offset + "/" + src.length + "]!", null);

        return offset;
    }
}
