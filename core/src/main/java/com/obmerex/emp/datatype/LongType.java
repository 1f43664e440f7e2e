/*
 * Converts between locale-formatted text and Long values, and validates them against an inclusive
 * range whose defaults cover every long. convertFromString and the locale form of
 * validateStringValue parse through a locale NumberFormat via parseWhole and then build a Long
 * from the parsed value's text. The one-argument validateStringValue checks the characters and
 * uses Long.valueOf instead. When keepStringValue is set, values are kept as decimal text and
 * parsed back in getStringValue.
 */
package com.obmerex.emp.datatype;

import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Locale;

public class LongType extends EMPDataType {

	long max = Long.MAX_VALUE;
	long min = Long.MIN_VALUE;

	public Object convertFromString(String strValue, Locale locale) throws InvalidDataException {
		if (strValue != null && !"".equals(strValue)) {
			strValue = strValue.trim();
			Long value = null;
			try {
				NumberFormat numberformat = NumberFormat.getNumberInstance(locale);
				// A fractional result such as "2.5" makes the Long constructor throw, and that is
				// reported below as formatError.
				value = new Long(parseWhole(numberformat, strValue).toString());
			} catch (ParseException e) {
				throw new InvalidDataException(e);
			} catch (NumberFormatException e) {
				throw new InvalidDataException("formatError!" + e.getMessage());
			}
			// No range check is done here; max and min are enforced only by the validate methods.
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

		Long value = null;

		if (this.keepStringValue) {
			value = new Long((String) object);
		} else {
			value = (Long) object;
		}
		NumberFormat numberformat = NumberFormat.getNumberInstance(locale);
		// Formats with locale grouping, so 1234567 becomes "1,234,567" in Locale.US.
		return numberformat.format(value);
	}

	public boolean validateStringValue(String value) throws InvalidDataException {
		int i = 0;
		char c;
		value = value.trim();

		for (i = 0; i < value.length(); i++) {
			c = value.charAt(i);
			// 开头是负号也可以
			if ((!('0' <= c) || !(c <= '9')) && (i != 0 || c != '-')) {
				throw new InvalidDataException("formatError!The \"" + value + "\" contains \"" + c
						+ "\" which is not between 0 and 9.");
			}
		}

		Long tmp;
		try {
			// "9223372036854775808" passes the character check but overflows here, giving
			// formatError rather than rangeError.
			tmp = Long.valueOf(value);
		} catch (NumberFormatException e) {
			throw new InvalidDataException("formatError!" + e.getMessage());
		}

		if ((tmp.longValue() > max) || (tmp.longValue() < min))
			throw new InvalidDataException("rangeError!The value of \"" + value + "\"" + " must be between "
					+ getMin() + " to " + getMax() + ".");
		return true;
	}

	public boolean validateStringValue(String value, Locale locale) throws InvalidDataException {
		if (value == null || "".equals(value))
			return true;

		value = value.trim();
		NumberFormat numberformat = NumberFormat.getNumberInstance(locale);

		Long tmp = null;
		try {
			tmp = new Long(parseWhole(numberformat, value).toString());
		} catch (ParseException e) {
			throw new InvalidDataException(e);
		} catch (NumberFormatException e) {
			throw new InvalidDataException("formatError!" + e.getMessage());
		}

		// Both bounds are inclusive, so a value equal to max or min passes.
		if ((tmp.longValue() > max) || (tmp.longValue() < min))
			throw new InvalidDataException("The value[" + value + "] must be between" + getMin() + " to " + getMax()
					+ "!");
		return true;
	}

	public String getFormat() {
		String ret = "99(long类型)";
		return ret;
	}

	/**
	 * @param max
	 *            要设置的 max。
	 */
	public void setMax(long max) {
		this.max = max;
	}

	/**
	 * @param min
	 *            要设置的 min。
	 */
	public void setMin(long min) {
		this.min = min;
	}

	public long getMax() {
		return max;
	}

	public long getMin() {
		return min;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.obmerex.emp.datatype.EMPDataType#getJavaTypeName()
	 */
	public String getJavaTypeName() {
		return "long";
	}

}
