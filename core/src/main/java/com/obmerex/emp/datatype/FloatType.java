/*
 * Converts between locale-formatted text and Float values, and validates text against an inclusive
 * min/max range. convertFromString and the locale form of validateStringValue both trim the input
 * and read it through a locale NumberFormat via parseWhole. The one-argument validateStringValue
 * takes a different path: it screens the characters and then uses Float.valueOf. When the
 * inherited keepStringValue flag is set, converted values are kept as their Float.toString text,
 * and getStringValue parses that text back before formatting it.
 */
package com.obmerex.emp.datatype;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Locale;

public class FloatType extends EMPDataType {

	float max = Float.MAX_VALUE;
	/**
	 * The lowest finite float; Float.MIN_VALUE would instead be the smallest positive value.
	 */
	float min = -Float.MAX_VALUE;

	public Object convertFromString(String strValue, Locale locale) throws InvalidDataException {
		if (strValue != null && !"".equals(strValue)) {
			strValue = strValue.trim();
			Float value = null;
			try {
				NumberFormat numberformat = NumberFormat.getNumberInstance(locale);
				// The parsed number's text is rebuilt as a Float. No range check happens here; max
				// and min are checked only in the validate methods.
				value = new Float(parseWhole(numberformat, strValue).toString());
			} catch (ParseException e) {
				throw new InvalidDataException(e);
			}
			if (this.keepStringValue) {
				return value.toString();
			} else {
				return value;
			}
		} else {
			return null;
		}
	}

	public String getStringValue(Object object, Locale locale) {
		if (object == null)
			return "";

		Float value = null;

		if (this.keepStringValue) {
			// This undoes the string form that convertFromString stores when keepStringValue is
			// set.
			value = new Float((String) object);
		} else {
			value = (Float) object;
		}
		NumberFormat numberformat = NumberFormat.getNumberInstance(locale);
		// Grouping follows the locale, so 1234.5 formats as "1,234.5" for Locale.US.
		return numberformat.format(value);
	}

	public boolean validateStringValue(String value) throws InvalidDataException {
		int i = 0;
		char c;
		value = value.trim();

		for (i = 0; i < value.length(); i++) {
			c = value.charAt(i);
			// 开头是负号也可以
			if ((!('0' <= c) || !(c <= '9')) && (c != '.') && (i != 0 || c != '-')) {
				throw new InvalidDataException("formatError!The \"" + value + "\" contains \"" + c
						+ "\" which is not between 0 and 9.");
			}
		}

		Float tmp;
		try {
			tmp = Float.valueOf(value);
		} catch (NumberFormatException e) {
			throw new InvalidDataException("formatError!" + e.getMessage());
		}

		// A digit string too large for a float parses to Infinity, which exceeds max and so gives
		// a range error rather than a format error.
		if ((tmp.floatValue() > max) || (tmp.floatValue() < min))
			throw new InvalidDataException("rangeError!The value of \"" + value + "\"" + " must be between "
					+ getMin() + " to " + getMax() + ".");
		return true;
	}

	public boolean validateStringValue(String value, Locale locale) throws InvalidDataException {
		if (value == null || "".equals(value))
			return true;

		value = value.trim();
		NumberFormat numberformat = NumberFormat.getNumberInstance(locale);

		Float tmp = null;
		try {
			tmp = new Float(parseWhole(numberformat, value).toString());
		} catch (ParseException e) {
			throw new InvalidDataException(e);
		}

		if ((tmp.floatValue() > max) || (tmp.floatValue() < min))
			throw new InvalidDataException("The value[" + value + "] must be between" + getMin() + " to " + getMax()
					+ "!");
		return true;
	}

	public String getFormat() {
		String ret = "999.9(float类型)";
		return ret;
	}

	/**
	 * @param max
	 *            要设置的 max。
	 */
	public void setMax(float max) {
		this.max = max;
	}

	/**
	 * @param min
	 *            要设置的 min。
	 */
	public void setMin(float min) {
		this.min = min;
	}

	public String getMax() {
		// The "#.#" pattern prints the bound without grouping or exponent, using the default
		// locale rather than the caller's.
		DecimalFormat numberformat = (DecimalFormat) DecimalFormat.getNumberInstance();
		numberformat.applyPattern("#.#");
		return numberformat.format(max);
	}

	public String getMin() {
		DecimalFormat numberformat = (DecimalFormat) DecimalFormat.getNumberInstance();
		numberformat.applyPattern("#.#");
		return numberformat.format(min);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.obmerex.emp.datatype.EMPDataType#getJavaTypeName()
	 */
	public String getJavaTypeName() {
		return "float";
	}

}
