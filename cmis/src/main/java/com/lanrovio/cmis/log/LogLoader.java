/*
 * Reads every row of table S_RESC through the caller's JDBC connection into the shared static
 * resourceMap, keyed by resource code. Each value is a KeyedCollection holding the row's four
 * columns. Rows are added with put, so a repeated code keeps the last row read, and entries from
 * earlier calls stay in the map. The connection itself is left open for the caller.
 */
package com.lanrovio.cmis.log;

import com.obmerex.emp.core.EMPConstance;
import com.obmerex.emp.data.KeyedCollection;
import com.obmerex.emp.log.EMPLog;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Map;
import java.util.TreeMap;

public class LogLoader{
	/**
	 * A TreeMap keeps resource codes in sorted order. The field is public and can be reassigned;
	 * getResource recreates it if it is null.
	 */
	static public Map resourceMap = new TreeMap();
	
	/**
	   * 添加相应的map
	   * @param connection
	   * @throws Exception
	   */
	public static void getResource(Connection connection) throws Exception {
		if(null == resourceMap)
			resourceMap = new TreeMap();
		
		String sqlStr = null;
		Statement state = null;
		ResultSet rs = null;
		try {
			state = connection.createStatement();
			sqlStr = "select a.RESC_CDE,a.RESC_RMK,a.RESC_URL,a.RESC_DESC from S_RESC a";
	
			rs = state.executeQuery(sqlStr);
			while(rs.next()){
				String resourceid = rs.getString(1);//资源代码
				String businessNum = rs.getString(2);//业务编号
				String url = rs.getString(3);//url
				String menuName = rs.getString(4);//名称
				KeyedCollection kColl = new KeyedCollection();
				// Two fields keep their column names (RESC_CDE, RESC_URL) and two are renamed
				// (businessNum, menuName), so readers must use exactly these keys.
				kColl.addDataField("RESC_CDE",resourceid);
				kColl.addDataField("businessNum",businessNum);
				kColl.addDataField("RESC_URL",url);
				kColl.addDataField("menuName",menuName);
				resourceMap.put(resourceid, kColl);
			}
			// Closing and then nulling on the normal path makes the finally block skip a second
			// close.
			rs.close();
			rs = null;
			state.close();
			state = null;
		}catch(Exception e) {
			EMPLog.log(EMPConstance.EMP_CORE, EMPLog.ERROR, 0,
	      	"The getResourceMap occur an error:" + e.getMessage());
			// The failure is logged with its message and then rethrown unchanged to the caller.
			throw e;
		} finally{
			// Close errors are swallowed so they cannot replace the exception being rethrown.
			if(rs != null ){
				try{
					rs.close();
				}catch(SQLException e){
					// do nothing
				}
			}
			if(state != null ){
				try{
					state.close();
				}catch(SQLException e){
					// do nothing
				}
			}
		}
	}
}
