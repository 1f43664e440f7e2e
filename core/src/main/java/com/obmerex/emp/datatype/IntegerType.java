/*
 * Converts between locale-formatted text and Integer values, and validates them against an
 * inclusive range whose defaults cover every int. convertFromString and the locale form of
 * validateStringValue both parse through a locale NumberFormat via parseWhole and then build an
 * Integer from the parsed value's text. The one-argument validateStringValue checks the characters
 * and uses Integer.valueOf instead. When keepStringValue is set, values are held as decimal text
 * and parsed back in getStringValue.
 */
package com.obmerex.emp.datatype;

import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Locale;

public class IntegerType extends EMPDataType {

	int max = Integer.MAX_VALUE;
	int min = Integer.MIN_VALUE;

	public Object convertFromString(String strValue, Locale locale) throws InvalidDataException {
		if (strValue != null && !"".equals(strValue)) {
			strValue = strValue.trim();
			Integer value = null;
			try {
				NumberFormat numberformat = NumberFormat.getNumberInstance(locale);
				// Text that parses to a fraction, such as "1.5", or to a value beyond int range
				// produces a string that Integer rejects. That case is reported below as a
				// formatError.
				value = new Integer(parseWhole(numberformat, strValue).toString());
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
		Integer value = null;
		if (this.keepStringValue) {
			value = new Integer((String) object);
		} else {
			value = (Integer) object;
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
			// Only digits and a minus sign in first position are accepted, so "1.0" and "+5" fail
			// here.
			if ((!('0' <= c) || !(c <= '9')) && (i != 0 || c != '-')) // 开头是负号也可以
			{
				throw new InvalidDataException("formatError!The \"" + value + "\" contains \"" + c
						+ "\" which is not between 0 and 9.");
			}
		}

		Integer tmp;
		try {
			// A digit string outside int range, such as "2147483648", passes the character check
			// but fails here, giving formatError rather than rangeError.
			tmp = Integer.valueOf(value);
		} catch (NumberFormatException e) {
			throw new InvalidDataException("formatError!" + e.getMessage());
		}

		if ((tmp.intValue() > max) || (tmp.intValue() < min))
			throw new InvalidDataException("rangeError!The value of \"" + value + "\"" + " must be between "
					+ getMin() + " to " + getMax() + ".");
		return true;
	}

	public boolean validateStringValue(String value, Locale locale) throws InvalidDataException {
		if (value == null || "".equals(value))
			return true;

		value = value.trim();
		NumberFormat numberformat = NumberFormat.getNumberInstance(locale);

		Integer tmp = null;
		try {
			tmp = new Integer(parseWhole(numberformat, value).toString());
		} catch (ParseException e) {
			throw new InvalidDataException(e);
		} catch (NumberFormatException e) {
			throw new InvalidDataException("formatError!" + e.getMessage());
		}

		// Both bounds are inclusive: with min 1 and max 10, "1" and "10" each pass.
		if ((tmp.intValue() > max) || (tmp.intValue() < min))
			throw new InvalidDataException("The value[" + value + "] must be between" + getMin() + " to " + getMax()
					+ "!");
		return true;
	}

	public String getFormat() {
		String ret = "99(int类型)";
		return ret;
	}

	/**
	 * @param max
	 *            要设置的 max。
	 */
	public void setMax(int max) {
		this.max = max;
	}

	/**
	 * @param min
	 *            要设置的 min。
	 */
	public void setMin(int min) {
		this.min = min;
	}

	public int getMax() {
		return max;
	}

	public int getMin() {
		return min;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.obmerex.emp.datatype.EMPDataType#getJavaTypeName()
	 */
	public String getJavaTypeName() {
		return "integer";
	}

}
