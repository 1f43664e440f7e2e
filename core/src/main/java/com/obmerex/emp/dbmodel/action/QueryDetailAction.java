/*
 * Reads the detail record of model modelId by primary key and puts the DAO's returned element into
 * the context, replacing any element of the same name. Key values come from context fields named
 * after each primary key field id. queryAllDetail is used only for a complex model with isCascade
 * set; otherwise queryDetail is used. The connection is released in finally.
 */
package com.obmerex.emp.dbmodel.action;

import com.obmerex.emp.core.Context;
import com.obmerex.emp.core.EMPException;
import com.obmerex.emp.data.DataElement;
import com.obmerex.emp.dbmodel.TableModel;
import com.obmerex.emp.dbmodel.TableModelField;
import com.obmerex.emp.dbmodel.service.TableModelDAO;
import com.obmerex.emp.dbmodel.service.TableModelLoader;
import com.obmerex.emp.jdbc.EMPJDBCException;

import java.sql.Connection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * 查询modelId对应的TableModel的明细记录
 * 本Action要求在context中能够找到所有的主键信息
 */
public class QueryDetailAction extends AbstractDaoAction {

	public String execute(Context context) throws EMPException {
		Connection conn = null;
		try{
			conn = this.getConnection(context);
			TableModelLoader loader = this.getTableModelLoader(context);
			TableModel model = loader.getTableModel(this.modelId);
			if(model == null){
				throw new EMPJDBCException("TableModel["+this.modelId+"] cannot be found！");
			}
			
			Map pkValues = new HashMap();
			String pkName = null;
			// Every field flagged isPK must have a non-empty String in the context. A lookup that
			// throws is treated as missing and raises EMPJDBCException before the DAO is called.
			Iterator it = model.getModelFields().values().iterator();
			while(it.hasNext()){
				TableModelField field = (TableModelField)it.next();
				if(!field.isPK()){
					continue;
				}
				pkName = field.getId();
				String pkValue = null;
				try{
					pkValue = (String)context.getDataValue(pkName);
				}catch(Exception e){
					//ignore
				}
				if(pkValue == null || pkValue.length() == 0){
					throw new EMPJDBCException("The value of pk["+pkName+"] cannot be null!");
				}
				pkValues.put(pkName, pkValue);
			}
			
			TableModelDAO dao = this.getTableModelDao(context);
			DataElement retElement = null;
			// A simple model ignores isCascade and always gets queryDetail.
			if(!model.isComplex()){
				retElement = dao.queryDetail(this.modelId, pkValues, conn);
			}else{
				if(this.isCascade){
					retElement = dao.queryAllDetail(this.modelId, pkValues, conn);
				}else{
					retElement = dao.queryDetail(this.modelId, pkValues, conn);
				}
			}
			// The element goes in under the name the DAO gave it. An existing element with that
			// name is removed first, not merged.
			this.putDataElement2Context(retElement, context);
		}catch(EMPException ee){
			throw ee;
		}catch(Exception e){
			throw new EMPException(e);
		}finally{
			if(conn != null){
				try {
					this.releaseConnection(context, conn);
				} catch (EMPJDBCException e) {
				}
			}
		}
		return "0";
	}

}
