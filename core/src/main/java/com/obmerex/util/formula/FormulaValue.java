/*
 * Holds one typed formula value as a type code, a string form, an object form and a cached Date.
 * Each typed setter updates nDataType, stringValue and objValue together. Most typed getters parse
 * stringValue back and overwrite objValue with the result, while decimalValue and bigIntegerValue
 * cast objValue instead. setValue sorts an arbitrary object into a type code, and toString reports
 * error and unknown values through the string form.
 */
package com.obmerex.util.formula;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
* 表达式中的变量值
*/
public class FormulaValue
{
	/** 表达式值类型 */
	public int nDataType;
	/** string form of the value */
	private String stringValue;
	/** date value */
	Date d;
	/**
	 * Returned by getValue. Each getter that parses replaces it with its own parsed result.
	 */
	private Object objValue = null;
	/* data types */
	/** int. */
	public static final int dtINTEGER = 0;
	/** float. */
	public static final int dtFLOAT = 1;
	/** string. */
	public static final int dtSTRING = 2;
	/** bool. */
	public static final int dtBOOL = 3;
	/** date. */
	public static final int dtDATE = 4;
	/** unknown. */
	public static final int dtUNKNOWN = 5;	
	/** error. */
	public static final int dtERROR = 6;
	/** decimal. */
	public static final int dtDECIMAL = 7;
	/** BigInteger. */
	public static final int dtBIGINTEGER = 8;
	/** object. */
	public static final int dtOBJECT = 9;

	/**
	 * Indexed by type code, from dtINTEGER at 0 to dtOBJECT at 9.
	 */
	final static String dataTypeStr[] = { "INTEGER", "FLOAT", "STRING", "BOOL", "DATE", "UNKNOWN", "ERROR", "DECIMAL"
		, "BIGINTEGER", "OBJECT"
	}; 

	/**
	* get bool value
	*/
	public boolean bBooleanValue()
	{
		// Parsed from the string form without checking nDataType. Any string other than "true"
		// (ignoring case), including null, gives false.
		objValue = new Boolean(stringValue);
		return (new Boolean(stringValue)).booleanValue();
	}
	/**
	* set bool value
	*/
	public void bBooleanValue(boolean b)
	{
		nDataType = dtBOOL;
		stringValue = String.valueOf(b);
		objValue = new Boolean(b);
	}
	/**
	* get float value
	*/
	public float dFloatValue()
	{
		// A value set through the double overload is parsed back as a float, losing precision. A
		// null string form makes Float throw NullPointerException.
		objValue = new Float(stringValue);
		return ((Float) objValue).floatValue();
	}
	/**
	* set float value
	*/
	public void dFloatValue(double f)
	{
		nDataType = dtFLOAT;
		stringValue = String.valueOf(f);
		objValue = new Double(f);
	}

	public void dFloatValue(float f)
	{
		nDataType = dtFLOAT;
		stringValue = String.valueOf(f);
		objValue = new Float(f);
	}
	
	/** 返回设置值 */
	public Object getValue()
	{
		return objValue;
	}

