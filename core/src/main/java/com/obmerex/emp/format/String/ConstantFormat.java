/*
 * Supplies a fixed value for a field: the configured value when one is set, otherwise the current
 * time rendered with the format pattern. When fixed is true, the FixedLenFormat parent pads or
 * cuts the value, and unformat and extract defer to it. Otherwise the text passes through as is,
 * and extract measures the constant or a parsed time. The constructor marks the element constant
 * through the parent.
 */
package com.obmerex.emp.format.String;

import com.obmerex.emp.core.EMPConstance;
import com.obmerex.emp.data.DataField;
import com.obmerex.emp.format.EMPFormatException;
import com.obmerex.emp.format.FormatElement;
import com.obmerex.emp.log.EMPLog;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * 
 * <p>
 * Title:固定值格式化
 * </p>
 * 
 */
public class ConstantFormat extends FixedLenFormat {

	/**
	 * "HH" is the 24-hour clock in SimpleDateFormat. The value "TimeMillis" is handled apart in
	 * getDateTime.
	 */
	private String format = "yyyy-MM-dd HH:mm:ss";

	/**
	 * When true, format, unformat and extract go through FixedLenFormat and use its len, pad char
	 * and alignment.
	 */
	private boolean fixed = false;

	// 常量
	private String value;

	/**
	 * 设置格式
	 * 
	 * @param format
	 */
	public void setFormat(String format) {
		this.format = format;
	}

	/**
	 * 设置是否是常量
	 */
	public void setConstant(boolean constant) {
		super.setConstant(constant);
	}

	/**
	 * 设置是否是固定长度
	 * 
	 * @param fixed
	 */
	public void setFixed(boolean fixed) {
		this.fixed = fixed;
	}

	/**
	 * 返回是否是固定长度
	 * 
	 * @return
	 */
	public boolean isFixed() {
		return fixed;
	}

	/**
	 * 获取格式
	 * 
	 * @return
	 */
	public String getFormat() {
		return format;
	}

	/**
	 * 获取字段值
	 * 
	 * @return
	 */
	public String getValue() {
		return value;
	}

	public ConstantFormat() {
		super.setConstant(true);
	}

	/**
	 * A set value wins; otherwise each call builds a fresh time string, so two calls a second
	 * apart can differ. In fixed mode the value is wrapped in a new DataField for the parent, and
	 * a failure is rethrown with its cause.
	 */
	public Object format(DataField dataField) throws EMPFormatException {
		String value = this.value;
		if (value == null) {
			value = getDateTime(); // 默认值为当前时间
		}
		if (fixed) {
			DataField newField = new DataField();
			newField.setValue(value);
			try {
				Object fixedLenValue = super.format(newField);
				return fixedLenValue;
			} catch (EMPFormatException ee) {
				EMPLog.log(EMPConstance.EMP_FORMAT, EMPLog.ERROR, 0, "ConstantFormat format failed! Fixed length format error!", ee);
				throw new EMPFormatException("ConstantFormat format failed! Fixed length format error!", ee);
			}
		} else {
			return value;
		}
	}

	/**
	 * A null dataField is ignored; outside fixed mode the source is stored without trimming.
	 */
	public void unformat(Object src, DataField dataField) {
		if (dataField != null) {
			if (fixed) {
				super.unformat(src, dataField);
			} else {
				dataField.setValue(src);
			}
		}
	}

	/**
	 * Returns the length of the constant part at offset. In fixed mode the parent's answer is
	 * used, falling back to the rest of the string. Otherwise a set constant counts by its own
	 * length without looking at src. A time is parsed from the text at offset and reformatted to
	 * measure it: pattern "HHmm" over "0930XY" gives "0930", length 4. Text that does not parse
	 * throws EMPFormatException.
	 */
	public int extract(Object src, int offset) throws EMPFormatException {
		if (fixed) {
			int retLen = super.extract(src, offset);
			if (retLen != -1) {
				return retLen;
			}
			return ((String) src).length() - offset;
		} else {
			if (value != null) {
				return value.length();
			}
			SimpleDateFormat myFormatString = new SimpleDateFormat(format);
			String mySrc = ((String) src).substring(offset);
			Date date;
			try {
				date = myFormatString.parse(mySrc);
			} catch (ParseException ee) {
				EMPLog.log(EMPConstance.EMP_FORMAT, EMPLog.ERROR, 0, "ConstantFormat unformat failed! Date parsing error!", null);
				throw new EMPFormatException("ConstantFormat format failed! Date parsing error!");
			}
			return myFormatString.format(date).length();
		}
	}

	/**
	 * 获取格式化后的日期字符串
	 * 
	 * @return String
	 */
	public String getDateTime() {
		// "TimeMillis" yields the epoch milliseconds as decimal digits; any other value is used as
		// a SimpleDateFormat pattern applied to now, in the default time zone.
		Calendar calendar = Calendar.getInstance();
		Date date = calendar.getTime();
		SimpleDateFormat myFormatString;

		if (format.equals("TimeMillis")) {
			return String.valueOf(System.currentTimeMillis());
		} else {
			myFormatString = new SimpleDateFormat(format);
			return myFormatString.format(date);
		}

	}

	/*
	 * 对象描述
	 */
	public String toString() {
		return toString(0);
	}

	/*
	 * @see com.obmerex.emp.format.FormatElement#toString(int)
	 */
	public String toString(int tabCount) {
		// Writes the tag at tabCount tabs with the pattern, then each decorator at the same depth
		// on its own line.
		StringBuffer buf = new StringBuffer();
		int i;
		for (i = 0; i < tabCount; i++) {
			buf.append("\t");
		}

		buf.append("<ConstantFormat format=\"");
		buf.append(format);
		buf.append("\"/>\n");

		for (i = 0; i < this.getDecorators().size(); i++) {
			FormatElement fmt = (FormatElement) this.getDecorators().get(i);
			buf.append(fmt.toString(tabCount));
			buf.append("\n");
		}

		return buf.toString();
	}

	public void setValue(String value) {
		this.value = value;
	}
}
