package com.obmerex.emp.datatype;

import java.text.NumberFormat;
import java.text.ParseException;
import java.text.ParsePosition;
import java.util.Locale;

/**
 * Base class for data types that convert between display text and values, validate text and carry
 * messages and an example for the UI.
 */
public abstract class EMPDataType implements DataType
{
    /**
     * Default constructor.
     */
    public EMPDataType()
    {
        super();
    }

    protected EMPDataTypeDef dataTypeDef;

    /**
     * get the dataTypeDef
     * 
     * @return Returns the dataTypeDef.
     */
    public EMPDataTypeDef getDataTypeDef()
    {
        return dataTypeDef;
    }

    /**
     * set the dataTypeDef
     * 
     * @param dataTypeDef
     *            The dataTypeDef to set.
     */
    public void setDataTypeDef(EMPDataTypeDef dataTypeDef)
    {
        this.dataTypeDef = dataTypeDef;
    }

    protected String id;

    /**
     * set the id
     * 
     * @param id
     *            The id to set.
     */
    public void setId(String id)
    {
        this.id = id;
    }

    /**
     * set the name
     * 
     * @param name
     *            The name to set.
     */
    public void setName(String name)
    {
        this.name = name;
    }

    /**
     * get the id
     * 
     * @return Returns the id.
     */
    public String getId()
    {
        return id;
    }

    protected String name;

    /**
     * get the name
     * 
     * @return Returns the name.
     */
    public String getName()
    {
        return name;
    }

    /**
     * false: convertFromString returns typed values such as Date, BigDecimal or Double. true: it
     * returns normalized strings, and getStringValue expects a String.
     */
    protected boolean keepStringValue = false;

    /**
     * @return Returns the keepStringValue.
     */
    public boolean getKeepStringValue()
    {
        return keepStringValue;
    }

    /**
     * @param value
     *            The keepStringValue to set.
     */
    public void setKeepStringValue(boolean value)
    {
        keepStringValue = value;
    }

    /**
     * In the subclasses here, bad input is reported by throwing InvalidDataException.
     */
    public abstract Object convertFromString(String strValue, Locale locale)
            throws InvalidDataException;

    public abstract String getStringValue(Object object, Locale locale);

    /**
     * DecimalType and DoubleType check against the default locale here; DateTimeType checks
     * against inputFormat.
     */
    public abstract boolean validateStringValue(String str)
            throws InvalidDataException;

    public abstract boolean validateStringValue(String strValue, Locale locale)
            throws InvalidDataException;

    /**
     * DateTimeType returns its type string; the numeric types return fixed names.
     */
    public abstract String getJavaTypeName();

    /**
     * 格式化出错时的提示
     */
    private String formatErrorMsg;

    /**
     * @return Returns the formatErrorMsg.
     */
    public String getFormatErrorMsg()
    {
        return formatErrorMsg;
    }

    /**
     * @param formatErrorMsg
     *            The formatErrorMsg to set.
     */
    public void setFormatErrorMsg(String formatErrorMsg)
    {
        this.formatErrorMsg = formatErrorMsg;
    }

    /**
     * 范围超出时的提示
     */
    private String rangeErrorMsg;

    /**
     * @return Returns the rangeErrorMsg.
     */
    public String getRangeErrorMsg()
    {
        return rangeErrorMsg;
    }

    /**
     * @param rangeErrorMsg
     *            The rangeErrorMsg to set.
     */
    public void setRangeErrorMsg(String rangeErrorMsg)
    {
        this.rangeErrorMsg = rangeErrorMsg;
    }

    /**
     * Starts empty rather than null.
     */
    protected String example = "";

    /**
     * @return Returns the example.
     */
    public String getExample()
    {
        return example;
    }

    /**
     * @param example
     *            The example to set.
     */
    public void setExample(String example)
    {
        this.example = example;
    }

    /**
     * The number of the whole text; a ParseException when any of it is no number, e.g. "12abc".
     */
    protected static Number parseWhole(NumberFormat numberformat, String text) throws ParseException
    {
        ParsePosition pos = new ParsePosition(0);
        Number number = numberformat.parse(text, pos);
        if (number == null || pos.getIndex() != text.length())
            throw new ParseException("Unparseable number: \"" + text + "\"", pos.getIndex());
        return number;
    }

}
