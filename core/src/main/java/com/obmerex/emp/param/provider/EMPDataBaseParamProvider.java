/*
 * Loads every row of the EMP_SRVPARAMS table into an in-memory list of ParamItemWrapper entries
 * and answers lookups from that list. initParamCache must run first: it builds a JNDI or
 * JDBC-driver data source from the provider definition, then reads PARAM_ID, PARAM_NAME,
 * DEFAULT_VALUE and VALUE through getConnection and releaseConnection. getValue and getParam only
 * search the list, while updateValue writes the new value to the table and then to the cached
 * entry. Without a data source, initParamCache loads nothing and updateValue returns without
 * writing.
 */
package com.obmerex.emp.param.provider;

import com.obmerex.emp.core.EMPException;
import com.obmerex.emp.data.KeyedCollection;
import com.obmerex.emp.jdbc.ConnectionManager;
import com.obmerex.emp.jdbc.EMPDataSource;
import com.obmerex.emp.jdbc.EMPJDBCException;
import com.obmerex.emp.jdbc.JDBCDriverDataSource;
import com.obmerex.emp.jdbc.JNDIDataSource;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;

/**
 * ParamProvider whose params are kept in the EMP_SRVPARAMS database table
 */
public class EMPDataBaseParamProvider extends EMPParamProvider {
	/**
	 * Filled by addParam in row order; stays null until the first add, which getParam treats as an
	 * empty cache.
	 */
	private ArrayList paramCache = null;
  /**
   * Set only by initParamCache; getConnection and releaseConnection throw EMPException while it is
   * null.
   */
  private EMPDataSource dataSource = null;
  
	public String getResourceType() {
		return DB_RESOURCETYPE;
	}
 /**
  * @description:get Connection
  * @return Connection
  */
 private Connection getConnection() throws EMPException {
   if(dataSource == null) {
     throw new EMPException("DataSource not defined in the settings.xml");
   }
   Connection connection = null;
   try {
     connection = ConnectionManager.getConnection(dataSource);
   } catch(EMPJDBCException je) {
     throw je;
   } catch (Exception e) {
     throw new EMPException(e);
   }
   return connection;
 }
 
/**
  * @description:release Connection
  * @param connection
  * @return none
  */ 
private void releaseConnection(Connection connection) throws EMPException {
  if(dataSource == null) {
    throw new EMPException("DataSource not defined in the settings.xml");
  }
  // A null connection is skipped, so this can be called whether or not a connection was obtained.
  if(connection != null) {
    ConnectionManager.releaseConnection(dataSource, connection);
  }
}
 
 /**
  * @description:get the value of one paramId
  *
  * @param paramId : the id of one param related with Param database table
  * @return Object
  */
  public Object getValue(String paramId) {
    // The default is used only when the cached value is null; for example VALUE null and
    // DEFAULT_VALUE "10" gives "10", while an empty-string VALUE is returned as is.
    ParamItemWrapper param = getParam(paramId);
    if(param == null) {
      return null;
    }
    if(param.value != null) {
      return param.value;
    } else {
      return param.defaultValue;
    }
   }
 /**
  * @description:update one param's value in the EMP_SRVPARAMS database table
  *
  * @param paramId:the ID of one param related with Param database table
  * @param value :the value which be set in paramId
  * @return void
  */
 public void updateValue(String paramId, Object value) throws EMPException {
    // The table stores the value's toString text, but the cache keeps the original object, so
    // later getValue calls return the object passed here rather than a String.
    String newValue = value.toString();
    String updateStr = "update EMP_SRVPARAMS set VALUE=? where PARAM_ID=?";
    // With no data source built, the call returns quietly and leaves both the table and the cache
    // unchanged.
    if(dataSource == null) {
     return;
    }
    Connection connection = null;
    PreparedStatement statement = null;
    try {
      connection = getConnection();
      statement = connection.prepareStatement(updateStr);
      statement.setString(1, newValue);
      statement.setString(2, paramId);
      statement.executeUpdate();
      // The commit comes before the cache is touched, so the cached value changes only after the
      // table update is committed.
      connection.commit();
      //更新缓存
      ParamItemWrapper param = getParam(paramId);
      param.value = value;
    } catch (Exception e) {
      // Every failure, including SQL errors, surfaces as an EMPException carrying only the cause's
      // text.
      throw new EMPException("update the param value is failed:" + e.toString());
    } finally {
      if (statement != null) {
        try {
          statement.close();
        } catch(Exception ce) {
          ;
        }
      }
      if (connection != null) {
        try {
          // Rollback runs on every path, including after a successful commit, where nothing is
          // left to undo; its errors are ignored so that releaseConnection always gets its turn.
          connection.rollback();
        } catch(Exception ne) {
          ;
        }
        releaseConnection(connection);
      }
    }
 }
  /**
   * @description:add one parameter into the cache
   *
   * @param ParamItemWrapper，the instance of one param's ParamItemWapper
   * @return none
   */
  public void addParam(ParamItemWrapper param) {
    if(paramCache == null) {
      paramCache = new ArrayList();
    }
    // There is no duplicate check: a second entry with the same paramId is kept, but getParam
    // returns the earlier one.
    paramCache.add(param);
  }
 
