/*
 * Stores externalized parameters in a database table and keeps the ones for this application node
 * in an in-memory map. Table IDs carry a node prefix built from host, port and application name.
 * loadParamCache selects rows whose ID starts with that prefix and strips it before caching, while
 * updateValue adds it back before writing. The data source must be set before initialize or
 * updateValue runs, because getConnection throws without it. Each database call borrows a
 * connection from ConnectionManager and returns it in a finally block.
 */
package com.obmerex.emp.param.provider;

import com.obmerex.emp.core.EMPConstance;
import com.obmerex.emp.core.EMPException;
import com.obmerex.emp.jdbc.ConnectionManager;
import com.obmerex.emp.jdbc.EMPDataSource;
import com.obmerex.emp.jdbc.EMPJDBCException;
import com.obmerex.emp.jmx.support.EMPJMXManager;
import com.obmerex.emp.jmx.support.RegistryInfo;
import com.obmerex.emp.log.EMPLog;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

/**
 * 基于数据库的外部化参数资料
 */
public class EMPDBParamProvider extends EMPParamProvider{
	/**
	 * 存储外部化参数的数据源信息
	 */
	private EMPDataSource dataSource = null;
	/**
	 * Keys are parameter IDs without the node prefix. Whether a key is present decides if
	 * updateValue issues an update or an insert.
	 */
	private java.util.Map paramCache = new java.util.HashMap();
	/**
	 * 为本应用环境ID
	 * 形式：[IP:Port\Ctx].
	 * 作为参数主键ID的一部分，所有本环境使用的参数ID部分
	 */
	private String appObjId = "";
	/**
	 * 保存外部化参数的表
	 */
	private String tableName = "EMP_SRVPARAMS";
	
	/**
	 * The prefix is computed once here, so the JMX registry info must already be available when
	 * the provider is constructed.
	 */
	public EMPDBParamProvider(){
		//缺省构造函数
		appObjId = getAppNodeId();
	}
	
	/**
	 * 初始化具体动作，加载外部化参数值
	 */
	public void initialize(){
		loadParamCache();
	}
	
	/**
	 * 返回对应的连接.
	 * @return
	 * @throws EMPException
	 */
	private Connection getConnection()throws EMPException{
		if (dataSource == null)
			throw new EMPException("DataSource not defined for EMPDataBaseParamProvider");
		Connection conn = null;
		try{
			// An EMPJDBCException is passed through unchanged, while any other exception is
			// wrapped in an EMPException.
			conn = ConnectionManager.getConnection(dataSource);
		}catch(EMPJDBCException je){
			throw je;
		}catch(Exception e){
			throw new EMPException(e);
		}
		return conn;
	}
	
	/**
	 * 释放连接
	 * @param conn
	 */
	private void releaseConnection(Connection conn){
		try{
			if (conn != null){
				ConnectionManager.releaseConnection(dataSource,conn);
			}
		}catch(Exception e){
			
		}
	}
	
	/**
	 * 重写父类updateValue方法，将更新结果保存到数据库中
	 */
	public void updateValue(String paramId,Object value){
		String updateStr = null;
		// A key missing from the cache leads to an insert. Both statements bind the value first
		// and the ID second, so the same parameter setting below serves either one.
		if(paramCache.containsKey(paramId)){
			updateStr = new StringBuffer()
							.append("update ")
							.append(tableName).append(" set PARAM_VALUE=? where PARAM_ID=?")
							.toString();
		}else{
			updateStr = new StringBuffer()
							.append("insert into ")
							.append(tableName)
							.append(" (PARAM_VALUE,PARAM_ID) VALUES(?,?)")
							.toString();
		}
		Connection conn = null;
		PreparedStatement pst = null;
		try{
			conn = getConnection();
			pst = conn.prepareStatement(updateStr);
			if (value != null)
				pst.setString(1, value.toString());
			else
				pst.setNull(1, Types.VARCHAR);
			//根据本DataBase的ID值，还原缓存中保存的TableId格式
			paramId = convertParamIdToDB(paramId,appObjId);
			pst.setString(2, paramId);
			pst.executeUpdate();
			conn.commit();
			//更新缓存中相应参数的结果
			paramId = convertParamIdFromDB(paramId, appObjId);
			paramCache.put(paramId, value);
		}catch(Exception e){ 
			// Failures are only logged, so callers get no exception and cannot tell whether the
			// save succeeded.
			EMPLog.log(EMPConstance.EMP_JDBC, EMPLog.ERROR, 0, 
					new StringBuffer()
					.append("Failed to save externalized param [")
					.append(paramId) 
					.append("]'s value to DB :")
					.append(dataSource).toString(), e );
		}finally{
			if (pst != null){
				try{
					pst.close();
				}catch(SQLException e){
					
				}
			}
			if (conn != null){
				try{
					conn.rollback();
				}catch(Exception ee){
					
				}
				releaseConnection(conn);
			}
		} 
	}
	
