/*
 * Converts, validates and formats currency amounts held as BigDecimal, driven by five settings:
 * precision (total digit count), scale (fraction digits), showDot (whether the text carries a
 * decimal separator), keepDot (whether the stored value keeps its fraction instead of being a
 * whole count of minor units) and showSymbol. convertFromString first runs one of the two
 * validateStringValue overloads, then strips the text to digits and the separator and shifts the
 * number according to showDot and keepDot. getStringValue goes the other way: it splits integer
 * and fraction, pads to scale and inserts grouping separators. The locale overload reads
 * separators and the symbol from DecimalFormatSymbols, while the one-argument overload accepts
 * only '.', ',' and '￥'.
 */
package com.obmerex.emp.datatype;

import java.math.BigDecimal;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Locale;

/**
 * 提供有关货币数据的处理。CurrencyType完成对货币数据的字符串转换和校验。
 * 提供如下功能：
 * <p> 将字符串转换为货币对象 </p>
 * <p> 将货币对象转换为字符串 </p>
 * <p> 给定格式的货币字符串校验 </p>
 * <p> 货币数据类型的Java类型名 </p>
 * <p> 货币的格式化模式 </p>
 * <p> 货币的精度，小数部分位数，是否显示小数点、货币符号等格式设定<p>
 * <p> 数据每一部分的最大值、最小值 </p>
 */
public class CurrencyType extends EMPDataType
{


    /**
     * Maximum total digit count; when showDot is set, scale of these digits are reserved for the
     * fraction, so the defaults allow 13 integer digits.
     */
    int precision =  15;
    /**
     * Number of fraction digits: the cap on digits after the separator in validation, the padding
     * width in getStringValue, and the shift applied between text and stored value.
     */
    int scale     =  2;
    boolean showDot	 =  true;
    boolean keepDot	 =  true;
    boolean showSymbol =  false;
      

    /**
     * Range bounds compared against doubleValue() of the parsed amount; the defaults let any
     * finite double pass.
     */
    double min = -Double.MAX_VALUE;
    double max = Double.MAX_VALUE;

      
     /**
     *  转换字符串为货币对象
     *  @param  strValue 字符串
     *  @param  locale 区域信息，根据不同区域，转换结果不同。
     *  @return Object 如果指定保留字符串，返回的是字符串，反之
     *  则返回货币对象，对象的类型是java.math.BigDecimal。
     *  @exception InvalidDataException 若不能正确地将字符串转换为
     *  货币对象时抛出此异常。
     */
     public Object convertFromString(String strValue, Locale locale) throws InvalidDataException
     {
         strValue = strValue.trim();
         BigDecimal value = null;
         try
         {
         	// Only text accepted here reaches the digit stripping below; with no locale the
         	// '.'-only overload validates.
         	if(locale != null)
				validateStringValue(strValue,locale);			 
			else
				validateStringValue(strValue); 			 
         }
         catch(InvalidDataException e)
         {
			throw e;
         }
         // Default separator when no locale is given, matching the overload used for validation
         // above.
         char deci_sep = '.';
		 if(locale != null)
		 {
			 DecimalFormatSymbols symbol = new DecimalFormatSymbols(locale);
			 deci_sep = symbol.getDecimalSeparator();
				 
		 }
		 
		 // keep only digits and the decimal separator
         StringBuffer tmp = new StringBuffer(strValue.length());
         for (int i = 0; i < strValue.length(); i++) 
         {
         	char c = strValue.charAt(i);
         	// Grouping separators, currency symbols and any sign are dropped, and the locale
         	// separator is rewritten to '.' so BigDecimal can parse it; under a comma-decimal
         	// locale '1.234,5' becomes '1234.5'.
         	if ((('0' <= c) && (c <= '9')) || (c == deci_sep))				
         	{			
         		tmp.append(c == deci_sep ? '.' : c);
         	}
    	}
         
    	strValue = tmp.toString();
		value = new BigDecimal(strValue);		
        	 
		// Both flags set: dividing by one at scale with ROUND_DOWN fixes the fraction width, so
		// '12.3' becomes 12.30 and extra digits are cut, not rounded.
		if(showDot && keepDot)
		{
			BigDecimal one = new BigDecimal("1");
			value  = value.divide(one,scale,BigDecimal.ROUND_DOWN);
		}
		else if(showDot && !keepDot)
		{
			// Text shows a decimal but the stored value is in minor units: with scale 2, '12.34'
			// becomes 1234.
			value = value.movePointRight(scale);
		}
		else if(!showDot && keepDot)
		{
			// Text has no decimal but the stored value keeps one: with scale 2, '1234' becomes
			// 12.34. With both flags false the number is stored as parsed.
			value = value.movePointLeft(scale);
		}
		
        if(keepStringValue) return value.toString();
        return value;
     }


