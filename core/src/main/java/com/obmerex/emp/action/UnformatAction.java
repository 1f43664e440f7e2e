/*
 * Unpacks a formatted message held in a context field with a named format element, either into the
 * context itself or into a KeyedCollection. dataType chooses the target, and any other value does
 * nothing yet still returns "0". Any failure returns "-1".
 */
package com.obmerex.emp.action;

import com.obmerex.emp.core.Context;
import com.obmerex.emp.core.EMPConstance;
import com.obmerex.emp.core.EMPException;
import com.obmerex.emp.data.KeyedCollection;
import com.obmerex.emp.flow.EMPAction;
import com.obmerex.emp.format.FormatElement;
import com.obmerex.emp.log.EMPLog;

/**
 * 解包 packMsg 数据到环境空间或者一个 keyedCollection
 */
public class UnformatAction extends EMPAction {
	String dataType = "context";	// or "kColl", case sensitive
	String packMsgGetFrom = null;
	String formatName = null;
	String kCollName = null;

	public String execute(Context context) throws EMPException {
		try {
			FormatElement format = context.getFormat(formatName);
			Object fmtStr = context.getDataValue(packMsgGetFrom);
			if ("context".equals(dataType)) {
				format.unFormat(fmtStr, context);
			}
			else if ("kColl".equals(dataType)) {
				KeyedCollection kColl = null;
				// A null or blank kCollName falls back to the element the context returns when
				// asked for no name.
				if (kCollName != null && kCollName.trim().length() != 0) {
					kColl = (KeyedCollection)context.getDataElement(kCollName);
				}
				else {
					kColl = (KeyedCollection)context.getDataElement();
				}
				// Only the kColl path logs the raw message before unpacking.
				EMPLog.log(EMPConstance.EMP_ACTION, EMPLog.INFO, 0, "UNFMTString:"+fmtStr);
				format.unFormat(fmtStr, kColl);
			}
		} catch (Exception e) {
			return "-1";
		}
		return "0";
	}

	/**
	 * 设置数据目标类型，必须是"context" 或者 "kColl"
	 */
	public void setDataType(String type) {
		this.dataType = type;
	}

	/**
	 * 设置报文数据从什么地方取出，必须是存在环境空间中的一个String数据。
	 */
	public void setPackMsgGetFrom(String dataName) {
		this.packMsgGetFrom = dataName;
	}

	/**
	 * 设置解包时用到的格式元素。
	 * @param name
	 */
	public void setFormatName(String name) {
		this.formatName = name;
	}

	/**
	 * 设置KeyedCollection的名称，用于将包中值设置到名为此的KeyedCollection之中。
	 * @param name
	 */
	public void setKCollName(String name) {
		kCollName = name;
	}

}
