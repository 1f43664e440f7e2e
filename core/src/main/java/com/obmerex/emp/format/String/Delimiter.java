/*
 * Marks the end of a field with a delimiter text, for String and byte[] data alike. addDecoration
 * appends the delimiter, extract finds its next occurrence to size the field, and removeDecoration
 * drops that many trailing units again.
 */
package com.obmerex.emp.format.String;

import com.obmerex.emp.format.Decorator;
import com.obmerex.emp.util.EMPUtils;

public class Delimiter extends Decorator {
	/**
	 * Must be set before use, since each method reads it directly.
	 */
	String delimChar;

	/**
	 * Returns the field length including the delimiter, or -1 when no delimiter follows offset.
	 * For example, "AB|CD" with "|" at offset 0 gives 2 - 0 + 1 = 3.
	 */
	public int extract(Object src, int offset) {
		if (String.class.isAssignableFrom(src.getClass())) {
			int idx = ((String) src).indexOf(this.delimChar, offset);
			if (idx < 0) {
				return -1;
			}
			return idx - offset + this.delimChar.length();
		} else {
			byte[] srcArr = (byte[]) src;
			// For bytes, the delimiter is searched for and counted as the default-charset bytes.
			byte[] delimArr = delimChar.getBytes();
			int idx = EMPUtils.findSubArray(srcArr, delimArr, offset);
			if (idx < 0) {
				return -1;
			}
			return idx - offset + delimArr.length;
		}
	}

	public Object addDecoration(Object src) {
		if (String.class.isAssignableFrom(src.getClass())) {
			return (String) src + delimChar;
		} else {
			byte[] srcArr = (byte[]) src;
			byte[] delimArr = delimChar.getBytes();

			byte[] dst = new byte[srcArr.length + delimArr.length];
			System.arraycopy(srcArr, 0, dst, 0, srcArr.length);
			System.arraycopy(delimArr, 0, dst, srcArr.length, delimArr.length);
			return dst;
		}
	}

	/**
	 * Cuts the last delimiter-length chars or bytes without checking that they match, so src
	 * should be a value that extract has bounded.
	 */
	public Object removeDecoration(Object src) {
		if (String.class.isAssignableFrom(src.getClass())) {
			String strSrc = (String) src;
			return strSrc.subSequence(0, (strSrc.length() - this.delimChar.length()));
		} else {
			byte[] srcArr = (byte[]) src;
			byte[] delimArr = delimChar.getBytes();

			byte[] dst = new byte[srcArr.length - delimArr.length];
			System.arraycopy(srcArr, 0, dst, 0, srcArr.length - delimArr.length);
			return dst;
		}
	}

	public String getDelimChar() {
		return delimChar;
	}

	public void setDelimChar(String delimChar) {
		this.delimChar = delimChar;
	}

	public String toString() {
		return toString(0);
	}

	/**
	 * 对象描述函数
	 * 
	 * @param tabCount
	 * @return
	 */
	public String toString(int tabCount) {
		StringBuffer buf = new StringBuffer();
		int i;
		for (i = 0; i < tabCount; i++) {
			buf.append("\t");
		}

		buf.append("<delim delimChar=\"");
		buf.append(delimChar);
		buf.append("\"/>");
		return buf.toString();
	}
}
