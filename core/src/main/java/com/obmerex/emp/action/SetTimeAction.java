/*
 * Stores the current system time as a string in the configured context field, formatted with a
 * SimpleDateFormat pattern. The default pattern gives 14 digits, from year down to second.
 */
package com.obmerex.emp.action;

import com.obmerex.emp.core.Context;
import com.obmerex.emp.core.EMPException;
import com.obmerex.emp.flow.EMPAction;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * 将某数据置为当前系统时间。
 */
public class SetTimeAction extends EMPAction {
	String timeFieldName = null;
	String timeFormat = "yyyyMMddHHmmss";
	public SetTimeAction() {
		super();
	}

	public String execute(Context context) throws EMPException {
		try{
			context.setDataValue(timeFieldName, getCurrentTime(timeFormat));
			return "0";
		}
		catch(Exception e){
			// Any exception yields "1", for instance an invalid pattern that SimpleDateFormat
			// rejects.
			return "1";
		}
	}
	/**
	 * 取得当前时间
	 */
	public String getCurrentTime(String fmt) {
		Calendar calendar = Calendar.getInstance();
	    Date date = calendar.getTime();
		// A new formatter on each call avoids sharing a SimpleDateFormat, which is not
		// thread-safe.
		SimpleDateFormat formatter = new SimpleDateFormat (fmt);
	    return formatter.format(date);
	}
	public void setTimeFieldName(String name) {
		timeFieldName = name;
	}

	public void setTimeFormat(String format) {
		timeFormat = format;
	}
}
