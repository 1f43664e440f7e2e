/*
 * Runs one configured SQL statement over a JDBC connection supplied by the caller. It binds input
 * parameters from the Context and, for queries, copies result columns back into the Context,
 * either as rows appended to an indexed collection or as single values. executeSQLDef prepares the
 * statement, binds the inputs, branches on sqlType 3 (query) versus update, and closes the
 * statement in finally. On failure it records the definition's error code and message through
 * setErrorInfo and wraps the cause in EMPJDBCException. Each call is counted in the shared
 * accessInfo under syncObj, and calls slower than alarmResponseTime raise a JMX warning while
 * alarmOpened is true.
 */
package com.obmerex.emp.jdbc.sql;

import com.obmerex.emp.accesscontrol.AccessInfo;
import com.obmerex.emp.core.Context;
import com.obmerex.emp.core.EMPConstance;
import com.obmerex.emp.core.EMPException;
import com.obmerex.emp.data.IndexedCollection;
import com.obmerex.emp.data.KeyedCollection;
import com.obmerex.emp.data.ObjectNotFoundException;
import com.obmerex.emp.jdbc.EMPJDBCException;
import com.obmerex.emp.jdbc.RecordNotFoundException;
import com.obmerex.emp.jmx.support.EMPJMXManager;
import com.obmerex.emp.log.EMPLog;
import com.obmerex.emp.service.EMPService;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

/**
 * JDBCSQLExecService components <br>
 * Config:<br>
 * 
 * <pre>
 *  &lt;Service id=&quot;SQLExecService&quot;&gt; 
 *   &lt;Class&gt;com.obmerex.emp.jdbc.sql.SQLExecService&lt;/Class&gt; 
 *  &lt;/Service&gt; 
 * </pre>
 */
public class SQLExecService extends EMPService{

	/**
	 * Threshold in milliseconds; only a strictly longer run warns, e.g. 1001 ms against the
	 * default 1000.
	 */
	int alarmResponseTime = 1000;//ms

	/**
	 * Call statistics shared by every caller of this service; newAccess and endAccess on it are
	 * paired per call.
	 */
	AccessInfo accessInfo = new AccessInfo();

	boolean alarmOpened = true;
	
	/**
	 * Lock guarding accessInfo updates, since executeSQLDef itself is not synchronized.
	 */
	Object syncObj = new Object();

	public SQLExecService() {
	}


