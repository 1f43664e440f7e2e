/*
 * Validates identity numbers of 15 or 18 characters and does nothing else with them. The leading
 * characters must all be digits, and the embedded yyyyMMdd birth date must be a real calendar
 * date. An 18-character value must also end with a check character computed from its first 17
 * digits. convertFromString runs this validation and returns the input unchanged, and null or
 * empty values pass.
 */
package com.obmerex.emp.datatype;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class IdentityType extends EMPDataType {

	public Object convertFromString(String strValue, Locale locale) throws InvalidDataException {
		validateStringValue(strValue, locale);
		// Returns the untrimmed input, because validation trimmed only its own copy.
		return strValue;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.obmerex.emp.datatype.EMPDataType#getJavaTypeName()
	 */
	public String getJavaTypeName() {
		return "string";
	}

	public String getStringValue(Object object, Locale locale) {
		if (object == null)
			return "";
		return object.toString();
	}

	public boolean validateStringValue(String value) throws InvalidDataException {
		// The locale plays no part in the check.
		return validateStringValue(value, null);
	}

	public boolean validateStringValue(String value, Locale locale) throws InvalidDataException {
		if (value == null || "".equals(value))
			return true;
		value = value.trim();
		if (value.length() != 15 && value.length() != 18) {
			throw new InvalidDataException("The Identity length must be 15 or 18!");
		}
		String str = null;
		if (value.length() == 18) {
			str = value.substring(0, 17);
		} else {
			// 15-digit numbers carry a two-digit year; expand it to the 19xx form
			str = value.substring(0, 6) + "19" + value.substring(6, 15);
		}
		// Requires all 17 characters of str to be digits. The 18th character of an 18-long value
		// is checked separately, as the verification code below.
		Pattern pattern = Pattern.compile("\\d*");
		Matcher matcher = pattern.matcher(str);
		if (!matcher.matches()) {
			throw new InvalidDataException("The value of \"" + value + "\" must match the Identity format!");
		}
		// Characters 6 to 13 of the 17-digit form hold the birth date, for example "19900101".
		String dateStr = str.substring(6, 14);
		SimpleDateFormat dateformat = new SimpleDateFormat("yyyyMMdd");
		// Non-lenient parsing rejects a date such as 19900230 instead of rolling it over into
		// March.
		dateformat.setLenient(false);
		try {
			dateformat.parse(dateStr);
		} catch (ParseException e) {
			throw new InvalidDataException("The date be contained in Identity is error!");
		}

		if (value.length() == 18) {
			int[] wi = { 7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2 };
			String[] verifyCodeList = { "1", "0", "x", "9", "8", "7", "6", "5", "4", "3", "2" };
			int totalCode = 0;
			// The weighted sum of the 17 digits modulo 11 picks the expected last character ("x" or "X").
			for (int k = 0; k < 17; k++)
				totalCode += Integer.parseInt(str.substring(k, k + 1)) * wi[k];

			// For example, a total of 24 gives 24 % 11 = 2, which selects "x".
			String code = verifyCodeList[totalCode % 11];
			if (!code.equalsIgnoreCase(value.substring(17))) {
				throw new InvalidDataException("The last verifyCode is error!");
			}
		} else
			return true;

		return true;
	}
}
