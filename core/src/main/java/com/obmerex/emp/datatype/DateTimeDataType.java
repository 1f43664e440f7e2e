/*
 * Converts, validates and formats dates with SimpleDateFormat and the pattern in dateTimeFormat,
 * in non-lenient mode so out-of-range fields are rejected rather than rolled over. Optional bounds
 * are given as text through setMax and setMin, parsed with the same pattern, and kept both as Date
 * values for the comparison in validateStringValue and as their original strings for messages and
 * the getters. Because bounds are parsed when set, the pattern in effect at that moment decides
 * how they are read.
 */
package com.obmerex.emp.datatype;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 提供有关日期数据的处理。
 * DateTimeDataType完成对日期数据的字符串转换和校验。
 * 提供如下功能：
 * <p> 将字符串转换为日期对象 </p>
 * <p> 将日期对象转换为字符串 </p>
 * <p> 给定格式和最大最小值限制下的字符串进行校验 </p>
 * <p> 日期数据类型的Java类型名 </p>
 * <p> 日期数据类型的格式化模式 </p>
 * <p> 日期的最大值、最小值 </p>
 */
public class DateTimeDataType extends EMPDataType
{

    /**
     * Default pattern; the field is protected, so a subclass can change it.
     */
    protected String dateTimeFormat = "yyyy-MM-dd";
    protected Date max = null;
    protected Date min = null;
    /**
     * Original text of the bounds, returned by getMax and getMin; each changes only when the
     * matching Date parse succeeds.
     */
    private   String maxFormat = null;
    private   String minFormat = null;


     /**
     *  转换字符串为日期对象
     *  @param  strValue String 字符串
     *  @param  locale Locale 区域信息，根据不同区域，转换结果不同。
     *  @return Object 如果指定保留字符串，返回的是字符串，反之
     *  则返回日期对象，对象的类型是java.util.Date。
     *  @exception InvalidDataException 若不能正确地将字符串转换为
     *  日期对象时抛出此异常。
     */
	 public Object convertFromString(String strValue, Locale locale) throws InvalidDataException
     {
         // Null or empty text means no value rather than an error.
         if(strValue == null || "".equals(strValue)) return null;

         Date date = null;
         strValue = strValue.trim();
         SimpleDateFormat dateformat = new SimpleDateFormat(dateTimeFormat,locale);
         dateformat.setLenient(false); // 更加严格的日期转换

         try 
		 {
			 date = dateformat.parse(strValue);
		 }
		 catch (ParseException e) 
		 {
			throw new InvalidDataException(e);
		 }

         // Returns the parsed date formatted again, so the kept string follows the pattern rather
         // than the input as typed.
         if( keepStringValue ) return dateformat.format(date);
         return date;
     }


      /**
      *  根据字符串格式输出日期对象
      *  @param  value 日期对象
      *  @param  locale 指定格式。
      *  @return String ， 如果是空，返回""
      */
	 public String getStringValue(Object value, Locale locale)
     {
         if(value == null) return "";
         // With keepStringValue the stored value is already text and is returned without
         // reformatting.
         if(keepStringValue) return ((String)value);
     
         SimpleDateFormat dateformat = new SimpleDateFormat(dateTimeFormat,locale);
         dateformat.setLenient(false); // 更加严格的日期转换
         Date date = null;
         date = ((Date)value);
         return dateformat.format(date);
     }
     

      /**
      *  按默认区域校验给定字串是否为合法日期，此功能用在filter端。
      *  @param  value String  
      *  @return boolean 合法时返回true，不合法时抛出异常。
      */
	 public boolean validateStringValue(String value) throws InvalidDataException
     {
 		Locale locale = Locale.getDefault();
 		return validateStringValue(value, locale);

     }
     
     
        
      /**
      *  校验给定字串是否为合法指定区域格式的日期字符串。
      *  @param  value String
      *  @param  locale Locale 指定区域。
      *  @return boolean Date字串合法或为空时，返回true，不合法时抛出异常。
      */
	 public boolean validateStringValue(String value, Locale locale) throws InvalidDataException
     {
         // Empty input counts as valid; otherwise the text must parse under the strict pattern.
         if(value == null || "".equals(value)) return true;
         value = value.trim();

         
         SimpleDateFormat dateformat = new SimpleDateFormat(dateTimeFormat,locale);
         dateformat.setLenient(false);

         Date date = null;         
		 try {
			 date = dateformat.parse(value);
		 }
		 catch (ParseException e) {
			throw new InvalidDataException(e);
		 }
         
         // && binds tighter than ||, so each bound applies only when set; after and before are
         // strict, so a date equal to a bound passes.
         if(max != null && date.after(max) || min != null && date.before(min))
             throw new InvalidDataException("The value of \"" + value + "\" must be between" + getMin() + " to " + getMax() + "!");

         return true;
     }

	 /***
	 *  获得日期的格式化模式
	 */
	 public String getFormat( )
	 {
	 	return dateTimeFormat;
	 }
 
    	/***
    	* 获得日期类型的自动对应的Java数据类型名称
    	*/
	 public String getJavaTypeName( )
	 {
	 	return "Date";
	 }

	 /***
	 *  获得日期的最大值
	 */
	 public String getMax( )
	 {
	 	// Returns the bound as given to setMax, or an empty string when none was set, so messages
	 	// show the original text.
	 	if(maxFormat == null) return "";
	 	return maxFormat;
	}
	 
	/***
	 *  获得日期的最小值
	 */
	 public  String getMin( )
	 {
	 	if(minFormat == null) return "";
	 	return minFormat;
 	}	
 	
 	/**
	 *  设置日期的最大值，无法解析时忽略
	 */
 	public void setMax(String max)
 	{
		// Parsed with the default locale and the current pattern; if parsing fails the previous
		// bound and its text both stay as they were.
		Locale locale = Locale.getDefault();
 		SimpleDateFormat dateformat = new SimpleDateFormat(dateTimeFormat,locale);
        dateformat.setLenient(false); // 更加严格的日期转换	
        
        try
        {
         	this.max = dateformat.parse(max);
         	// Set only after a successful parse, keeping the Date and its text in step.
         	maxFormat = max;
        }
        catch(ParseException e)
        {
        	
        }		
 	}
 	/**
	 *  设置日期的最小值，无法解析时忽略
	 */
 	public void setMin(String min)
 	{
		// Same rules as setMax: default locale, current pattern, and no change when the text does
		// not parse.
		Locale locale = Locale.getDefault();
 		SimpleDateFormat dateformat = new SimpleDateFormat(dateTimeFormat,locale);
        dateformat.setLenient(false); // 更加严格的日期转换	
        
        try
        {
         	this.min = dateformat.parse(min);
         	minFormat = min;
        }
        catch(ParseException e)
        {
        	
        }	
 	}
}
