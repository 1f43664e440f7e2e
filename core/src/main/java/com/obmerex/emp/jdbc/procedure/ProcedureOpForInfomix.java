/*
 * Builds and reads Informix stored procedure calls. callProc turns a procedure name and its input
 * and output parameter lists into a prepared CallableStatement, binding the inputs and registering
 * the outputs. After execution, processResultSets walks the statement's result sets in order and
 * copies each one into the indexed collection named by the matching ResultSetDefine. Output
 * placeholders are numbered right after the inputs, which fixes the indexes callers must use when
 * reading outputs back.
 */
package com.obmerex.emp.jdbc.procedure;

import com.obmerex.emp.core.Context;
import com.obmerex.emp.core.EMPException;
import com.obmerex.emp.data.IndexedCollection;
import com.obmerex.emp.data.KeyedCollection;
import com.obmerex.emp.jdbc.EMPJDBCException;
import com.obmerex.emp.jdbc.sql.SQLParameter;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

/**
 * 针对informix库存储过程的调用，与默认方式存在一定差异，因此对该处进行特化处理
 */
public class ProcedureOpForInfomix implements ProcedureOp {
	
	/**
	 * <p>
	 * Description:创建存储过程调用语句
	 * </p>
	 * @param aConnection
	 * @param aProcName
	 * @param aInValues
	 * @param aInParams
	 * @param aResults
	 * @param aResultSetCnt
	 * @return
	 * @throws EMPJDBCException
	 * @see com.obmerex.emp.jdbc.procedure.ProcedureOp#callProc(java.sql.Connection, java.lang.String, java.util.List, java.util.List, java.util.List, int)
	 */
	public CallableStatement callProc(Connection aConnection, String aProcName, List aInValues, List aInParams, List aResults, int aResultSetCnt) throws EMPJDBCException {
	    //组装存储过程调用字符串，形式如下 call aProcName(?,?,?,?,?)
		CallableStatement call = null;
		try {
			// Example: two inputs and one output give "{ call p (?, ?, ?, " at this point; the
			// comma of the last "?, " is then blanked and ") }" closes the text.
			StringBuffer param = new StringBuffer("{ call " + aProcName + " (");
			for (int i = 0; i < aInParams.size(); i++) {
				// form the ? string
				param = param.append("?, ");
			}
			// 处理返回参数
			for (int i = 0; i < aResults.size(); i++) {
				param = param.append("?, ");
			}
		    
			int len = param.length();
			// With no parameters at all, the character two from the end is the space before "(",
			// so nothing is blanked and the text becomes "{ call p () }".
			if (param.charAt(len - 2) == ',') {
				param.setCharAt(len - 2, ' ');
			}
			
			param = param.append(") }");
			call = aConnection.prepareCall(param.toString());
			
			
			// With two inputs, the first output parameter is registered at index 3.
			int outIdx = aInParams.size() + 1 ;  //输出参数起始位置 [参考JDBC文档]
			//处理输入参数
			for (int i = 0; i < aInParams.size(); i++) {
				// Values are paired with definitions by position, so aInValues needs at least as
				// many entries as aInParams; each value is cast to String and bound with its outer
				// whitespace trimmed.
				String aValue = (String)aInValues.get(i);
				SQLParameter aParam = (SQLParameter) aInParams.get(i);
				if (aValue != null) {
					call.setString(i + 1, aValue.trim());
				} else {// value is null
					// A null value is bound as SQL NULL, typed by the parameter's dataType.
					call.setNull(i + 1, aParam.dataType);
				}
			}
			
			//处理输出参数
			for (int i = 0; i < aResults.size(); i++) {
				call.registerOutParameter(outIdx++, ((SQLParameter)aResults.get(i)).dataType);
			}
		}catch (SQLException se) {
				// The half-built statement is closed before rethrowing, and any error from close
				// is ignored so the original SQLException is the one reported.
				try {
					if (call != null) {
						call.close();
					}
			} catch (Exception e) {
			}
			throw new EMPJDBCException("Failed to creat CallableStatement:" + call, se);
		}

		return call;
	}