	/**
	 * JDBC执行SQL定义. 对于查询语句,当指定了集合名称时它返回一条或多条记录
	 * 当没有指定集合名称时返回一条记录,记录不存在时抛出RecordNotFoundException. 结果放入Conext相应的变量中
	 * 
	 * @param sqlDefInfo SQLDefine SQL定义
	 * @param context Context
	 * @param connection Connection 数据库相应会话连接对象
	 */
	public void executeSQLDef(SQLDefine sqlDefInfo, Context context, Connection connection)
			throws RecordNotFoundException, EMPJDBCException {
		// Checked before the access is counted, so a null connection neither starts nor ends an
		// accessInfo entry.
		if (connection == null) {

			EMPLog.log(EMPConstance.EMP_JDBC, EMPLog.ERROR, 0,
					"Database connection not established!");
			throw new EMPJDBCException("Database connection not established! ");
		}
		
		// This newAccess is matched by endAccess in the finally block, which every path after this
		// point reaches.
		synchronized(syncObj){
			accessInfo.newAccess();
		}
		
		long beginTime = System.currentTimeMillis();
		List inParams = sqlDefInfo.getInParamaters();
		List outParams = sqlDefInfo.getOutParamaters();
		String SQLStr = sqlDefInfo.getSQLStr();

		EMPLog.log(EMPConstance.EMP_JDBC, EMPLog.DEBUG, 
				0, "Execute SQL : " + SQLStr, null);

		String iCollName = sqlDefInfo.getICollName();
		int maxRecords = sqlDefInfo.getMaxRecords();

        PreparedStatement pState = null;
		try {
			pState = connection.prepareStatement(SQLStr);
			// 首先将参数赋值
			for (int i = 0; i < inParams.size(); i++) {
				SQLParameter aParam = (SQLParameter) inParams.get(i);
				// The context value is cast to String, so a non-String value fails here and is
				// wrapped by the generic Exception handler; validateType rejects values that don't
				// suit the parameter.
				String value = (String) context.getDataValue(aParam.dataName);
                if(!aParam.validateType(value)){
                    throw new EMPException("Data type is not identical:paramIdx="
                            +aParam.paramIdx+",dataName="+aParam.dataName+",dataValue="+value);
                }
				// A null value is bound as SQL NULL of the parameter's declared dataType, because
				// setObject has no type to infer from null.
				if(value!=null)
                    pState.setObject(aParam.paramIdx, value);
                else
                    pState.setNull(aParam.paramIdx,aParam.dataType);

				EMPLog.log(EMPConstance.EMP_JDBC, EMPLog.DEBUG, 0, "The column [" + aParam.paramIdx
						+ "]:" + aParam.dataName + " = " + value, null);
			}
			// 如果是查询语句(sqlType为3)
			if (sqlDefInfo.getSqlType() == 3){
                ResultSet rs = pState.executeQuery();
                IndexedCollection iColl = null;
                KeyedCollection kColl = null;
                
                // 指定了集合名
                if (iCollName != null) {
                    // The indexed collection must already exist in the context; its element serves
                    // as the template for each row.
                    iColl = (IndexedCollection) context.getDataElement(iCollName);
                    kColl = (KeyedCollection) iColl.getDataElement();
                    int idx = 0;
                    while (rs.next()) {
                        // Each row is cloned from the previous element (the first row from the
                        // template) and appended before its fields are filled.
                        kColl = kColl.clone();
                        iColl.addDataElement(kColl);
                        idx++;
                        // 循环将结果集返回
                        for (int i = 0; i < outParams.size(); i++) {
                            SQLParameter aParam = (SQLParameter) outParams.get(i);
                            String value = rs.getString(aParam.paramIdx);
                            // Values are trimmed, while SQL NULL stays null.
                            value = value == null ? null : value.trim();
                            kColl.setDataValue(aParam.dataName, value);
                        }

                        // idx counts appended rows; with maxRecords 5 the loop stops after the
                        // fifth row even if more remain, and 0 or less means no limit.
                        if (maxRecords > 0 && idx >= maxRecords)//限制了查询记录数.不大于0表示无限制.
                            break;
                    }
                    // Closed and nulled here so the finally block does not close the statement a
                    // second time.
                    rs.close();
                    pState.close();
                    pState = null;
                    // Zero rows into a named collection is an error, not an empty result; the
                    // handler below rethrows it unchanged.
                    if (idx == 0) {
                        throw new RecordNotFoundException(
                                "No record found in execute SQL["
                                + SQLStr + "]!");
                    }
                }
                else{ //如果没有指定集合名则只返回一条记录
                    // Only the first row is read and any later rows are ignored; values go
                    // straight into context fields named by dataName.
                    if(rs.next()){
                        for (int i = 0; i < outParams.size(); i++) {
                            SQLParameter aParam = (SQLParameter) outParams.get(i);
                            String value = rs.getString(aParam.paramIdx);
                            value = value == null ? null : value.trim();
                            context.setDataValue(aParam.dataName, value);
                        }
                        rs.close();
                    }
                    else {
                        rs.close();
                        pState.close();
                        pState = null;
                        throw new RecordNotFoundException(
                                "No record found in execute SQL["
                                + SQLStr + "]!");
                    }
                }		
			}
			else														//非查询语句直接更新
				pState.executeUpdate();
		} catch (RecordNotFoundException re) {
			// Caught first so the generic Exception handler neither wraps it nor writes error info
			// into the context.
			throw re;
		} catch (SQLException se) {
			// The SQL definition's configured error code and message go into the context before
			// the cause is wrapped.
			setErrorInfo(context,sqlDefInfo.getErrorCode(),sqlDefInfo.getErrorMessage());
			throw new EMPJDBCException("Failed to execute SQL["+SQLStr+"]!", se);
		} catch (Exception e) {
			setErrorInfo(context,sqlDefInfo.getErrorCode(),sqlDefInfo.getErrorMessage());
			throw new EMPJDBCException("JDBCSQLExecService[" + getName()
					+ "].execute", e);
		} finally {
			// Closes the statement on any path that has not already closed it; close failures are
			// ignored so they cannot mask the original exception.
			if (pState != null) {
				try {
					pState.close();
					pState = null;
				} catch (Exception ee) {
				}
			}
			
			// Despite its name, endTime holds the elapsed milliseconds, not a clock reading.
			long endTime = System.currentTimeMillis() - beginTime;
			if (endTime > alarmResponseTime&&alarmOpened) {		// 执行时间超过告警阈值时发出警告         
				StringBuffer buf = new StringBuffer(
						"Warning!!! Sql execute time=" + endTime + " over(>) "
								+ alarmResponseTime);
				
				buf.append("\nSQLDefineID=");
				buf.append(sqlDefInfo.getName());
				buf.append(" sqlType=");
				buf.append(sqlDefInfo.getSqlType());
				// Notification failures are ignored so the alarm cannot replace the result or the
				// exception already being thrown.
				try {
					EMPJMXManager.sendLogNotification(this, getName(),
							"WARNING", buf.toString());
				} catch (Exception ee) {
				}
			}
			
			// The elapsed time is recorded for failed calls as well as successful ones.
			synchronized(syncObj){
				accessInfo.endAccess(endTime);
			}
		}
	}
	
