/*
 * Builds an AND-joined equality condition from the context data of model modelId via
 * TableModelUtil. It stores the result in the context field conStr, where QueryListAction later
 * reads it.
 */
package com.obmerex.emp.dbmodel.action;

import com.obmerex.emp.core.Context;
import com.obmerex.emp.core.EMPException;
import com.obmerex.emp.data.KeyedCollection;
import com.obmerex.emp.dbmodel.util.TableModelUtil;
import com.obmerex.emp.flow.EMPAction;

/**
 * 根据context中同名的值生成基本的条件数据，条件语句是表
 * 中字段和字段值等于的关系，连接符号是and
 */
public class ConditionQueryAction extends EMPAction {
	
	private String modelId;
	
	
	public String getModelId() {
		return modelId;
	}

	public void setModelId(String modelId) {
		this.modelId = modelId;
	}
	
	public String execute(Context context) throws EMPException {
		KeyedCollection queryData = null;
		try{
			// A lookup that throws is swallowed, and queryData stays null when it reaches
			// getQueryCondition.
			queryData = (KeyedCollection)context.getDataElement(modelId);
		}catch(Exception e){
			//ingore
		}
		String conditionStr =TableModelUtil.getQueryCondition(modelId,queryData,context,false,false,false);
		//conStr已存在时addDataField会报错，此时改为覆盖原值
		try{
			// When addDataField throws because conStr already exists, the value is overwritten
			// instead.
			context.addDataField("conStr", conditionStr);
		}catch(Exception e){
			context.setDataValue("conStr", conditionStr);
		}
		return "0";
	}
}
