package com.obmerex.emp.datatype;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.ParsePosition;
import java.util.Locale;

/**
 * Decimal value held as BigDecimal with a fixed number of fraction digits. It can show grouping
 * and a currency symbol, and min and max bounds are checked on validation.
 */
public class DecimalType extends EMPDataType
{
  /**
   * Default constructor.
   */
  public DecimalType()
  {
    super();

  }

  /**
   * scale
   */
  int scale = 2;

  /**
   * showComma
   */
  boolean showComma = true;

  /**
   * showSymbol
   */
  boolean showSymbol = false;

  /**
   * min numeric value
   */
  double min = -Double.MAX_VALUE;

  /**
   * max numeric value
   */
  double max = Double.MAX_VALUE;

  /**
   * Description:convert the data from String format to BigDecimal format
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

    BigDecimal value = null;

    try
    {
      NumberFormat numberformat = null;
      if (showSymbol)
      {
        numberformat = DecimalFormat.getCurrencyInstance(locale);
      }
      else
      {
        numberformat = DecimalFormat.getInstance(locale);
      }
      // The parsed Number goes through its string form into BigDecimal.
      ((DecimalFormat) numberformat).setParseBigDecimal(true);
      ParsePosition pos = new ParsePosition(0);
      Number parsed = numberformat.parse(strValue, pos);
      if (parsed == null || pos.getIndex() != strValue.length())
      {
        throw new ParseException(strValue, pos.getErrorIndex() < 0 ? pos.getIndex() : pos.getErrorIndex());
      }
      value = new BigDecimal(parsed.toString());
      BigDecimal one = new BigDecimal("1");
      // Dividing by one sets the scale and truncates toward zero. With scale 2, 12.349 becomes
      // 12.34 and -1.239 becomes -1.23.
      value = value.divide(one, scale, BigDecimal.ROUND_DOWN);

    }
    catch (ParseException e)
    {
      // min and max are checked only in validateStringValue, not here.
      throw new InvalidDataException(e);
    }

    if (keepStringValue)
    {
      // Plain BigDecimal text such as "1234.50", without grouping. getStringValue reads it back
      // with new BigDecimal.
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
    BigDecimal value = null;
    if (keepStringValue)
    {
      // With keepStringValue the object must be a String in BigDecimal syntax; otherwise it must
      // be a BigDecimal.
      value = new BigDecimal((String) object);
    }
    else
    {
      value = (BigDecimal) object;
    }
    /* keep the scale of value */
    BigDecimal one = new BigDecimal("1");
    value = value.divide(one, scale, BigDecimal.ROUND_DOWN);

    /* transform the data to String format as the locale and showComa setting */
    NumberFormat numberformat = null;
    if (showSymbol)
    {
      numberformat = DecimalFormat.getCurrencyInstance(locale);
    }
    else
    {
      numberformat = DecimalFormat.getInstance(locale);
    }

    numberformat.setGroupingUsed(showComma);

    // Equal minimum and maximum fraction digits force exactly scale digits. For example, 1234.5
    // with scale 2 and grouping shows as "1,234.50" in an English locale.
    numberformat.setMinimumFractionDigits(scale);

    numberformat.setMaximumFractionDigits(scale);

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
    // Empty input counts as valid, in line with convertFromString returning null for it.
    if (value == null || "".equals(value))
    {
      return true;
    }
    value = value.trim();

    NumberFormat numberformat = null;
    if (showSymbol)
    {
      numberformat = DecimalFormat.getCurrencyInstance(locale);
    }
    else
    {
      numberformat = DecimalFormat.getInstance(locale);
    }

    BigDecimal tmp = null;
    try
    {
      ParsePosition pos = new ParsePosition(0);
      Number parsed = numberformat.parse(value, pos);
      if (parsed == null || pos.getIndex() != value.length())
      {
        throw new ParseException(value, pos.getErrorIndex() < 0 ? pos.getIndex() : pos.getErrorIndex());
      }
      tmp = new BigDecimal(parsed.toString());
    }
    catch (ParseException e)
    {
      throw new InvalidDataException(e);
    }
    // Bounds are compared as double, so precision beyond double is lost in this check.
    if (tmp.doubleValue() > max || tmp.doubleValue() < min)
    {
      throw new InvalidDataException("The value[" + value + "] must be between"
          + this.getMin() + " to " + this.getMax() + "!");
    }
    return true;
  }

  public String getFormat()
  {
    DecimalFormat numberformat = null;
    if (showSymbol)
    {
      // Always uses the default locale, not a caller's locale.
      numberformat = (DecimalFormat) DecimalFormat.getCurrencyInstance(Locale
          .getDefault());
    }
    else
    {
      numberformat = (DecimalFormat) DecimalFormat.getInstance(Locale
          .getDefault());
    }

    numberformat.setGroupingUsed(showComma);

    numberformat.setMaximumFractionDigits(scale);
    numberformat.setMinimumFractionDigits(scale);

    return numberformat.toPattern();
  }

  public void setScale(int value)
  {
    scale = value;
  }

  public void setMax(double value)
  {
    max = value;
  }

  public void setMin(double value)
  {
    min = value;
  }

  public int getScale()
  {
    return scale;
  }

  public String getMax()
  {
    DecimalFormat numberformat = (DecimalFormat) DecimalFormat
        .getNumberInstance();
    // The "#.#" pattern shows at most one fraction digit, so a max of 10.25 is shown as "10.2".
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
    return "decimal";
  }

  /**
   * @return Returns the showComma.
   */
  public boolean getShowComma()
  {
    return showComma;
  }

  /**
   * @param showComma
   *            The showComma to set.
   */
  public void setShowComma(boolean showComma)
  {
    this.showComma = showComma;
  }

  /**
   * @return Returns the showSymbol.
   */
  public boolean getShowSymbol()
  {
    return showSymbol;
  }

  /**
   * @param showSymbol
   *            The showSymbol to set.
   */
  public void setShowSymbol(boolean showSymbol)
  {
    this.showSymbol = showSymbol;
  }

}
