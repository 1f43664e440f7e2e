/*
 * Builds a single "where column=value" condition that ties a context value to a column of a
 * TableModel, and stores it in conStr. It requires fromFieldId and toFieldId and reads the context
 * value named by fromFieldId. It resolves the TableModelLoader by modelLoaderId or the shared
 * default id, then finds the toFieldId field to get its column name and type. Character and DATE
 * columns get a quoted literal; other types go through toNumericLiteral.
 */
package com.obmerex.emp.dbmodel.action;

import com.obmerex.emp.core.Context;
import com.obmerex.emp.core.EMPException;
import com.obmerex.emp.dbmodel.TableModel;
import com.obmerex.emp.dbmodel.TableModelField;
import com.obmerex.emp.dbmodel.service.TableModelLoader;
import com.obmerex.emp.flow.EMPAction;
import com.obmerex.emp.jdbc.EMPJDBCException;

import java.math.BigDecimal;
import java.sql.Types;

/**
 * 逻辑：在执行前需要根据modelId找到相应的TableModel及其字段Id为toFieldId的字段，
 * 然后将toFieldId对应的字段名称、 字符类型和EMPContext中fromFieldId的字段值生成一个条件语句，
 * 这个组织好的条件语句放在EMPContext的conStr属性中备用
 * 如果为空，需要新建，如果不为空，则覆盖原值
 */
public class RefConditionAction extends EMPAction {
	
	/*
	 * 该action引用的模型模型id
	 * 必需的
	 */
	private String modelId=null;
	public void setModelId(String newModelId) {
		modelId = newModelId;
	}
	
	/*
	 * 参考字段id,引用前面组件
	 * 必需的
	 */
	private String fromFieldId=null;
	public void setFromFieldId(String newParentId){
		fromFieldId=newParentId;
	}
	
	/*
	 * 关联子字段id
	 * 必需的
	 */
	private String toFieldId=null;
	public void setToFieldId(String newChildId) {
		toFieldId=newChildId;
	}
	
	/*
	 * TableModelLoader
	 * 如果不进行设置，则默认使用DEFAULT_MODELLOADER_ID
	 */
    private String modelLoaderId = null;
	public void setModelLoaderId(String modelLoaderId) {
		this.modelLoaderId = modelLoaderId;
	}

	public String execute(Context context) throws EMPException {
		if(fromFieldId==null)
			throw new EMPJDBCException("Attribute ["+"fromFieldId"+"] cannot be null for "+this.toString());
		if(toFieldId==null)
			throw new EMPJDBCException("Attribute ["+"toFieldId"+"] cannot be null for "+this.toString());
		String fromFieldValue=(String)context.getDataValue(fromFieldId);
		// Only null is rejected. An empty string passes and becomes '' on either branch.
		if(fromFieldValue==null)
			throw new EMPJDBCException("DataField["+fromFieldId+"] in context is null!");
		TableModelLoader loader = null;
		if(modelLoaderId != null){
			loader = (TableModelLoader)context.getService(modelLoaderId);
		}else{
			loader = (TableModelLoader)context.getService(AbstractDaoAction.DEFAULT_MODELLOADER_ID);
		}
		if(loader == null)
			throw new EMPJDBCException("TableModelLoader["+modelLoaderId+"] is not found in :"+this.toString());
		TableModel model = loader.getTableModel(modelId);
		if(model == null)
			throw new EMPJDBCException("TableModel["+modelId+"] cannot be found！");
		TableModelField modelField = model.getModelField(toFieldId);
		if(modelField==null){
			throw new EMPJDBCException("Field["+toFieldId+"] is not defined in TableModel["+modelId+"]!");
		}
		String dbColumn=modelField.getColumnName();
		// For example, column CUST_ID on a numeric field with value "12" gives "where CUST_ID=12".
		String conStr="where "+dbColumn;
		// DATE columns are written as a quoted string in whatever text form the context value
		// holds.
		if(modelField.isCharType()|| modelField.getColumnType()==Types.DATE)
			// 单引号转义，防止值中的引号破坏SQL语句
			conStr+="='"+fromFieldValue.replace("'", "''")+"'";
		else
			conStr+="="+toNumericLiteral(fromFieldValue);
		//conStr已存在时addDataField会报错，此时改为覆盖原值
		try{
			// Any condition already in conStr is discarded, not combined. To add an order clause,
			// OrderAction has to run after this action.
			context.addDataField("conStr", conStr);
		}catch(Exception e){
			context.setDataValue("conStr",conStr);
		}

		return "0";		
	}

	/**
	 * Returns the trimmed text when BigDecimal accepts it, so " 42 " becomes 42 and "1e3" stays
	 * 1e3. Anything else, such as "abc", falls back to the untrimmed value quoted with its quotes
	 * doubled: 'abc'.
	 */
	private static String toNumericLiteral(String value) {
		String trimmed = value.trim();
		try {
			new BigDecimal(trimmed);
			return trimmed;
		} catch (NumberFormatException e) {
			return "'" + value.replace("'", "''") + "'";
		}
	}

}