      /**
      *  根据字符串格式输出货币对象
      *  @param  value 货币对象
      *  @param  locale 指定格式。如果为null，默认本地格式。
      *  @return String 
      */
	 public String getStringValue(Object value, Locale locale)
     {
         // value must be non-null; its toString() is rebuilt character by character using the
         // locale's separators.
         String strValue = value.toString();
         // Fallback symbol and separators used when locale is null; otherwise they come from
         // DecimalFormatSymbols.
         String currencySymbol = "￥";
         char deci_sep = '.';
         char group_sep = ',';
		 boolean hasMinus = false;
		 
         if(locale != null)
		 {
			 DecimalFormatSymbols symbol = new DecimalFormatSymbols(locale);
			 currencySymbol = symbol.getCurrencySymbol();
			 deci_sep = symbol.getDecimalSeparator();
			 group_sep = symbol.getGroupingSeparator();
		 }

		 // check the separator
         StringBuffer tmp1 = new StringBuffer(strValue.length());
         for (int i = 0; i < strValue.length(); i++) 
         {
         	char c = strValue.charAt(i);
         	if ('0' <= c && c <= '9') 
         	{
         		tmp1.append(c);
         	}
         	else if ((c == '.' || c == deci_sep) && this.keepDot)
         	{
         		// A bare leading separator, as in '.5' or '-.5', gets a zero in front. When
         		// keepDot is false every separator is dropped, so the remaining digits are read as
         		// minor units below.
         		if(i==0 || (i==1&&hasMinus))
         			tmp1.append("0");
         		tmp1.append(deci_sep);
         	}
         	else
         	{
         		// Only a minus in first position is remembered and put back after grouping; every
         		// other non-digit character is discarded.
         		if(i==0 && c == '-')
         		{
         			hasMinus = true;
         		}
         	}
         }
        	 
         strValue = tmp1.toString();	
         
         // A whole number gets a separator and scale zeros, so '12' becomes '12.00' with scale 2.
         if(this.keepDot && strValue.indexOf(deci_sep)==-1)
         {
         	tmp1.append(deci_sep);
         	for(int i = 0;i<scale;i++)
         	{
         		tmp1.append('0');
         	}
         }
         	
         
         
         strValue = tmp1.toString();
         int idx = strValue.indexOf(deci_sep);
         String tmp =null;
         StringBuffer tail = new StringBuffer(scale);
         int len = 0;
			
		 // Splits into the integer part tmp and the tail; here the tail keeps its separator and is
		 // padded to scale digits, so '12.5' gives tmp '12' and tail '.50'.
		 if(showDot && keepDot)
		 {
		 	if(idx != -1)
		 	{
		 		tmp = strValue.substring(0,idx);
		 		tail.append(strValue.substring(idx));
		 	}
		 	else
		 	{		 		
		 		tmp = strValue;
		 		tail.append(deci_sep);
		 	}
		 	
		 	len = tail.length()-1;
		 	if(len <= scale)
		 	{
		 		for(int i = 0; i < scale-len; i++)
				tail.append("0");
		 	}	 	
		 			
		 }
		 else if(!showDot && keepDot)
		 {
		 	// No separator in the output: the padded fraction digits follow the integer part
		 	// directly, so '12.5' with scale 2 prints as '1250'.
		 	if(idx != -1)
		 	{
		 		tmp = strValue.substring(0,idx);
		 		tail.append(strValue.substring(idx + 1));
		 	}
		 	else
		 	{		 		
		 		tmp = strValue;
		 	}
		 	
		 	len = tail.length();
		 	if(len <= scale)
		 	{
		 		for(int i=0; i < scale - len; i++)
					tail.append("0");
		 	}
		 	
		 }
		 else if(showDot && !keepDot)
		 {
		 	// The digits are minor units: left-pad with zeros until at least one integer digit
		 	// remains, then place the separator before the last scale digits, so '5' becomes '005'
		 	// and prints as '0.05'.
		 	while(strValue.length() <= scale)
		 		strValue = "0" + strValue;
		 	tmp = strValue.substring(0, strValue.length() - scale);
		 	tail.append(deci_sep);
		 	tail.append(strValue.substring(strValue.length() - scale));		
		 }
		 else
		 {
		 	// Neither flag: the last scale digits form the tail and the integer part may be empty,
		 	// so the digits are printed unchanged.
		 	tmp = strValue.substring(0, Math.max(0, strValue.length() - scale));
		 	tail.append(strValue.substring(Math.max(0, strValue.length() - scale)));
		 }
		 
         idx = tmp.length();
         String valueStr = null;
		 String aStr = null;
		 if(showDot)
		 {
			valueStr = tail.toString();

			int i=0;
			// Walks tmp from the right in full groups of three; the first group joins the tail
			// with no grouping separator, so tmp '1234567' with tail '.00' gives '567.00', then
			// '234,567.00'.
			for(i=0;i<tmp.length()/3;i++)
			{
				 aStr = tmp.substring(idx-3, idx);
				 if(i == 0)
				 {
					 valueStr = aStr + valueStr;
				 }
				 else
				 {
					valueStr = aStr + group_sep + valueStr;
				 }
				 idx-=3;
			}
			// One or two leftover leading digits finish the number: '1,234,567.00'.
			if(idx != 0)
			{	
			 	 aStr = tmp.substring(0, idx);
				 if(i == 0)
				 {
					 valueStr = aStr + valueStr;
				 }
				 else
				 {
					 valueStr = aStr + group_sep + valueStr;
				 }
			}
		 }
		 else
		 {
		 	// Without showDot no grouping separators are inserted.
		 	valueStr = tmp + tail.toString();
		 }
		 
		 if( hasMinus )
		 	valueStr = "-"+valueStr;
		 
		 // The symbol is prepended after the sign, giving for example '￥-1,234.00'.
		 if(showSymbol)
		 	strValue = ""+currencySymbol+valueStr;
		 else	
		 strValue = valueStr;

         return strValue;
    }
     

