/*
 * Writes per-field error messages into the error collection kept in the context under
 * EMPConstance.ERROR_MSG_KCOLL, creating that collection on first use. Field names and messages
 * come from two "|"-separated settings that are paired by position.
 */
package com.obmerex.emp.action;

import com.obmerex.emp.core.Context;
import com.obmerex.emp.core.EMPConstance;
import com.obmerex.emp.core.EMPException;
import com.obmerex.emp.data.DataField;
import com.obmerex.emp.data.KeyedCollection;
import com.obmerex.emp.flow.EMPAction;
import com.obmerex.emp.log.EMPLog;

import java.util.StringTokenizer;

/**
 * 将字段错误信息设置入环境空间中的错误信息集合
 */
public class SetFieldErrorMsgAction extends EMPAction {
	String fieldNames = null;
	String errorMsgs = null;
	boolean needClear = true;	// 在将错误信息放入错误列表前是否将已有的错误信息清除

	/**
	 * 执行添加错误的方法，错误集合放在 context 中，只要有错误，该集合就有意义。
	 */
	public String execute(Context context) throws EMPException {
		if (fieldNames == null || fieldNames.trim().length() == 0 || errorMsgs == null
				|| errorMsgs.trim().length() == 0) {
			EMPLog.log(EMPConstance.EMP_ACTION, EMPLog.WARNING, 0,
					"SetFieldErrorMsgAction: parameter [fieldNames] or [errorMsgs] not set!", null);
			return "-1";
		}

		KeyedCollection errorKColl = null;
		try {
			// A failed lookup is treated like an absent collection, which the next step then
			// creates.
			errorKColl = (KeyedCollection)context.getDataElement(EMPConstance.ERROR_MSG_KCOLL);
		} catch (EMPException e) {
			// just ignore it;
		}

		if (errorKColl == null) {
			errorKColl = new KeyedCollection(EMPConstance.ERROR_MSG_KCOLL);
			context.addDataElement(errorKColl);
		}
		else if (needClear) {
			errorKColl.clear();
		}

		StringTokenizer stNames = new StringTokenizer(fieldNames, "|");
		StringTokenizer stMsgs = new StringTokenizer(errorMsgs, "|");
		String name, msg;
		// Pairs tokens by position: "acct|amt" with "bad account|bad amount" sets both fields, and
		// surplus tokens on the longer side are ignored. StringTokenizer skips empty tokens, so
		// "a||b" yields only two names.
		while (stNames.hasMoreTokens() && stMsgs.hasMoreTokens()) {
			name = (String)stNames.nextElement();
			msg = (String)stMsgs.nextElement();

			// An existing field is overwritten rather than added twice, so a name repeated in
			// fieldNames keeps its last message.
			if (errorKColl.getDataElement(name) == null) {
				errorKColl.addDataField(name, msg);
			}
			else {
				((DataField)errorKColl.getDataElement(name)).setValue(msg);
			}
		}
		return "0";
	}

	public void setErrorMsgs(String errorMsgs) {
		this.errorMsgs = errorMsgs;
	}

	public void setFieldNames(String fieldNames) {
		this.fieldNames = fieldNames;
	}

	public void setNeedClear(boolean needClear) {
		this.needClear = needClear;
	}

	/**
	 * Renders the configuration as an XML-style element.
	 */
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("<SetFieldErrorMsgAction id=\"").append(getName());
		sb.append("\" fieldNames=\"").append(fieldNames);
		sb.append("\" errorMsgs=\"").append(errorMsgs).append("\" needClear=\"").append(needClear);
		sb.append("\"/>");
		return sb.toString();
	}

}
