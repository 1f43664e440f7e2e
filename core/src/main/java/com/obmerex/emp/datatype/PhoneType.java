/*
 * Checks and converts phone-number strings against a regular expression that callers can replace.
 * Conversion and validation both trim the input and require the whole string to match, throwing
 * InvalidDataException otherwise. Null or empty input passes: conversion returns null and
 * validation returns true. The locale argument is never read.
 */
package com.obmerex.emp.datatype;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * PhoneType
 */
public class PhoneType extends EMPDataType {

   /**
    * The default allows 3–4 digits, an optional hyphen, then 3–8 digits, so "010-12345678" matches
    * and "12-345" does not.
    */
   protected String phoneFormat = "\\d{3,4}\\-?\\d{3,8}";//正则表达式电话格式


    /**
     * 在需要将字符串装换保存为内部java数据对象是使用
     *
     * @param strValue String
     * @throws InvalidDataException
     * @return Object
     */
    public Object convertFromString(String strValue, Locale locale) throws InvalidDataException {
        // The empty check comes before the trim, so "  " becomes "" and then fails the match
        // instead of returning null.
        if (strValue == null || "".equals(strValue)){
            return null;
        }
        strValue = strValue.trim();
        // The pattern is compiled on each call, so a format set through setPhoneFormat applies to
        // the next value.
        Pattern pattern = Pattern.compile(phoneFormat);
        Matcher matcher = pattern.matcher(strValue);
        if(!matcher.matches()){
        	throw new InvalidDataException("The value["+strValue+"] must match the phone format!");
        }
        
        // The trimmed string is stored, not the caller's original.
        return strValue;
    	
    }

    /**
     * 可以将保存为内部java数据对象的装换成字符串
     *
     * @param object Object
     * @return String
     */
    public String getStringValue(Object object, Locale locale) {
        if (object == null) {
            return "";
        }
        return object.toString();
    }

    /**
     * 返回此域数据类型对应的Java类型名
     *
     * @return String
     */
    public String getJavaTypeName() {
        return "string";
    }

    /**
     * 验证输入的字符串是否匹配此域数据类型
     *
     * @param value String
     * @return boolean
     */
    public boolean validateStringValue(String value) throws InvalidDataException {
        return this.validateStringValue(value, null);
    }

    /**
     * 验证输入的字符串是否匹配此域数据类型
     * 用于如何验证需要支持国际化的输入，
     * 如货币使用，可能不同的国家货币符号和小数点是不同的
     *
     * @param value String
     * @return boolean
     */
    public boolean validateStringValue(String value, Locale locale) throws InvalidDataException {
        if (value == null || "".equals(value)){
            return true;
        }
        value = value.trim();
        
        Pattern pattern = Pattern.compile(phoneFormat);
        Matcher matcher = pattern.matcher(value);

        if (!matcher.matches()) {
            throw new InvalidDataException("The value[" + value + "] must match the phone format!");
        }

        return true;
    }

	public String getPhoneFormat() {
		return phoneFormat;
	}

	/**
	 * A malformed expression is not caught here; Pattern.compile throws PatternSyntaxException on
	 * the next convert or validate call.
	 */
	public void setPhoneFormat(String phoneFormat) {
		this.phoneFormat = phoneFormat;
	}

   
}
