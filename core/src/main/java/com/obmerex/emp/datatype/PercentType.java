/*
 * Converts between percent text and BigDecimal fractions, or per-mille text when isPercent is
 * false, keeping scale decimal places of the displayed number. Input is parsed with the locale's
 * percent format, so "12%" becomes 0.12. The value is then truncated toward zero to the stored
 * precision and, when keepStringValue is set, kept as text. getStringValue reverses this: it
 * applies the same truncation, grouping per showComma, and exactly scale fraction digits.
 */
package com.obmerex.emp.datatype;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.util.Locale;

public class PercentType extends EMPDataType {

	int scale = 2;

	boolean showComma = true;

	boolean isPercent = true;

	double min = -Double.MAX_VALUE;

	double max = Double.MAX_VALUE;

	public Object convertFromString(String strValue, Locale locale) throws InvalidDataException {
		if (strValue != null && !"".equals(strValue)) {
			strValue = strValue.trim();
			BigDecimal value = null;
			try {
				DecimalFormat numberformat = (DecimalFormat) DecimalFormat.getPercentInstance(locale);
				if (false == isPercent) {
					// Swapping the percent sign for the per-mille sign makes DecimalFormat use a
					// multiplier of 1000, so 125 per mille parses as 0.125.
					numberformat.applyPattern(numberformat.toPattern().replaceAll("%", "\u2030"));
				}
				value = new BigDecimal(parseWhole(numberformat, strValue).toString());
				// In per-mille mode three extra digits are kept instead of two, so scale 2 stores
				// 5 decimals.
				BigDecimal one = new BigDecimal("1");
				// Truncates the fraction to scale decimals of the displayed percent. With scale 2,
				// "12.345%" is stored as 0.1234.
				value = value.divide(one, scale + (isPercent ? 2 : 3), BigDecimal.ROUND_DOWN);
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

	public String getJavaTypeName() {
		return "decimal";
	}

	public String getStringValue(Object object, Locale locale) {
		if (object == null)
			return "";

		BigDecimal value = null;

		if (this.keepStringValue) {
			value = new BigDecimal((String) object);
		} else {
			value = (BigDecimal) object;
		}
		BigDecimal one = new BigDecimal("1");
		// The same truncation as on input. For example, 0.125 with scale 2 is displayed as
		// "12.50%".
		value = value.divide(one, scale + (isPercent ? 2 : 3), BigDecimal.ROUND_DOWN);
		DecimalFormat numberformat = (DecimalFormat) DecimalFormat.getPercentInstance(locale);
		if (false == isPercent) {
			numberformat.applyPattern(numberformat.toPattern().replaceAll("%", "\u2030"));
		}
		numberformat.setGroupingUsed(this.showComma);
		// Setting both minimum and maximum fraction digits fixes the digit count, so 0.5 prints as
		// "50.00%" at scale 2.
		numberformat.setMinimumFractionDigits(scale);
		numberformat.setMaximumFractionDigits(scale);

		return numberformat.format(value);
	}

	public boolean validateStringValue(String value) throws InvalidDataException {
		// Uses the JVM default locale.
		Locale locale = Locale.getDefault();
		return validateStringValue(value, locale);
	}

	public boolean validateStringValue(String value, Locale locale) throws InvalidDataException {
		if (value == null || "".equals(value))
			return true;

		value = value.trim();
		DecimalFormat numberformat = (DecimalFormat) DecimalFormat.getPercentInstance(locale);
		if (false == isPercent) {
			numberformat.applyPattern(numberformat.toPattern().replaceAll("%", "\u2030"));
		}

		BigDecimal tmp = null;
		try {
			tmp = new BigDecimal(parseWhole(numberformat, value).toString());
		} catch (ParseException e) {
			throw new InvalidDataException(e);
		}

		// min and max are compared with the parsed fraction, not the displayed percent, so "150%"
		// is checked as 1.5. No scale truncation is applied before the comparison.
		if ((tmp.doubleValue() > max) || (tmp.doubleValue() < min))
			throw new InvalidDataException("The value[" + value + "] must be between" + getMin() + " to " + getMax()
					+ "!");
		return true;
	}

	public boolean getIsPercent() {
		return isPercent;
	}

	public void setIsPercent(boolean isPercent) {
		this.isPercent = isPercent;
	}

	public double getMax() {
		return max;
	}

	public void setMax(double max) {
		this.max = max;
	}

	public double getMin() {
		return min;
	}

	public void setMin(double min) {
		this.min = min;
	}

	/**
	 * @return Returns the scale.
	 */
	public int getScale() {
		return scale;
	}

	/**
	 * @param scale
	 *            The scale to set.
	 */
	public void setScale(int scale) {
		// A changed scale alters how values are displayed, but values already stored keep the
		// precision they were truncated to.
		this.scale = scale;
	}

	/**
	 * @return Returns the showComma.
	 */
	public boolean getShowComma() {
		return showComma;
	}

	/**
	 * @param showComma
	 *            The showComma to set.
	 */
	public void setShowComma(boolean showComma) {
		this.showComma = showComma;
	}

}
