/*
 * Deletes one record of model modelId by primary key. It loads the TableModel, reads a context
 * value for every primary key field, and calls the DAO. deleteAllByPks is chosen only when the
 * model is complex and isCascade is set. The connection is released in finally. Any outcome other
 * than exactly one deleted record raises EMPJDBCException.
 */
package com.obmerex.emp.dbmodel.action;

import com.obmerex.emp.core.Context;
import com.obmerex.emp.core.EMPException;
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
 * 根据context中的主键信息删除数据库中的数据，如果modelId是父子模型，
 * 以isCascade属性标示是否级联删除，默认不会级联删除。主要需要get到modelId
 * 中所有的主键字段。
 */
public class DeleteRecordAction extends AbstractDaoAction {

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
			// Each primary key field needs a non-empty String in the context under the field's id.
			// A lookup that throws counts as missing. For example, key fields id and code with
			// id="7" and code="" fail on code.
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
			int count = 0;
			// Simple models always use deleteByPks; isCascade matters only for complex models.
			if(!model.isComplex()){
				count = dao.deleteByPks(this.modelId, pkValues, conn);
			}else{
				if(this.isCascade){
					count = dao.deleteAllByPks(this.modelId, pkValues, conn);
				}else{
					count = dao.deleteByPks(this.modelId, pkValues, conn);
				}
			}
			
			// The check also applies to the cascading call. A count of 0, when no record matched,
			// or of 2 both throw.
			if(count != 1){
				throw new EMPJDBCException("Delete record from Model["+model.getId()+"] failed, "+count+" record has been deleted!");
			}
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
