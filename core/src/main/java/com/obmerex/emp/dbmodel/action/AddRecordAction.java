/*
 * Inserts the KeyedCollection held in the context under modelId through the DAO as a new record. A
 * connection is taken from the base class and released in finally, whether the insert succeeds or
 * fails.
 */
package com.obmerex.emp.dbmodel.action;

import com.obmerex.emp.core.Context;
import com.obmerex.emp.core.EMPException;
import com.obmerex.emp.data.KeyedCollection;
import com.obmerex.emp.dbmodel.service.TableModelDAO;
import com.obmerex.emp.jdbc.EMPJDBCException;

import java.sql.Connection;

/**
 * 将context中与modelId同名的KeyedCollection记录插入到DB中，
 * 要求modelId对应的KeyedCollection必须有内容
 * 返回值是"0"
 */
public class AddRecordAction extends AbstractDaoAction {

	public String execute(Context context) throws EMPException {
		Connection conn = null;
		try{
			conn = this.getConnection(context);
			KeyedCollection kColl = (KeyedCollection)context.getDataElement(this.modelId);
			// A null or zero-size collection is rejected before the DAO is reached.
			if(kColl ==null || kColl.size() == 0){
				throw new EMPJDBCException("The values to insert TableModel["+this.modelId+"] cannot be empty!");
			}
			TableModelDAO dao = this.getTableModelDao(context);
			dao.insert(kColl,conn);
		}catch(EMPException ee){
			throw ee;
		}catch(Exception e){
			// Any other exception is wrapped, so callers only ever see EMPException.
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
