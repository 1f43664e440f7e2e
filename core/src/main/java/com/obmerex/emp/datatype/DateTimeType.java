/*
 * Converts between text and java.util.Date for three kinds chosen by type: date only, time only,
 * or date and time, with any other type value treated as date and time. When inputFormat is set,
 * text is read through a SimpleDateFormat built from it and from the inputAmPm marker strings;
 * otherwise the locale's MEDIUM DateFormat for the kind is used. convertFromString validates and
 * parses, and when keepStringValue is on it returns the result as text in valueFormat (or the
 * locale format) instead of a Date. getStringValue goes the other way, turning a Date or
 * valueFormat text into input-format text. All methods read the configuration fields, so the
 * setters must run before any conversion.
 */
package com.obmerex.emp.datatype;

import java.text.DateFormat;
import java.text.DateFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateTimeType extends EMPDataType
{

  /** set input format */
  String inputFormat = null;

  /** set value format */
  String valueFormat = null;

  /** set input amPm string */
  String[] inputAmPm =
  { "上午", "下午" };

  /** set value amPm string */
  String[] valueAmPm =
  { "上午", "下午" };

  /** set type,values:( DateType | DateTimeType | TimeType ) */
  String type = "DateTimeType";

  /**
   *
   * Description:
   *
   * @param strValue
   *            the data in String format will transform to Object format
   * @return Object
   *
   */
  public Object convertFromString(String strValue, Locale locale)
      throws InvalidDataException
  {
    Date date = null;
    // The same symbols object is given inputAmPm for parsing and later valueAmPm for output, so
    // its marker strings depend on which step last set them.
    DateFormatSymbols symbol = new DateFormatSymbols();
    // strValue must not be null, because trim is called before any check.
    strValue = strValue.trim();

    /* 如果元数据上没定义该日期的format 则使用如下的format */
    if (inputFormat == null)
    {
      /* 校验输入字符串 */
      try
      {
        // This validation parses with the same non-lenient locale format as the parse below, so a
        // failure here stops the call before the second parse.
        validateStringValue(strValue, locale);
      }
      catch (InvalidDataException e1)
      {
        throw e1;
      }

      /* 使用jdk自带的formatter的格式做转换 */
      try
      {
        // The type comparison ignores case, so "datetype" selects the date-only format.
        DateFormat dateformat = null;
        if ("DateType".equalsIgnoreCase(type))
        {
          dateformat = DateFormat.getDateInstance(DateFormat.MEDIUM, locale);
        }
        else if ("TimeType".equalsIgnoreCase(type))
        {
          dateformat = DateFormat.getTimeInstance(DateFormat.MEDIUM, locale);
        }
        else
        {
          dateformat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM,
              DateFormat.MEDIUM, locale);
        }
        // Non-lenient parsing rejects out-of-range fields, such as a 13th month, instead of
        // rolling them into the next year.
        dateformat.setLenient(false);
        date = dateformat.parse(strValue);
      }
      catch (ParseException e)
      {
        throw new InvalidDataException(e.getMessage());
      }
    }
    else
    {
      /* 如果元数据上定义该数据的format 则使用元数据上定义的format */

      /* 校验输入字符串 */
      try
      {
        // Beyond pattern parsing, this also enforces the four-digit year and the required date and
        // time letters.
        validateStringValue(strValue);
      }
      catch (InvalidDataException e1)
      {
        throw e1;
      }

      /* 按照用户自定义的格式进行转换 */
      try
      {
        // The single-argument SimpleDateFormat constructor uses the default locale, so the locale
        // parameter does not apply in this branch.
        SimpleDateFormat inputField = new SimpleDateFormat(this.inputFormat);
        inputField.setLenient(false);
        // Replaces the AM/PM markers so that the "a" letter in inputFormat matches the configured
        // strings instead of the locale's.
        symbol.setAmPmStrings(this.inputAmPm);
        inputField.setDateFormatSymbols(symbol);
        date = inputField.parse(strValue);
      }
      catch (ParseException e)
      {
        throw new InvalidDataException(e.getMessage());
      }
    }

    // When keepStringValue is on, the parsed Date is used only to normalise the text, and a String
    // in valueFormat or the locale format is returned.
    if (keepStringValue)
    {
      /* 如果用户没有自定义format参数，则使用jdk自带的format返回字符串表示的日期 */
      if (this.valueFormat == null)
      {
        DateFormat valueformat = null;
        if ("DateType".equalsIgnoreCase(type))
        {
          valueformat = DateFormat.getDateInstance(DateFormat.MEDIUM, locale);
        }
        else if ("TimeType".equalsIgnoreCase(type))
        {
          valueformat = DateFormat.getTimeInstance(DateFormat.MEDIUM, locale);
        }
        else
        {
          valueformat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM,
              DateFormat.MEDIUM, locale);
        }
        return valueformat.format(date);
      }
      else
      {
        /* 如果用户指定了 formatName, 则用formatName的格式返回 */     
        SimpleDateFormat valueField = new SimpleDateFormat(valueFormat);
        // Output uses valueAmPm, which can differ from the markers accepted on input.
        symbol.setAmPmStrings(this.valueAmPm);
        valueField.setDateFormatSymbols(symbol);
        return valueField.format(date);
      }
    }
    else
    {
      // A Date is returned when keepStringValue is off.
      return date;
    }
  }

  /**
   *
   * Description:
   *
   * @param value
   *            the date, or its string in valueFormat
   * @return str as String format data
   *
   */
  public String getStringValue(Object value, Locale locale)
  {
    String str = null;
    DateFormatSymbols symbol = new DateFormatSymbols();
    // Without inputFormat, the output is the locale's MEDIUM text for the kind.
    if (this.inputFormat == null)
    {
      // A non-String value is formatted directly as a Date. String values, or any value when
      // keepStringValue is on, are first read back from valueFormat.
      if (!keepStringValue && !(value instanceof String))
      {
        DateFormat dateformat = null;
        if ("DateType".equalsIgnoreCase(type))
        {
          dateformat = DateFormat.getDateInstance(DateFormat.MEDIUM, locale);
        }
        else if ("TimeType".equalsIgnoreCase(type))
        {
          dateformat = DateFormat.getTimeInstance(DateFormat.MEDIUM, locale);
        }
        else
        {
          dateformat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM,
              DateFormat.MEDIUM, locale);
        }
        dateformat.setLenient(false);
        str = dateformat.format(value);
      }
      else
      {
        try
        {
          SimpleDateFormat valueField = new SimpleDateFormat(valueFormat);
          symbol.setAmPmStrings(this.valueAmPm);
          valueField.setDateFormatSymbols(symbol);
          DateFormat dateformat = null;
          if ("DateType".equalsIgnoreCase(type))
          {
            dateformat = DateFormat.getDateInstance(DateFormat.MEDIUM, locale);
          }
          else if ("TimeType".equalsIgnoreCase(type))
          {
            dateformat = DateFormat.getTimeInstance(DateFormat.MEDIUM, locale);
          }
          else
          {
            dateformat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM,
                DateFormat.MEDIUM, locale);
          }
          dateformat.setLenient(false);
          Date date = valueField.parse((String) value);
          str = dateformat.format(date);
        }
        catch (Exception e)
        {
          // Any failure here, such as text that does not match valueFormat or an unset
          // valueFormat, falls back to the value's own toString.
          str = value.toString();
        }

      }
    }
    else
    {
      // With inputFormat set, the output is text in inputFormat, so it can be fed back to
      // convertFromString.
      if (!keepStringValue && !(value instanceof String))
      {
        SimpleDateFormat inputField = new SimpleDateFormat(this.inputFormat);
        symbol.setAmPmStrings(this.inputAmPm);
        inputField.setDateFormatSymbols(symbol);
        str = inputField.format(value);
      }
      else
      {
        SimpleDateFormat inputField = new SimpleDateFormat(this.inputFormat);
        symbol.setAmPmStrings(this.inputAmPm);
        inputField.setDateFormatSymbols(symbol);
        try
        {
          SimpleDateFormat valueField = new SimpleDateFormat(valueFormat);
          symbol.setAmPmStrings(this.valueAmPm);
          valueField.setDateFormatSymbols(symbol);
          // A Date passes through unchanged; a String is parsed with valueFormat.
          Date date = value instanceof Date ? (Date) value : valueField.parse((String) value);
          str = inputField.format(date);
        }
        catch (Exception e)
        {
          // Second attempt: the String is read in the locale's MEDIUM format for the kind.
          try
          {
            DateFormat dateformat = null;
            if ("DateType".equalsIgnoreCase(type))
            {
              dateformat = DateFormat.getDateInstance(DateFormat.MEDIUM, locale);
            }
            else if ("TimeType".equalsIgnoreCase(type))
            {
              dateformat = DateFormat.getTimeInstance(DateFormat.MEDIUM, locale);
            }
            else
            {
              dateformat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM,
                  DateFormat.MEDIUM, locale);
            }
            dateformat.setLenient(false);
            // If this parse also fails, the exception is ignored and the method returns null.
            Date date = value instanceof Date ? (Date) value : dateformat.parse((String) value);
            str = inputField.format(date);
          }
          catch (ParseException e1)
          {
          }
        }
      }
    }
    return str;
  }

  
  /**
   * Checks the value against inputFormat, the four-digit year and the
   * date/time fields the type requires.
   */
  public boolean validateStringValue(String value) throws InvalidDataException
  {
    // Requires inputFormat to be set; this overload is only called when it is not null.
    value = value.trim();
    SimpleDateFormat inputField = new SimpleDateFormat(this.inputFormat);
    DateFormatSymbols symbol = inputField.getDateFormatSymbols();
    symbol.setAmPmStrings(this.inputAmPm);
    inputField.setDateFormatSymbols(symbol);
    inputField.setLenient(false);

    try
    {
      // Unlike the year check below, this parse accepts a short year for a "yyyy" pattern, so both
      // checks are needed.
      inputField.parse(value);
    }
    catch (ParseException e)
    {
      throw new InvalidDataException("formatError!" + e.getMessage());
    }
    
    // The digit-run test runs only when the pattern has "yyyy". Any run of four consecutive digits
    // anywhere in the value passes, whether or not it is the year field.
    if(inputFormat.indexOf("yyyy") != -1){
    /**test year length */
    boolean tmpFlag = false;
    int n = 0;
    // n counts the current run of digits and resets on any other character. For example, "1-2-33"
    // never goes above 2 and is rejected.
    for (int i = 0; i < value.length() && !tmpFlag; i++)
    {
      if ('0' <= value.charAt(i) && value.charAt(i) <= '9')
      {
        n++;
      }
      else
      {
        n = 0;
      }
      if (n == 4)
      {
        tmpFlag = true;
        break;
      }
    }
    
    if (!tmpFlag)
      throw new InvalidDataException("formatError!The year's length must be 4.");
    
    }
    
    /**test inputFormat if has DateFormat when type is DateType or TimeFormat when Type is TimeType*/
    if("TimeType".equalsIgnoreCase(type) || inputFormat.indexOf("y") !=  -1 || inputFormat.indexOf("M") !=  -1 || inputFormat.indexOf("d") != -1){
      /**do nothing*/
    }else{
      // Unless type is TimeType, the pattern must contain y, M or d. The test looks at pattern
      // letters only, not at the value.
      throw new InvalidDataException("formatError!The inputFormat[" + this.inputFormat + "]don't have the DateFormat while the type is" + this.type + ".");
    }
    
    if("DateType".equalsIgnoreCase(type) || inputFormat.indexOf("h")!= -1 || inputFormat.indexOf("H")!= -1 || inputFormat.indexOf("m")!= -1 || inputFormat.indexOf("s")!= -1){
      /**do nothing*/
    }else{
      // Unless type is DateType, the pattern must contain h, H, m or s. Lowercase m means minutes
      // here, so "mm" alone is enough.
      throw new InvalidDataException("formatError!The inputFormat[" + this.inputFormat + "]don't have the TimeFormat while the type is" + this.type + ".");
    }
    
    return true;
  }

  /**
   * Checks the value against the locale's medium format for the type.
   */
  public boolean validateStringValue(String value, Locale locale)
      throws InvalidDataException
  {
    // Returns true or throws; it never returns false.
    value = value.trim();
    DateFormat dateformat = null;
    if ("DateType".equalsIgnoreCase(type))
    {
      dateformat = DateFormat.getDateInstance(DateFormat.MEDIUM, locale);
    }
    else if ("TimeType".equalsIgnoreCase(type))
    {
      dateformat = DateFormat.getTimeInstance(DateFormat.MEDIUM, locale);
    }
    else
    {
      dateformat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM,
          DateFormat.MEDIUM, locale);
    }
    dateformat.setLenient(false);
    try
    {
      dateformat.parse(value);
    }
    catch (ParseException e)
    {
      // The message is prefixed "formatError!" like the pattern-based overload, so callers see the
      // same error form.
      throw new InvalidDataException("formatError!" + e.getMessage());
    }
    return true;
  }

  /**
   * 
   * Description:
   * 
   * @return returns the format string of date
   */
  public String getFormat()
  {
    // Returns null when no inputFormat has been set.
    return inputFormat;
  }

  /**
   * Latest month-day and/or time for the type, following the hour pattern
   * of inputFormat.
   */
  public String getMax()
  {
    String str = null;
    // For TimeType and DateTimeType, inputFormat must be set, because its hour letters pick the
    // upper bound. DateType does not read it.
    if ("TimeType".equalsIgnoreCase(type))
    {
      // Checked in order hh, KK, kk, and the match is case-sensitive. For example, "hh:mm a" gives
      // "12:00:00", while "HH:mm:ss" matches none and gives "23:59:59".
      if (this.inputFormat.indexOf("hh") != -1)
      {
        str = "12:00:00";
      }
      else if (this.inputFormat.indexOf("KK") != -1)
      {
        str = "11:59:59";
      }
      else if (this.inputFormat.indexOf("kk") != -1)
      {
        str = "24:00:00";
      }
      else
      {
        str = "23:59:59";
      }
    }
    else if ("DateType".equalsIgnoreCase(type))
    {
      // Only the month and day are returned; no year bound is given.
      str = "12-31";
    }
    else
    {
      if (this.inputFormat.indexOf("hh") != -1)
      {
        str = "12-31 12:00:00";
      }
      else if (this.inputFormat.indexOf("KK") != -1)
      {
        str = "12-31 11:59:59";
      }
      else if (this.inputFormat.indexOf("kk") != -1)
      {
        str = "12-31 24:00:00";
      }
      else
      {
        str = "12-31 23:59:59";
      }
    }
    return str;
  }

  public String getMin()
  {
    // The lower bounds are fixed and do not follow the hour letters of inputFormat, unlike getMax.
    String str = "";
    if ("TimeType".equalsIgnoreCase(type))
    {
      str = "00:00:00";
    }
    else if ("DateType".equalsIgnoreCase(type))
    {
      str = "01-01";
    }
    else
    {
      str = "01-01 00:00:00";
    }
    return str;
  }

  public void setInputFormat(String formatName)
  {
    // formatName must not be null; surrounding spaces are dropped so that they do not become
    // literal parts of the pattern.
    formatName = formatName.trim();
    this.inputFormat = formatName;
  }

  public void setValueFormat(String formatName)
  {
    formatName = formatName.trim();
    this.valueFormat = formatName;
  }

  /**
   * @param value
   *            am and pm strings separated by "|"
   */
  public void setInputAmPm(String value)
  {
    value = value.trim();
    // The text is split at the first "|". For example, "AM|PM" gives "AM" and "PM", and "a|b|c"
    // gives "a" and "b|c". Text without "|" makes substring throw.
    int idx = value.indexOf("|");
    // The instance's own array is overwritten in place, one marker at a time.
    this.inputAmPm[0] = value.substring(0, idx);
    this.inputAmPm[1] = value.substring(idx + 1);
  }

  /**
   * @param value
   *            am and pm strings separated by "|"
   */
  public void setValueAmPm(String value)
  {
    value = value.trim();
    int idx = value.indexOf("|");
    this.valueAmPm[0] = value.substring(0, idx);
    this.valueAmPm[1] = value.substring(idx + 1);
  }

  public void setType(String type)
  {
    // Not trimmed and not checked; any value other than DateType or TimeType (case ignored) acts
    // as date and time.
    this.type = type;
  }

  public String getInputFormat()
  {
    return this.inputFormat;
  }

  public String getValueFormat()
  {
    return this.valueFormat;
  }

  public String getInputAmPm()
  {
    // Joins the two markers with "|", the same form that setInputAmPm accepts.
    String ret = this.inputAmPm[0];
    ret += "|" + this.inputAmPm[1];
    return ret;
  }

  public String getValueAmPm()
  {
    String ret = this.valueAmPm[0];
    ret += "|" + this.valueAmPm[1];
    return ret;
  }

  public String getType()
  {
    return this.type;
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.obmerex.emp.datatype.EMPDataType#getJavaTypeName()
   */
  @Override
  public String getJavaTypeName()
  {
    // Returns the configured kind name rather than a Java class name.
    return this.type;
  }
}