	/**
	 * 获取 dataSource.
	 * @return  dataSource
	 */
	public EMPDataSource getDataSource() {
		return dataSource;
	}

	/**
	 * 将 dataSource 写入.
	 * @param dataSource dataSource
	 */
	public void setDataSource(EMPDataSource dataSource) {
		this.dataSource = dataSource;
	}

	/**
	 * 获取 tableName.
	 * @return  tableName
	 */
	public String getTableName() {
		return tableName;
	}

	/**
	 * 将 tableName 写入.
	 * @param tableName tableName
	 */
	public void setTableName(String tableName) {
		this.tableName = tableName;
	}

	/**
	 * 实现加载外部化参数值的方法，可以被继承复写
	 */
	public void loadParamCache(){
		// The cache is cleared before querying, so a failed load leaves it empty rather than
		// stale.
		paramCache.clear();
		String sqlStr = new StringBuffer()
							.append("select PARAM_ID,PARAM_VALUE from ")
							.append(tableName)
							.append(" where PARAM_ID like ?").toString();
		Connection conn = null;
		ResultSet rs = null;
		PreparedStatement pst = null;
		try{
			conn = getConnection();
			pst = conn.prepareStatement(sqlStr);
			// The trailing % turns the query into a prefix match, which limits loading to rows
			// belonging to this node.
			pst.setString(1, appObjId + "%");
			rs = pst.executeQuery();
			while(rs.next()){
				String paramId = rs.getString("PARAM_ID");
				// Strips the node prefix, turning "[h:80\a].timeout" back into "timeout".
				paramId = convertParamIdFromDB(paramId,appObjId);
				String value = rs.getString("PARAM_VALUE");
				paramCache.put(paramId, value);
			}
		}catch(Exception e){
			EMPLog.log(EMPConstance.EMP_JDBC, EMPLog.ERROR, 0, 
					new StringBuffer().append("Failed to load externalized params from DB :")
					.append(dataSource).toString(), e);
		}finally{
			if(rs != null){
				try{
					rs.close();
				}catch(SQLException e){
					
				}
			}
			if(pst != null){
				try{
					pst.close();
				}catch(SQLException e){
					
				}
			}
			if(conn != null){
				releaseConnection(conn);
			}
		}
		//日志记录
		EMPLog.log(EMPConstance.EMP_JDBC, EMPLog.INFO, 0, 
				new StringBuffer().append("Externalized params loaded from DB :")
				.append(dataSource).toString());
	}
	
	/**
	 * 获取本应用环境ID
	 * 形式：[IP:Port\Ctx].
	 * @return 应用环境ID
	 */
	protected String getAppNodeId(){
		EMPJMXManager jmxManager = EMPJMXManager.getInstance();
		RegistryInfo regInfo = jmxManager.getRegistryInfo();
		// The result has the form "[host:port\app].", with a literal backslash and a trailing dot
		// that separates it from the parameter ID. Host h, port 80 and app a give "[h:80\a].".
		String nodeId = new StringBuffer().append("[")
								.append(regInfo.getHost()).append(":").append(regInfo.getPort())
								.append("\\").append(regInfo.getAppName()).append("].").toString();
		return nodeId;
	}

	/**
	 * 转换参数ID函数，将TableId转换为缓存中对应的ID
	 */
	protected String convertParamIdFromDB(String fromDBId, String nodeId){
		// Drops exactly nodeId.length() leading characters without checking that they match. An ID
		// shorter than the prefix throws StringIndexOutOfBoundsException.
		fromDBId = fromDBId.substring(nodeId.length());
		return fromDBId;
	}
	
	/**
	 * 转换参数ID函数，将缓存中对应的ID转换为TableId
	 */
	protected String convertParamIdToDB(String toDBId,String nodeId){
		toDBId = new StringBuffer().append(nodeId)
								.append(toDBId).toString();
		return toDBId;
	}
}