  /**
   * @description: get ParamItemWrapper
   * @param paramId
   * @return ParamItemWrapper
   */
  public ParamItemWrapper getParam(String paramId) {
   if(paramCache == null) {
    return null;
   }
   // Linear scan with an exact, case-sensitive match on paramId; the first match wins.
   for (int i = 0; i < paramCache.size(); i++){
    ParamItemWrapper param = (ParamItemWrapper)paramCache.get(i);
    if(paramId.equals(param.paramId)) {
      return param;
    }
   }
   return null;
  }
  public void initParamCache(Object obj) throws EMPException{
   
   KeyedCollection providerDefineKColl = (KeyedCollection)obj;
   String sourceType = (String)providerDefineKColl.getDataValue("sourceType");
   String sourceName = (String)providerDefineKColl.getDataValue("sourceName");
   // sourceType is matched case-insensitively against "jndi" and "jdbc"; any other value builds no
   // data source.
   if(sourceType.equalsIgnoreCase("jndi")) {
   	JNDIDataSource newDataSource = new JNDIDataSource();
   	newDataSource.setId(sourceName);
   	String jndiName = (String)providerDefineKColl.getDataValue("jndiName");
   	newDataSource.setJndiName(jndiName);
   	dataSource = newDataSource;
   } else if(sourceType.equalsIgnoreCase("jdbc")) {
   	JDBCDriverDataSource newDataSource = new JDBCDriverDataSource();
   	newDataSource.setId(sourceName);
   	String driverName = (String)providerDefineKColl.getDataValue("driverName");
	  String dbURL = (String)providerDefineKColl.getDataValue("dbURL");
	  String userName = (String)providerDefineKColl.getDataValue("userName");
	  String password = (String)providerDefineKColl.getDataValue("password");
	  newDataSource.setDbURL(dbURL);
	  newDataSource.setDriverName(driverName);
	  newDataSource.setUserName(userName);
	  newDataSource.setPassword(password);
    dataSource = newDataSource;
  }
 	// Without a data source the cache stays as it was and no query is run.
 	if(dataSource == null) {
      return;
    }
  	String sqlStr = "select PARAM_ID,PARAM_NAME,DEFAULT_VALUE,VALUE from EMP_SRVPARAMS";
   	Connection connection = null;
   	Statement statement = null;
   	ResultSet results = null;
   	try {
   	 connection = getConnection();
   	 statement = connection.createStatement();
   	 results = statement.executeQuery(sqlStr);
     // Each row is appended as one entry; calling initParamCache again appends the rows a second
     // time, because the list is not cleared.
     while(results.next()) {
      ParamItemWrapper param = new ParamItemWrapper();
      param.paramId = results.getString("PARAM_ID");
      param.paramName = results.getString("PARAM_NAME");
      param.defaultValue = results.getString("DEFAULT_VALUE");
      param.value = results.getString("VALUE");
      // Trimming removes padding from the column values, for example "TIMEOUT   " becomes
      // "TIMEOUT", so exact-match lookups in getParam succeed; null columns stay null, which makes
      // getValue fall back to the default.
      param.paramId = (param.paramId==null)?null:param.paramId.trim();
      param.paramName = (param.paramName==null)?null:param.paramName.trim();
      param.defaultValue = (param.defaultValue==null)?null:((String)param.defaultValue).trim();
      param.value = (param.value==null)?null:((String)param.value).trim();
      addParam(param);
     }
   	} catch (Exception e){
   	  throw new EMPException("init the paramProvider cache is failed:" + e.toString());
   	} finally {
   	  if (results != null) {
   	    try {
   	      results.close();
   	    } catch(Exception ce) {
   	      ;
   	    }
   	  }
   	  if (statement != null) {
   	    try {
   	      statement.close();
   	    } catch(Exception ce) {
   	      ;
   	    }
   	  }
   	  // The result set and statement are closed first, with their errors ignored, and the
   	  // connection is released last.
   	  if (connection != null) {
           this.releaseConnection(connection);
   	 }
   	}
  }
}