	/**
	 * <p>
	 * Description:处理存储过程调用的结果集数据项
	 * </p>
	 * @param aContext
	 * @param kInColl
	 * @param aResultSets
	 * @param aCall
	 * @param outIdx
	 * @throws EMPJDBCException
	 * @see com.obmerex.emp.jdbc.procedure.ProcedureOp#processResultSets(com.obmerex.emp.core.Context, com.obmerex.emp.data.KeyedCollection, java.util.List, java.sql.CallableStatement, int)
	 */
	public void processResultSets(Context aContext, KeyedCollection kInColl, List aResultSets, CallableStatement aCall, int outIdx) throws EMPJDBCException {
		ResultSet rset = null;
		try {
		    int i = 0;
		    
		    // The first result set returned fills the first definition, the second fills the
		    // second, and so on; the loop ends once every definition has been used.
		    do {
			    	rset = aCall.getResultSet();
			    	
			    	if(rset!=null ){
			    		
					    if(i != aResultSets.size()) {
					        ResultSetDefine resultSetDefine = (ResultSetDefine) aResultSets.get(i++);
					        String iCollName = resultSetDefine.getICollName();
					        boolean isAppend = resultSetDefine.getIsAppend();
					        List resultSetParams = resultSetDefine.getParameters();
					        
					        //从上下文或输入数据集合中取出索引容器
					        IndexedCollection iColl = null;
					        // The target collection is looked up in the context when one is given,
					        // otherwise in the input keyed collection.
					        if( aContext != null ){
					            iColl = (IndexedCollection) aContext.getDataElement(iCollName);
					        }else{
					            iColl = (IndexedCollection) kInColl.getDataElement(iCollName);
					        }
					        
					        KeyedCollection kColl = null;
					        // The collection's own data element is the template for the first new
					        // row; each later new row is cloned from the row just filled.
					        kColl = (KeyedCollection)iColl.getDataElement();
					        
					        // Without append, the rows already in the collection are removed
					        // before the result set is read.
					        if(!isAppend ){
					            iColl.removeAll();
					        }
					        int idx = 0;
					        while (rset.next()) {
					            if( !isAppend && idx < iColl.size()){
					                kColl = (KeyedCollection) iColl.getElementAt(idx); 
					            } else{
					                kColl = kColl.clone();
					                iColl.addDataElement(kColl);
					            }
					            
					            // Columns are read by position, so the j-th parameter's dataName
					            // gets column j; values are trimmed, and nulls are stored as null.
					            for (int j = 1; j <= resultSetParams.size(); j++) {
					                String dataName = ((SQLParameter)resultSetParams.get(j-1)).dataName;
					                String value = rset.getString(j);
					                if(value!= null){
					                	value = value.trim();
					                }
					                kColl.setDataValue(dataName, value);
					            }
					            idx++;
					        }
					        rset.close();
					    }else{
					    	//结果集定义已全部处理，忽略其余结果集
					    	break;
					    }
			    	}else{
			    		
			    		//结果集为空且更新计数为 -1 时，表示没有更多结果
			    		if( aCall.getUpdateCount() < 0){
			    		    return;
			    		}
			    	}
			    	
					// Moves to the next result, which getResultSet returns on the next pass.
					aCall.getMoreResults();	
		    	} while (i < aResultSets.size());
		} catch (SQLException se) {
			try {
				aCall.getMoreResults();
				if(rset != null) rset.close();
			} catch (Exception ee) {}
			throw new EMPJDBCException("Failed to process ResultSet!", se);
		} catch (EMPException ee) {
			throw new EMPJDBCException("Failed to process ResultSet!", ee);
		} finally{
		    // Runs whether processing finished, failed or returned early: the statement is
		    // advanced and the last result set closed, with any error here ignored.
		    try{
		        aCall.getMoreResults();
		        if(rset != null) rset.close();
		    }catch(Exception ee){}
		}
		
		
	}

}
