/*
 * Validates text against a configurable regular expression. By default that is 3 or 4 digits, an
 * optional hyphen, and then 3 to 8 digits, as in "010-12345678". Values are stored as the trimmed
 * string; null or empty input converts to null and validates as true.
 */
package com.obmerex.emp.datatype;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PatternType extends EMPDataType {

	protected String regFormat = "\\d{3,4}\\-?\\d{3,8}";

	public Object convertFromString(String strValue, Locale locale) throws InvalidDataException {
		if (strValue != null && !"".equals(strValue)) {
			strValue = strValue.trim();
			Pattern pattern = Pattern.compile(regFormat);
			Matcher matcher = pattern.matcher(strValue);
			// matches() requires the whole trimmed value to fit the pattern, so "010-12345678x"
			// fails.
			if (!matcher.matches()) {
				throw new InvalidDataException("The value[" + strValue + "] must match the format[" + regFormat + "]!");
			}
			return strValue;
		}
		return null;
	}

	public String getJavaTypeName() {
		return "string";
	}

	public String getStringValue(Object object, Locale locale) {
		if (object == null)
			return "";
		return object.toString();
	}

	public boolean validateStringValue(String value) throws InvalidDataException {
		// The locale plays no part in matching.
		return validateStringValue(value, null);
	}

	public boolean validateStringValue(String value, Locale locale) throws InvalidDataException {
		if (value == null || "".equals(value)) {
			return true;
		} else {
			value = value.trim();
			Pattern pattern = Pattern.compile(this.regFormat);
			Matcher matcher = pattern.matcher(value);

			if (!matcher.matches()) {
				throw new InvalidDataException("The value[" + value + "] must match the phone format!");
			}
			return true;
		}
	}

	/**
	 * @return Returns the regFormat.
	 */
	public String getRegFormat() {
		return regFormat;
	}

	/**
	 * @param regFormat
	 *            The regFormat to set.
	 */
	public void setRegFormat(String regFormat) {
		// The pattern is compiled again on each call, so a new value takes effect at the next
		// conversion or validation.
		this.regFormat = regFormat;
	}
}