	/** 设置值 */
	public void setValue(Object value)
	{
		// A null argument leaves the previous state unchanged.
		if (value == null)
			return;
		objValue = value;
		nDataType = dtOBJECT;
		if (value instanceof String)
		{
			stringValue = value.toString();
			nDataType = dtSTRING;
			d = null;
		}
		else if (value instanceof java.util.Date)
		{
			nDataType = dtDATE;
			stDateValue((java.util.Date) value);
		}
		else if (value instanceof Float)
		{
			nDataType = dtFLOAT;
			stringValue = value.toString();
		}
		else if (value instanceof Double)
		{
			nDataType = dtFLOAT;
			stringValue = value.toString();
		}
		else if (value instanceof Long)
		{
			// For a long outside int range, dBigIntegerValue then changes the type code to
			// dtBIGINTEGER, so 3000000000L ends up as dtBIGINTEGER. A long such as 5L stays
			// dtINTEGER, held as Integer 5.
			nDataType = dtINTEGER;
			stringValue = value.toString();
			// Narrowed to Integer when it fits in int range; a larger value is held as a BigInteger.
			if (((Long) value).longValue() == ((Long) value).intValue())
				objValue = new Integer(stringValue);
			else
				dBigIntegerValue(BigInteger.valueOf(((Long) value).longValue()));
		}
		else if (value instanceof Integer)
		{
			nDataType = dtINTEGER;
			stringValue = value.toString();
		}
		else if (value instanceof Boolean)
		{
			nDataType = dtBOOL;
			stringValue = value.toString();
		}
		else if (value instanceof BigDecimal)
			dDecimalValue( (BigDecimal)value );
		else if (value instanceof BigInteger)
			dBigIntegerValue( (BigInteger)value );
		else
			nDataType = dtOBJECT;
	}
	/**
	* get integer value
	*/
	public int nIntValue()
	{
		// Parses the string form, so "1.5" or an out-of-range number throws NumberFormatException.
		objValue = new Integer(stringValue);
		return Integer.parseInt(stringValue);
	}
	/**
	* set integer value
	*/
	public void nIntValue(int i)
	{
		nDataType = dtINTEGER;
		stringValue = String.valueOf(i);
		objValue = new Integer(i);
	}
	/**
	* get string value
	*/
	public String sStringValue()
	{
		objValue = stringValue;
		return stringValue;
	}
	/**
	* set string value
	*/
	public void sStringValue(String s)
	{
		nDataType = dtSTRING;
		stringValue = s;

		d = null;

		objValue = s;
	}
	/**
	* get date value
	*/
	public Date stDateValue()
	{
		if (d == null)
		{
			// The date is parsed lazily from position 0 and cached in d. A string that fails to
			// parse returns null without throwing, and d stays null, so the next call parses
			// again.
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy/MM/dd");
			ParsePosition pos = new ParsePosition(0);

			d = formatter.parse(stringValue, pos);
		}

		objValue = d;
		return d;
	}
	/**
	* set date value
	*/
	public void stDateValue(Date d)
	{
		nDataType = dtDATE;
		this.d = d;
		// The string form is always written in yyyy/MM/dd, which the getter parses back.
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy/MM/dd");
		String ss = formatter.format(d);

		stringValue = ss;

		objValue = d;
	}
	/**
	* string to date(format is #year/month/day#)
	*/
	public Date stringToDate(String value)
	{
		Date d;
		
		d = null;
		
		String s = value;

		// Drops the leading delimiter. The day is taken as the digits after the second '/'.
		s = s.substring(1);

		int e, b;

		e = s.indexOf('/');

		String y, m, Day;

		y = s.substring(0, e);
		b = e + 1;
		e = s.indexOf('/', b);
		m = s.substring(b, e);
		b = e + 1;
		e = b;
		while (e < s.length() && Character.isDigit(s.charAt(e)))
			e++;
		Day = s.substring(b, e);
		
		Calendar c = Calendar.getInstance();
		// The month is decreased by one because Calendar months count from zero. The time of day
		// keeps the current time from getInstance, and the lenient calendar rolls out-of-range
		// days into the next month. The result is not stored in d.
		c.set(Integer.parseInt(y), (Integer.parseInt(m)-1), Integer.parseInt(Day));
		d = c.getTime();
		
		return d;
	}
	
	/** 设置Decimal值. */
	public void dDecimalValue( BigDecimal value )
	{
		nDataType = dtDECIMAL;
		objValue = value;
		stringValue = value.toString();
	}
	
	/** 返回Decimal值. */
	public BigDecimal decimalValue()
	{
		// Casts objValue, so a value set through any other setter throws ClassCastException here.
		return (BigDecimal) objValue;
	}
	
	/** 设置BigInteger值. */
	public void dBigIntegerValue( BigInteger value )
	{
		nDataType = dtBIGINTEGER;
		objValue = value;
		stringValue = value.toString();
	}
	
	/** 返回BigInteger值. */
	public BigInteger bigIntegerValue()
	{
		return (BigInteger) objValue;
	}

	public String toString() {
		if (nDataType == dtERROR || nDataType == dtUNKNOWN) {
			return "ERROR: " + stringValue;
		}
		// Needs objValue to be set. A fresh object, whose type code is 0, throws
		// NullPointerException here.
		return objValue.toString();
	}
}