	/**
	 * Writes a nonblank code and message into the context fields errorCode and errorMsg, adding
	 * each field when setDataValue throws ObjectNotFoundException; null or blank values leave the
	 * context untouched, and any other failure is swallowed.
	 */
	private void setErrorInfo(Context context,String errorCode,String errorMsg){
		try{
			if(errorCode!=null&&errorCode.trim().length()!=0){
				try{
					context.setDataValue("errorCode", errorCode);
				}
				catch(ObjectNotFoundException onf){
					context.addDataField("errorCode", errorCode);
				}
			}
			if(errorMsg!=null&&errorMsg.trim().length()!=0){
				try{
					context.setDataValue("errorMsg", errorMsg);
				}
				catch(ObjectNotFoundException onf){
					context.addDataField("errorMsg", errorMsg);
				}
			}
		}
		catch(Exception e){
		}
	}


	/**
	 * 返回SQL语句执行超时是否需要告警
	 * 
	 * @return boolean 是否需要告警
	 */
	public boolean isAlarmOpened() {
		return alarmOpened;
	}

	/**
	 * 设置SQL语句执行超时是否需要告警
	 * 
	 * @param notifyDo 是否需要告警
	 */
	public void setAlarmOpened(boolean notifyDo) {
		alarmOpened = notifyDo;
	}
	
	/**
	 * 返回SQL语句执行时间告警阈值(ms)
	 * 
	 * @return int 告警阈值
	 */
	public int getAlarmResponseTime() {
		return alarmResponseTime;
	}

	/**
	 * 设置SQL语句执行时间告警阈值(ms)
	 * 
	 * @param notifyInterval 告警阈值
	 */
	public void setAlarmResponseTime(int notifyInterval) {
		alarmResponseTime = notifyInterval;
	}

    public void initialize(){
    }

	/**
	 * Returns the live shared object rather than a copy, and reading it does not take syncObj.
	 */
	public AccessInfo getAccessInfo() {
		return accessInfo;
	}
}