      /**
      *  校验给定字串是否为合法货币，此功能用在filter端。
      *  @param  value String  
      *  @return boolean 合法时返回true，不合法时抛出异常。
      */
	 public boolean validateStringValue(String value) throws InvalidDataException
     {
     	                 
         // value must be non-null. Checks run in order: separator count and fraction length on the
         // raw text, allowed characters, digit count against precision, then numeric parse and
         // range.
         value = value.trim();
         
		 // check dot
         int idx = value.indexOf(".");
         String tail = null;
         if(idx != -1)
         {
         	// Two '.' characters, or any '.' while showDot is false, are rejected; otherwise the
         	// digits after it may not exceed scale.
         	if(idx != value.lastIndexOf("."))
         	{
         		throw new InvalidDataException("formatError!There is more than one dot.");	
         	}         	
         	else if( !showDot )
         	{
         		throw new InvalidDataException("formatError!There should" +
				" not be a dot while showDot is false.");
         	}
         	
         	tail = value.substring(idx+1);
         	if (tail.length() > scale)
         		throw new InvalidDataException("rangError!The scale["+
				"+"+tail.length()+"] is out of "+this.scale+".");
         }
				
		 // check the separator 
         StringBuffer strValue = new StringBuffer(value.length());
         for (int i = 0; i < value.length(); i++) 
         {
         	char c = value.charAt(i);
         	// Only digits and '.' are kept; ',' anywhere and '￥' in first position with showSymbol
         	// set are skipped, and any other character, '-' included, raises a format error.
         	if ((('0' <= c) && (c <= '9')) || (c == '.'))
         	{
         		strValue.append(c);
         	}
         	else if(c == ','|| ( c == '￥' && i == 0 && this.showSymbol))
         	{
         		continue;
         	}
          	else
         	{       
 				throw new InvalidDataException("formatError!The \""+
				value+"\" should not contains \""+c+"\".");
         	}
         }
         
        	
         // check the precision
         idx = strValue.indexOf(".");
         // Without a separator the digit count is limited to precision, or to precision minus
         // scale when showDot reserves room for a fraction; with defaults 15 and 2, a 14-digit
         // whole number fails.
         if( idx == -1){
        		 if( !this.showDot && strValue.length() > precision)        		 
					throw new InvalidDataException("formatError!The precision["+
					strValue.length()+"] is out of "+this.precision+".");
        		 if( this.showDot && strValue.length() > precision - scale)       		 	             		 	                        	
					throw new InvalidDataException("formatError!The precision["+
					(strValue.length() + this.scale)+"] is out of "+this.precision+".");
         }
         else if(idx != -1 && precision < idx+scale)
         {
			// idx equals the integer digit count because grouping characters were removed; integer
			// digits plus scale must fit in precision.
			throw new InvalidDataException("formatError!The precision["+
			(idx+scale)+"] is out of "+this.precision+".");         	
         }
         
         
         BigDecimal tmp = null;
         try
         {
             tmp = new BigDecimal(strValue.toString());
         }
         catch (NumberFormatException e)
         {
             // Reached for text such as a lone '.', which passes the character checks but is not a
             // number.
             throw new InvalidDataException("formatError!The \""+
             value+"\" is not a number.");
         }
         if (tmp.doubleValue() > max || tmp.doubleValue() < min)
             throw new InvalidDataException("rangeError!The value of \""
			 + value +"\" must be between"+ getMin() + " to " + getMax() + ".");		

         return true;
     }
     
     
      /**
      *  校验给定字串是否为合法指定区域格式的货币字符串。
      *  @param  value String
      *  @param  locale Locale 指定区域。
      *  @return boolean 货币字串合法时，返回true，不合法时抛出异常。
      */
	 public boolean validateStringValue(String value, Locale locale) throws InvalidDataException
     {
     	
     	value = value.trim();
     	
     	BigDecimal tmp = null;
     	DecimalFormatSymbols symbol = new DecimalFormatSymbols(locale); 
     
		
		// keep digits and decimal separators; currency symbol and grouping separators are skipped
        StringBuffer strValue = new StringBuffer(value.length());
        for (int i = 0; i < value.length(); i++) 
        {
        	char c = value.charAt(i);
        	// A character is skipped as symbol only if it occurs in the locale's currency symbol,
        	// sits within the first symbol-length positions and showSymbol is set; grouping
        	// separators are skipped anywhere.
        	if ((('0' <= c) && (c <= '9')) || (c == symbol.getDecimalSeparator()))        	
        	{
        		strValue.append(c);
        	}
        	else if(( symbol.getCurrencySymbol().indexOf(c)!=-1 && i<symbol.getCurrencySymbol().length() && this.showSymbol)
        	|| c == symbol.getGroupingSeparator())
        	{
        		continue;
        	}
        	else
        	{       
				throw new InvalidDataException("formatError!The \""+
				value+"\" should not contains \""+c+"\".");
        	}
        }
		        
		int idx = strValue.toString().indexOf(symbol.getDecimalSeparator());
		if(idx != -1)
		{
			// A separator while showDot is false gets the same 'more than one dot' message as a
			// repeated one.
			if(!showDot || idx!=strValue.toString().lastIndexOf(symbol.getDecimalSeparator()) )
				throw new InvalidDataException("formatError!There is more than one dot.");
			
			// idx counts the integer digits, which may not exceed precision minus scale.
			if( idx > precision-scale)
				throw new InvalidDataException("formatError!The precision["+
				(idx+scale)+"] is out of "+this.precision+".");			
		}
		
		if(idx == -1)
		{
			 if( !this.showDot && strValue.length() > precision)        		 
				 throw new InvalidDataException("formatError!The precision["+
				 strValue.length()+"] is out of "+this.precision+".");
			 if( this.showDot && strValue.length() > precision - scale)       		 	             		 	                        	
				 throw new InvalidDataException("formatError!The precision["+
				 (strValue.length() + this.scale)+"] is out of "+this.precision+".");
		}
        	
        
        NumberFormat numberformat = NumberFormat.getInstance(locale);
        
        // A symbol found anywhere is removed by cutting symbol-length characters off the front, so
        // it is expected to lead the text.
        if(value.indexOf(symbol.getCurrencySymbol())!=-1)
        	value = value.substring(symbol.getCurrencySymbol().length());
        	
       
		 try 
		 {
			 // NumberFormat handles grouping separators itself; its Number becomes a BigDecimal
			 // through toString(), so a whole value arrives with scale 0 and '12.5' with scale 1.
			 tmp = new BigDecimal(numberformat.parse(value).toString());
		 }
		 catch (ParseException e) 
		 {
			throw new InvalidDataException("formatError!"+e.getMessage());
		 }
		       	
         if (tmp.doubleValue() > max || tmp.doubleValue() < min)
             throw new InvalidDataException("rangeError!The value of \""
			 + value +"\" must be between"+ getMin() + " to " + getMax() + ".");

		// Scale is checked on the parsed number, so trailing zeros do not count: with scale 2,
		// '1.500' passes as 1.5. When scale is 0 the fraction check is skipped.
		if(!this.showDot && tmp.scale() != 0)
		{
			throw new InvalidDataException("formatError!There should" +
			" not be a dot while showDot is false.");		
		}
		else if(this.showDot && scale != 0 && this.scale < tmp.scale() )
		{
			throw new InvalidDataException("rangeError!The scale["+
			"+"+tmp.scale()+"] is out of "+this.scale+".");
		}

                
         return true;
     }

