package com.obmerex.emp.datatype;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Locale;

/**
 * Floating-point value held as Double, with optional grouping and min and max bounds.
 */
public class DoubleType extends EMPDataType
{

  /**
   * Default constructor.
   */
  public DoubleType()
  {
    super();
  }

  /**
   * showComma
   */
  boolean showComma = true;

  /**
   * max
   */
  double max = Double.MAX_VALUE;

  /**
   * min
   */
  double min = -Double.MAX_VALUE;

  /**
   * Description:convert the data from String format to double format
   * 
   * @param strValue
   *            the data which in String format
   * @return Object
   * @throws InvalidDataException
   *             when error occure
   */
  public Object convertFromString(String strValue, Locale locale)
      throws InvalidDataException
  {
    /* if strValue is null or is "" return null directly */
    if (strValue == null || "".equals(strValue))
      return null;

    /* trim the strValue */
    strValue = strValue.trim();

    Double value = null;
    try
    {
      NumberFormat numberformat = NumberFormat.getNumberInstance(locale);
      // The parsed Number goes through its string form into Double. The separators accepted depend
      // on the locale.
      value = new Double(parseWhole(numberformat, strValue).toString());
    }
    catch (ParseException e)
    {
      throw new InvalidDataException(e);
    }

    if (this.keepStringValue)
    {
      // Double.toString text such as "1234.5", which getStringValue reads back with new Double.
      return value.toString();
    }

    return value;
  }

  /**
   * Description:
   * 
   * @param object
   *            data in object format
   * @return the data which in string format will stand for object's data
   */
  public String getStringValue(Object object, Locale locale)
  {
    /* if the object is null , then return */
    if (object == null)
    {
      return "";
    }
    Double value = null;
    /* transform the object to Double format as the locale setting */
    if (keepStringValue)
    {
      value = new Double((String) object);
    }
    else
    {
      value = (Double) object;
    }
    NumberFormat numberformat = NumberFormat.getNumberInstance(locale);

    // No fraction digits are set, so the NumberFormat default of at most three applies. For
    // example, 1.23456 shows as "1.235".
    numberformat.setGroupingUsed(showComma);

    return numberformat.format(value);
  }

  public boolean validateStringValue(String value) throws InvalidDataException
  {
    Locale locale = Locale.getDefault();
    return this.validateStringValue(value, locale);
  }

  /**
   * Checks that the value parses and lies between min and max.
   */
  public boolean validateStringValue(String value, Locale locale)
      throws InvalidDataException
  {
    if (value == null || "".equals(value))
    {
      return true;
    }
    value = value.trim();

    NumberFormat numberformat = NumberFormat.getNumberInstance(locale);
    Double tmp = null;
    try
    {
      tmp = new Double(parseWhole(numberformat, value).toString());
    }
    catch (ParseException e)
    {
      throw new InvalidDataException(e);
    }

    if (tmp > max || tmp < min)
    {
      throw new InvalidDataException("The value[" + value + "] must be between"
          + this.getMin() + " to " + this.getMax() + "!");
    }
    return true;
  }

  public String getFormat()
  {
    // Fixed hint text that does not depend on locale.
    String ret = "999.9(double类型)";
    return ret;
  }

  public void setMax(double value)
  {
    max = value;
  }

  public void setMin(double value)
  {
    min = value;
  }

  public String getMax()
  {
    DecimalFormat numberformat = (DecimalFormat) DecimalFormat
        .getNumberInstance();
    numberformat.applyPattern("#.#");
    return numberformat.format(max);
  }

  public String getMin()
  {
    DecimalFormat numberformat = (DecimalFormat) DecimalFormat
        .getNumberInstance();
    numberformat.applyPattern("#.#");
    return numberformat.format(min);
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.obmerex.emp.datatype.EMPDataType#getJavaTypeName()
   */
  @Override
  public String getJavaTypeName()
  {
    return "double";
  }

  /**
   * @return Returns the showComma.
   */
  public boolean isShowComma()
  {
    return showComma;
  }

  /**
   * @param showComma The showComma to set.
   */
  public void setShowComma(boolean showComma)
  {
    this.showComma = showComma;
  }
}
