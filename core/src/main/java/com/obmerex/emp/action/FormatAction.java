/*
 * Packs data with the FormatElement named formatName and stores the packed result in the context
 * field packMsgSaveTo. The source is the whole context when dataType is "context", or a
 * KeyedCollection when it is "kColl"; returns "-1" on any exception, else "0".
 */
package com.obmerex.emp.action;

import com.obmerex.emp.core.Context;
import com.obmerex.emp.core.EMPException;
import com.obmerex.emp.data.KeyedCollection;
import com.obmerex.emp.flow.EMPAction;
import com.obmerex.emp.format.FormatElement;
import com.obmerex.emp.log.EMPLog;

/**
 * 根据格式定义将data element中的数据进行打包，
 * 打完包的数据存在packMsgSaveTo指定的数据域上
 */
public class FormatAction extends EMPAction {
	/**
	 * 待打包数据源
	 */
	String dataType = "context";
	
	/**
	 * 打包结果保存变量名
	 */
	String packMsgSaveTo = null;
	
	/**
	 * 格式定义名
	 */
	String formatName = null;
	
	/**
	 * 当打kcoll的时候需要用到
	 */
	String kCollName = null;
	
	public String execute(Context context) throws EMPException {
		try {			
			FormatElement packer = context.getFormat(formatName);
			Object fmtStr = null;
			if("context".equals(dataType)){
				fmtStr = packer.format(context);
			}else if("kColl".equals(dataType)){
				KeyedCollection kColl = null;
				// A blank kCollName falls back to the context's own data element, which must then
				// be a KeyedCollection or the cast failure yields "-1".
				if(kCollName == null || kCollName.trim().length() == 0){
					//取当前上下文的数据元素
					kColl = (KeyedCollection)context.getDataElement();
				}else{
					//取指定KeyedCollection
					kColl = (KeyedCollection)context.getDataElement(kCollName);
				}
				fmtStr = packer.format(kColl);
				EMPLog.log("EMPConstance.EMP_ACTION", EMPLog.INFO, 0,"FMTString:"+fmtStr);
			}			
			// Any other dataType leaves fmtStr null, and that null is what gets stored.
			context.setDataValue(packMsgSaveTo,fmtStr);
		} catch (Exception e) {
			return "-1";
		}
		return "0";
	}

	/**
	 * Sets the type of the data to pack.
	 */
	public void setDataType(String type) {
		this.dataType = type;
	}
	/**
	 * Sets the DataElement Name to put packed msg.
	 */
	public void setPackMsgSaveTo(String dataElement) {
		this.packMsgSaveTo = dataElement;
	}
	/**
	 * Sets the Format Name.
	 */
	public void setFormatName(String format) {
		this.formatName = format;
	}
	
	public void setKCollName(String kColl) {
		this.kCollName = kColl;
	}
}
