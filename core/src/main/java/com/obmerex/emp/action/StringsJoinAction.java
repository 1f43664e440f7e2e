/*
 * Renders context data through a named format element and stores the resulting string in the
 * target field. Returns "0" on success and "1" when either setting is blank or any step fails,
 * including a format result that is not a String.
 */
package com.obmerex.emp.action;

import com.obmerex.emp.core.Context;
import com.obmerex.emp.core.EMPException;
import com.obmerex.emp.flow.EMPAction;
import com.obmerex.emp.format.FormatElement;

/**
 * 按格式元素将环境空间中的数据拼接成字符串，并放入目标数据。
 */
public class StringsJoinAction extends EMPAction {
	String formatName = null;
	String targetData = null;
	public StringsJoinAction() {
		super();
	}

	public String execute(Context context) throws EMPException {
		try {
			if (formatName == null || formatName.trim().length() == 0
					|| targetData == null || targetData.trim().length() == 0) {
				return "1";
			}

			FormatElement formatElement = context.getFormat(formatName);
			String targetMessage = (String)formatElement.format(context);
			context.setDataValue(targetData, targetMessage);
			return "0";

		} catch (Exception e) {
			return "1";
		}
	}

	public void setFormatName(String name) {
		formatName = name;
	}

	public void setTargetData(String value) {
		targetData = value;
	}

}
