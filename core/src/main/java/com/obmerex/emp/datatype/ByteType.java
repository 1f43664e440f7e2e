package com.obmerex.emp.datatype;

import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Locale;

/**
 * 提供有关Byte数据的处理。ByteType完成对Byte数据的字符串转换和校验。
 * 提供如下功能：
 * <p> 将字符串转换为Byte对象 </p>
 * <p> 将Byte对象转换为字符串 </p>
 * <p> 给定格式的Byte字符串校验 </p>
 * <p> Byte数据类型的Java类型名 </p>
 * <p> 数据每一部分的最大值、最小值 </p>
 */
public class ByteType extends EMPDataType
{
     //最大值
	 byte max =  127;
     //最小值
     byte min = -128;
      
     /**
     *  转换字符串为Byte对象
     *  @param  strValue 字符串
     *  @param  locale 区域信息，根据不同区域，转换结果不同。
     *  @return Object 如果指定保留字符串，返回的是字符串对象，反之
     *  则返回Byte对象。
     *  @exception InvalidDataException 若不能正确地将字符串转换为
     *  Byte对象时抛出此异常。
     */
     public Object convertFromString(String strValue, Locale locale) throws InvalidDataException
     {
         // Null or empty gives null before trimming. A blank string is trimmed to empty, then
         // fails to parse and raises InvalidDataException.
         if(strValue == null || "".equals(strValue)) return null;
         strValue = strValue.trim();
         Byte value = null;
 		 try {
 			NumberFormat numberformat = NumberFormat.getNumberInstance(locale);
			value = new Byte(parseWhole(numberformat, strValue).toString());
		} catch (NumberFormatException e) {
			throw new InvalidDataException("The value["+ strValue+"] is not a valid byte!");
		} catch (ParseException e) {
			throw new InvalidDataException(e);
		}
        if( keepStringValue ) return value.toString();
        return value;
    }
			   

      /**
      *  根据字符串格式输出Byte对象
      *  @param  object Byte对象或Byte的字符串。
      *  @param  locale 指定格式。
      *  @return String ， 如果是空，返回""
      */
	 public String getStringValue(Object object, Locale locale)
     {
        if(object == null) return "";
        Byte value = null;
        // With keepStringValue the stored object is the String that convertFromString returned, so
        // it is parsed back into a Byte before formatting.
        if(keepStringValue)
        	value = new Byte((String)object);
        else
        	value = ((Byte)object);
		NumberFormat numberformat = NumberFormat.getNumberInstance(locale);
     	return numberformat.format(value);
     }
     

      /**
      *  按默认区域校验给定字串是否为合法Byte字串。
      *  @param  value String 字串。
      *  @return boolean Byte字串合法时，返回true。
      *  @exception InvalidDataException 数据不能转换为Byte对象时，
      *  或指定的Byte值超出范围，抛出此异常。
      */
	 public boolean validateStringValue(String value) throws InvalidDataException
     {
 		Locale locale = Locale.getDefault();
 		return validateStringValue(value, locale);
     }
     
     
        
       /**
      *  校验给定字串是否为合法指定区域格式的Byte字符串。
      *  @param  value String 字串。
      *  @param  locale Locale 指定区域。
      *  @return boolean Byte字串合法或为空时，返回true。
      *  @exception InvalidDataException 数据不能转换为Byte对象，
      *  或指定的Byte值超出范围，抛出此异常。
      */
	 public boolean validateStringValue(String value, Locale locale) throws InvalidDataException
     {
         if(value == null || "".equals(value)) return true;
         value = value.trim();
         
         NumberFormat numberformat = NumberFormat.getNumberInstance(locale);
         Byte tmp = null;
		 try 
		 {
			 tmp = new Byte(parseWhole(numberformat, value).toString());
		 }
		 catch (NumberFormatException e)
		 {
			throw new InvalidDataException("The value["+ value+"] is not a valid byte!");
		 }
		 catch (ParseException e) 
		 {
			throw new InvalidDataException(e);
		 }
         
         // Both bounds are inclusive, and the message reports them through the getters.
         if(tmp > max || tmp < min)
             throw new InvalidDataException("The value["+ value+"] must be between" 
            		 + getMin() + " to " + getMax() + "!");
         return true;
     }

	 /***
	 *  获得Byte的格式化模式
	 */
	 public String getFormat( )
	 {
		// A fixed descriptive pattern that does not follow max or min.
		String ret = "99(byte类型)";
		return ret;
	 }

	 public void setMax(byte value)
	 {
	 	max = value;
	 }
 
	 public void setMin(byte value)
	 {
	 	min = value;
	 }
 
	 public byte getMax()
	 {
	 	return max;
	 }
 
	 public byte getMin()
	 {
	 	return min;
	 }
 
 	/***
 	*  获得数据类型的自动对应的Java数据类型名称
 	*/
	 public String getJavaTypeName( )
	 {
	 	return "byte";	
	 }
 
}
