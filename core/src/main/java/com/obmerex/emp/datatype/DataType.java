package com.obmerex.emp.datatype;

import java.util.Locale;

/**
 * 数据类型接口。提供有关数据的处理。
 * 提供如下功能：
 * <p> 将字符串转换为数据对象 </p>
 * <p> 将数据对象转换为字符串 </p>
 * <p> 给定格式的字符串进行校验 </p>
 * <p> 数据类型的Java类型名 </p>
 */
public interface DataType
{ 	
	 /**
	 *  转换字符串为对象
	 *  @param  strValue String 字符串
	 *  @param  locale Locale 区域信息，根据不同区域，转换结果不同。
	 *  @return Object 根据不同的数据类型，返回值不同。如果保留字符串，
	 *  返回该字符串。
	 *  @exception InvalidDataException 若不能正确地将字符串转换为Java对象时抛出此异常。
	 */ 
	public Object convertFromString(String strValue, Locale locale) throws InvalidDataException ;
       
	 /**
	 *  根据地区格式输出对象
	 *  @param  value Object 对象
	 *  @param  locale Locale 指定格式。
	 *  @return String 
	 */
	public String getStringValue(Object value, Locale locale);

	 /**
	 *  校验给定字符串数据，实现对字符串的处理和校验的功能，对数据原来的
	 *  格式和对象形式没有限制，有些对象只接受规定格式。该功能用于对filter
	 *  字符串的处理和校验。
	 *  @param  strValue String 字符串 
	 *  @return boolean  合法返回true。
	 */
	public boolean validateStringValue(String strValue) throws InvalidDataException ;

	 /**
	 *  根据指定区域，校验给定字符串数据，实现对原始字符串或格式字符串的校验功能。
	 *  @param  value String 字符串
	 *  @param  locale Locale 指定区域
	 *  @exception InvalidDataException 数据校验不合法时，抛出此异常。
	 *  @return boolean 合法返回true。 
	 */
	public boolean validateStringValue(String value, Locale locale) throws InvalidDataException ;

       /**
       *  获得数据类型的JAVA类型名称
       */
	 public String getJavaTypeName( );   
	 
	 /**
	  * Message text for input that fails the format check of this type.
	  */
	 public String getFormatErrorMsg();
	 
	 /**
	  * Message text for a value outside the configured range.
	  */
	 public String getRangeErrorMsg();

}
