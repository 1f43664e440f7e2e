/*
 * Format element that writes a fixed tag whose content does not come from data. The value setting
 * is either a literal or one of the keywords TimeMillis, Time, Date or DateTime, which getDateTime
 * turns into the current time when format runs. Every format overload ends in format(DataElement),
 * which ignores its argument, so the Context variant passes null. Reading consumes nothing:
 * unformat and extract report zero characters, while locate still finds the tag position through
 * XMLCommon.
 */
package com.obmerex.emp.format.xml;

import com.obmerex.emp.core.Context;
import com.obmerex.emp.core.EMPException;
import com.obmerex.emp.data.DataElement;
import com.obmerex.emp.format.EMPFormatException;
import com.obmerex.emp.format.FormatElement;
import com.obmerex.emp.format.FormatField;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class XMLConstantTagFormat extends FormatField {
	/**
	 * The default "*", or an empty name, makes format emit <Unnamed>, while locate treats "*" as
	 * the next tag in the input.
	 */
	private String tagName = "*"; // 格式化后在XML转换的标签名

	private String value; // 值

	/**
	 * This pattern replaces the built-in one, but is applied only when value is a time keyword.
	 */
	private String format; //日期格式

	public void setTagName(String tagName) {
		this.tagName = tagName;

	}

	public void setValue(String value) {
		this.value = value;
	}

	/**
	 * @param format the format to set
	 */
	public void setFormat(String format) {
		this.format = format;
	}
	
	public String getFormat() {
		return format;
	}
	
	public String getTagName() {
		return tagName;
	}

	public String getValue() {
		return value;
	}

	@Override
	public Object format(DataElement dataElement) {
		StringBuffer retStr = new StringBuffer();
		String tagName = this.tagName;
		// 如果tagName是*或空，则标签名为“Unnamed”
		if ("*".equals(tagName) || "".equals(tagName)) {
			tagName = "Unnamed";
		}
		// 输出标签开始
		retStr.append("<").append(tagName).append(">");
		
		String time = getDateTime();
		retStr.append(time);
		// 输出标签结束
		retStr.append("</").append(tagName).append(">");
		return retStr.toString();
	}

	@Override
	public void format(StringBuffer sb, DataElement dataElement) {
		sb.append(format(dataElement));
		
	}

	/**
	 * 常量标签不依赖上下文中的数据.
	 */
	@Override
	public void format(StringBuffer sb, Context context) {
		sb.append(format((DataElement)null));
	}

	@Override
	public int unformat(String src, int offset, DataElement dataElement) throws EMPException {
		return extract(src, offset);
	}

	@Override
	public int unformat(String src, int offset, Context context) throws EMPException {
		return unformat(src, offset, (DataElement)null);
	}

	@Override
	public int extract(Object src, int offset) throws EMPFormatException {
		// Zero characters are reported as consumed for any input.
		return 0;
	}
	
	public String getDateTime() {
		Calendar calendar = Calendar.getInstance();
		
        Date date = calendar.getTime();
		
        
        // Keyword matching ignores case. TimeMillis returns epoch milliseconds and ignores the
        // format setting.
        if("TimeMillis".equalsIgnoreCase(value))
			return String.valueOf(System.currentTimeMillis());
		
		String format=null;
		if("Time".equalsIgnoreCase(value))
			format = "HH:mm:ss";
		if("Date".equalsIgnoreCase(value))
			format = "yyyy-MM-dd";
		if("DateTime".equalsIgnoreCase(value))
			format = "yyyy-MM-dd HH:mm:ss";
		
		// Only a keyword sets the local pattern. For example, value "Date" with format "yyyyMMdd"
		// yields the current date as yyyyMMdd. Any other value, such as "ABC", is returned
		// unchanged, and a null value makes format write the text null.
		if(format!=null&&!"".equals(format)){
			if(this.format!=null && !"".equals(this.format))
				format = this.format;
			SimpleDateFormat formatter = new SimpleDateFormat(format);
			
			return formatter.format(date);
		}else{
			return value;
		}
		
	}
	
	@Override
	public String toString(){
		return toString(0);
	}
	
	@Override
	public String toString(int tabCount){
		StringBuffer buf = new StringBuffer();
		for(int i=0;i<tabCount;i++){
			buf.append("\t");
		}
		// Unset fields print as the text null, and decorators follow at the same indentation.
		buf.append("<xmlConstantTag tagName=\"").append(this.tagName);
		buf.append("\" value=\"").append(this.value);
		buf.append("\" format=\"").append(this.format).append("\"/>\n");
		
		
		for(int i=0;i<getDecorators().size();i++){
			FormatElement fmt = (FormatElement)getDecorators().get(i);
			buf.append(fmt.toString(tabCount));
		}
		return buf.toString();
	}

	@Override
	public int locate(Object src, int offset) throws EMPFormatException {
		return XMLCommon.locateTag((String) src, offset, this.tagName,
				new StringBuffer(), this.getClass() );
	}
}
