/*
 * Turns a field value into text of exactly len bytes in the platform charset, padding with padChar
 * or cutting by alignment, and unformat strips that padding again. extract reports len as the
 * field size unless a decorator of the parent finds its own boundary. toFixedLen does the
 * byte-level padding and cutting and can also be called on its own.
 */
package com.obmerex.emp.format.String;

import com.obmerex.emp.core.EMPConstance;
import com.obmerex.emp.data.DataField;
import com.obmerex.emp.format.EMPFormatException;
import com.obmerex.emp.format.FormatElement;
import com.obmerex.emp.format.FormatField;
import com.obmerex.emp.log.EMPLog;

/**
 * 
 * <p>
 * Title:固定长度字段格式
 * </p>
 * 
 * <p>
 * Description:用于对象的固定长度格式
 * <field name="PARA" length="10" type="string" validation="A">
 * 		<FIXED_LENGTH  dataName="" cSet="" len="10" padChar=" " aligment="left"/>
 * </field>
 * </p>
 * 
 */
public class FixedLenFormat extends FormatField {
	/**
	 * format counts this in bytes of the platform charset and throws unless it is above zero.
	 */
	private int len;

	private char padChar = ' ';

	/**
	 * "left", "right" and "center" match in any case. Any other value, including this default,
	 * keeps the head and pads after it in toFixedLen, and strips nothing in unformat.
	 */
	private String aligment = "none";

	/**
	 * 设置对齐方式
	 * 
	 * @param aligment
	 */
	public void setAligment(String aligment) {
		this.aligment = aligment;
	}

	/**
	 * 设置填充字符串的长度
	 * 
	 * @param len
	 */
	public void setLen(int len) {
		this.len = len;
	}

	/**
	 * 设置填充字符
	 * 
	 * @param padChar
	 */
	public void setPadChar(String padChar) {
		// Only the first char is kept, so an empty string throws StringIndexOutOfBoundsException.
		this.padChar = padChar.charAt(0);
	}

	/**
	 * 获取定长字符串的长度
	 * 
	 * @return
	 */
	public int getLen() {
		return len;
	}

	/**
	 * 获得对齐方式
	 * 
	 * @return
	 */
	public String getAligment() {
		return aligment;
	}
	/**
	 * 获得填充字符
	 * @return char
	 */
	public char getPadChar() {
		return padChar;
	}

	/**
	 * 格式化对象（固定长度）
	 * 
	 * @param dataField
	 * @return
	 * @throws EMPFormatException
	 */
	public Object format(DataField dataField) throws EMPFormatException {
		int len = this.getLen();
		if (len <= 0) {
			EMPLog.log(EMPConstance.EMP_FORMAT, EMPLog.ERROR, 0, "FixedLenFormat format failed! len should not be null or 0!", null);
			throw new EMPFormatException("FixedLenFormat format failed! len should not be null or 0!");
		}
		String valueStr = (String) dataField.getValue();
		if (valueStr == null) {
			valueStr = "";
		}

		// Because len counts bytes, a char that encodes to several bytes uses several of them.
		// Only the first byte of the pad char is used.
		byte[] valueBytes = valueStr.getBytes();
		byte padCharByte = ("" + padChar).getBytes()[0];
		valueBytes = toFixedLen(valueBytes, len, padCharByte, aligment);
		return new String(valueBytes);
	}

	/**
	 * 解包，按对齐方式去除填充字符
	 * 
	 * @param src
	 *            字符串
	 * @param dataField
	 */
	public void unformat(Object src, DataField dataField) {
		// Left and center strip trailing pad chars, right and center strip leading ones; "AB  "
		// left-aligned with pad ' ' becomes "AB". An empty source gives "".
		String mySrc = (String) src;
		int realLen = mySrc.length();

		int b = 0, e = realLen - 1;

		if ((aligment != null) && ("left".equalsIgnoreCase(aligment) || "center".equalsIgnoreCase(aligment))) {
			for (int i = realLen - 1; i >= 0; i--) {
				if (mySrc.charAt(i) != padChar) {
					e = i;
					break;
				}
			}
		}

		if ((aligment != null) && ("right".equalsIgnoreCase(aligment) || "center".equalsIgnoreCase(aligment))) {
			for (int i = 0; i < realLen; i++) {
				if (mySrc.charAt(i) != padChar) {
					b = i;
					break;
				}
			}
		}

		String value = mySrc.substring(b, e + 1);
		dataField.setValue(value);
	}

	/**
	 * 拆包（固定长度）
	 * 
	 * @param src
	 * @param offset
	 * @return
	 * @throws EMPFormatException
	 */
	public int extract(Object src, int offset) throws EMPFormatException {
		// A boundary found by a parent decorator, such as a delimiter, wins over len.
		int retLen = super.extract(src, offset);
		if (retLen != -1) {
			return retLen;
		}

		return len;
	}

	public String toString(int tabCount) {
		StringBuffer buf = new StringBuffer();
		int i;
		for (i = 0; i < tabCount; i++) {
			buf.append("\t");
		}

		buf.append("<FixedLenFormat dataName=\"");
		buf.append(getDataName());
		buf.append("\" len=\"").append(len).append("\" padChar=\"").append(padChar);
		buf.append("\" aligment=\"").append(aligment);
		buf.append("\"/>\n");

		for (i = 0; i < this.getDecorators().size(); i++) {
			FormatElement fmt = (FormatElement) this.getDecorators().get(i);
			buf.append(fmt.toString(tabCount));
			buf.append("\n");
		}

		return buf.toString();
	}

	/**
	 * 标准定长
	 * 
	 * @param src
	 * @param len
	 * @param padCharByte
	 * @param alignment
	 * @return
	 */
	public static byte[] toFixedLen(byte[] src, int len, byte padCharByte, String alignment) {
		// Always returns exactly len bytes, with pad bytes wherever src does not reach. Right
		// alignment keeps the tail: "ABCDE" to 3 gives "CDE", and "AB" to 5 gives "   AB". Center
		// keeps the middle: "AB" to 5 starts at 5/2 - 2/2 = 1, giving " AB  ", and "ABCDEF" to 4
		// copies from 6/2 - 4/2 = 1, giving "BCDE". Otherwise the head is kept: "ABCDE" to 3 gives
		// "ABC".
		int realLen = src.length;
		byte[] retBytes = new byte[len];
		// 字节填充
		for (int i = 0; i < len; i++) {
			retBytes[i] = padCharByte;
		}

		int b = 0, b1 = 0;
		if ("right".equalsIgnoreCase(alignment)) {
			if (realLen > len) { // 需要截取
				b1 = realLen - len;
				realLen = len; // 对齐的是len部分
			}
			b = len - realLen;
		} else if ("center".equalsIgnoreCase(alignment)) {
			if (realLen > len) {
				b1 = realLen / 2 - len / 2;
				realLen = len;
			}
			b = len / 2 - realLen / 2;
		} else {
			if (realLen > len) { // 需要截取
				realLen = len; // 对齐的是len部分
			}
		}
		System.arraycopy(src, b1, retBytes, b, realLen);
		return retBytes;
	}

}