	 /***
	 *  获得货币的格式化模式
	 */
	 public String getFormat( )
	 {
		 // Builds a display pattern from the settings: scale zeros after '9999' or '9,999.',
		 // prefixed with '￥' when showSymbol is set; the defaults give '9,999.00'.
		 StringBuffer tmp = new StringBuffer(this.scale);
		 for(int i=0;i<scale;i++)
		 {
		 	tmp.append("0");
		 }
		 String ret = tmp.toString();
		 if(! this.showDot)
		 	ret = "9999" + ret;
		 else	
		 	ret = "9,999." + ret;
		 
		 if(showSymbol)
		 ret = "￥"+ret;

		 return ret;
	 }


	 public void setPrecision(int value)
	 {
		 precision = value;
	 }

	 /**
	  * Scale drives both what validation accepts and how values are shifted and padded, so values
	  * already stored are read with the new scale.
	  */
	 public void setScale(int value)
	 {
		 scale = value;
	 }

	 public void setShowDot(boolean value)
	 {
		 showDot = value;
	 }

	 public void setKeepDot(boolean value)
	 {
		 keepDot = value;
	 }

	 public void setShowSymbol(boolean value)
	 {
		 showSymbol = value;
	 }

	 public void setMax(double value)
	 {
		 max = value;
	 }

	 public void setMin(double value)
	 {
		 min = value;
	 }

	 public int getPrecision()
	 {
		 return precision;
	 }

	 public int getScale()
	 {
		 return scale;
	 }

	 public boolean getShowDot()
	 {
		 return showDot;
	 }

	 public boolean getKeepDot()
	 {
		 return keepDot;
	 }

	 public boolean getShowSymbol()
	 {
		 return showSymbol;
	 }

	 public double getMax()
	 {
		 return max;
	 }

	 public double getMin()
	 {
		 return min;
	 }

 	/***
 	*  获得数据类型的自动对应的Java数据类型名称
 	*/
	 public String getJavaTypeName( )
	 {
	 	return "decimal" ;
	 }


}
