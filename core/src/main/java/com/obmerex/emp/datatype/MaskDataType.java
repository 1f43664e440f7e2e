package com.obmerex.emp.datatype;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Masked string type. regExp decides which input is valid, and mask lays out digits, flag
 * characters and separators for storage and display.
 */
public class MaskDataType extends EMPDataType {

	String regExp = null;

	String mask = null;

	boolean showSeparator = true;

	boolean keepSeparator = true;

	boolean keepFlag = true;

	String flag = "*";

	public Object convertFromString(String strValue, Locale locale) throws InvalidDataException {
		// strValue must not be null, and validation needs regExp to be set.
		strValue = strValue.trim();

		try {
			this.validateStringValue(strValue);
		} catch (InvalidDataException e1) {
			throw e1;
		}

		StringBuffer tmp = new StringBuffer(strValue.length());

		if (mask != null) {
			// Each digit or flag position in the mask uses up one input character, so regExp must
			// ensure the input covers every such position.
			int idx = 0; // user input index
			for (int i = 0; i < mask.length(); i++) {
				char c = mask.charAt(i);

				if (('0' <= c && c <= '9') || (this.checkFlag(c) && !keepFlag)) {
					// if c is a number or at the mid-place
					// of input but not keepFlag then get it
					tmp.append(strValue.charAt(idx));
					idx++;
				} else if (this.checkFlag(c) && keepFlag) {
					// if c is the flag and keepFlag is true then get the flag
					tmp.append(String.valueOf(c));
					idx++;
				} else {
					// if the character is seperator then check keepSeparator
					if (keepSeparator)
						tmp.append(String.valueOf(c));
					// and then check the behide character is a number or not
					c = idx < strValue.length() ? strValue.charAt(idx) : '0';
					if (('0' > c || c > '9') && !this.checkFlag(c)) {
						// if not then move user input one down
						idx++;
					}
				}
			}// end scan the mask
		}

		return tmp.toString();
	}

	/**
	 * Same walk as convertFromString, but with showSeparator instead of keepSeparator; keep the
	 * two in step. value must not be null.
	 */
	public String getStringValue(Object value, Locale locale) {
		String strValue = value.toString();
		strValue = strValue.trim();

		if (mask != null) {
			StringBuffer tmp = new StringBuffer(mask.length());
			char flagChar = flag.charAt(0);
			int idx = 0; // user input index
			for (int i = 0; i < mask.length(); i++) {
				char c = mask.charAt(i);

				if (('0' <= c && c <= '9') || (this.checkFlag(c) && !keepFlag)) {
					// if c is a number or at the mid-place
					// of input but not keepFlag then get it
					tmp.append(strValue.charAt(idx));
					idx++;
				} else if (this.checkFlag(c) && keepFlag) {
					// if c is the flag and keepFlag is true then get the flag
					tmp.append(String.valueOf(c));
					idx++;
				} else {
					// if the character is seperator then check showSeparator
					if (showSeparator)
						tmp.append(String.valueOf(c));
					// and then check the behide character is a number or not
					c = idx < strValue.length() ? strValue.charAt(idx) : '0';
					if (('0' > c || c > '9') && !this.checkFlag(c)) {
						// if not then move user input one down
						idx++;
					}
				}
			}// end scan the mask

			return tmp.toString();
		}
		return strValue;
	}

	public boolean validateStringValue(String value) throws InvalidDataException {

		value = value.trim();

		Pattern pattern = Pattern.compile(regExp);
		Matcher matcher = pattern.matcher(value);
		// matches() requires the whole trimmed value to fit regExp.
		if (!matcher.matches()) {
			throw new InvalidDataException("formatError!The correct format is \"" + mask + "\".");
		}

		// indexOf looks for the whole flag string, not for each of its characters.
		if (!keepFlag && (value.indexOf(flag) != -1)) {
			throw new InvalidDataException("formatError!The input should not contains \"" + flag + "\" while keepFlag is false!");
		}
		return true;
	}

	public boolean validateStringValue(String value, Locale locale) throws InvalidDataException {

		value = value.trim();
		Pattern pattern = Pattern.compile(regExp);
		Matcher matcher = pattern.matcher(value);
		if (!matcher.matches()) {
			throw new InvalidDataException("formatError!The correct format is \"" + mask + "\".");
		}

		if (!keepFlag && (value.indexOf(flag) != -1)) {
			throw new InvalidDataException("formatError!The input should not contains \"" + flag + "\" while keepFlag is false!");
		}

		return true;
	}

	/**
	 * True when c occurs in flag; every pass of the loop repeats the same test.
	 */
	private boolean checkFlag(char c) {
		for (int i = 0; i < flag.length(); i++) {
			if (flag.indexOf(c) == -1)
				return false;
		}
		return true;
	}

	public String getFormat() {
		return mask;
	}

	public String getMax() {
		// mask must be set before this is called.
		String ret = String.valueOf(mask.length()) + "个字符";
		return ret;
	}

	public String getMin() {
		String ret = "0个字符";
		return ret;
	}

	/**
	 * @param str
	 *            要设置的 regExp。
	 */
	public void setRegExp(String str) {
		// str must not be null.
		str = str.trim();
		this.regExp = str;
	}

	/**
	 * @param str
	 *            要设置的 mask。
	 */
	public void setMask(String str) {
		str = str.trim();
		this.mask = str;
	}

	/**
	 * @param value
	 *            要设置的 keepSeparator。
	 */
	public void setKeepSeparator(boolean value) {
		this.keepSeparator = value;
	}

	public void setShowSeparator(boolean value) {
		this.showSeparator = value;
	}

	public void setKeepFlag(boolean value) {
		this.keepFlag = value;
	}

	public void setFlag(String value) {
		this.flag = value;
	}

	public String getRegExp() {
		return this.regExp;
	}

	public String getMask() {
		return this.mask;
	}

	/**
	 * @return Returns the keepSeparator.
	 */
	public boolean getKeepSeparator() {
		return keepSeparator;
	}

	/**
	 * @return Returns the showSeparator.
	 */
	public boolean getShowSeparator() {
		return showSeparator;
	}

	/**
	 * @return Returns the keepFlag.
	 */
	public boolean getKeepFlag() {
		return keepFlag;
	}

	/**
	 * @return Returns the flag.
	 */
	public String getFlag() {
		return flag;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.obmerex.emp.datatype.EMPDataType#getJavaTypeName()
	 */
	public String getJavaTypeName() {
		return "mask";
	}

}
