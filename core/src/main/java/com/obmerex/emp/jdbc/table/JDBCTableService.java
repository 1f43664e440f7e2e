/*
 * Maps rows of one configured database table to and from an EMP Context, building SQL text from an
 * ordered list of TableColumn definitions plus a caller-supplied where condition whose ?
 * parameters are bound through TableService.setConditionValues. Reads copy trimmed string values
 * either into the context or into clones of an IndexedCollection's template KeyedCollection.
 * Inserts and updates pull values from the context through getColumnObject and bind SQL NULL using
 * column types read once per table and cached. Three paged reads fill one page per call and keep
 * their position in a TableEnquiryInfo the caller passes back each time: one by key ranges on
 * tableSequenceColumn, the DB2 and Oracle ones by row-number windows. Every public method works on
 * the connection it is given and never commits or closes it.
 */
package com.obmerex.emp.jdbc.table;

import com.obmerex.emp.core.Context;
import com.obmerex.emp.core.EMPConstance;
import com.obmerex.emp.core.EMPException;
import com.obmerex.emp.data.IndexedCollection;
import com.obmerex.emp.data.KeyedCollection;
import com.obmerex.emp.data.ObjectNotFoundException;
import com.obmerex.emp.jdbc.EMPJDBCException;
import com.obmerex.emp.jdbc.InvalidParamException;
import com.obmerex.emp.jdbc.RecordNotFoundException;
import com.obmerex.emp.log.EMPLog;
import com.obmerex.emp.service.EMPService;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

/**
 * Configured through setters and addColumn; the columns list and the lazily filled
 * tableColumnDataMetas cache are instance state shared by every call on the same service object.
 */
public class JDBCTableService extends EMPService{
    /**
     * 表格大列表查询时的唯一顺序号
     */
    protected String tableSequenceColumn;
    /**
     * 该service的主键（添加记录时自动赋值，使用sequence）
     */
    protected String sequenceNoColumn;
    
    /**
     * 该service主键的sequence名字
     */
    protected String sequenceNoName;
    /**
     * 表格元数据
     */
    protected List columns = new ArrayList();

    /**
     * 表名
     */
    protected String tableName;
    
    /**
     * 表格schema
     */
    protected String schema;
    
    /**
     * 表格大列表查询，每页最大行数
     */
    protected int maxLine;
    
    /**
     * 所有表的字段类型列表
     * key tableName
     * value HashMap
     *       key column
     *       value ColumnDataMeta
     */
    protected HashMap tableColumnDataMetas = new HashMap();
    /**
     * 添加数据记录
     * @param context Context 交易上下文
     * @param config HashMap 表字段名与业务数据名映射关系
     * @param columnNames List 字段名称列表
     * @param conn Connection 数据库连接
     * @exception EMPJDBCException 数据库操作异常
     */
    public void addRecord(Context context, HashMap config, List columnNames, Connection conn) throws EMPJDBCException{
	// Placeholder i+1 must match the i-th column of getInsertString, so both walk the same column
	// list in the same order.
	String strSQL = null;
	String tableName = null;
	PreparedStatement state = null;
	try{
            tableName = this.getTableName(context);
	    strSQL = getInsertString(tableName, columnNames);
	    state = conn.prepareStatement(strSQL);
	    TableColumn aColumn = null;
	    Object obj = null;
	    // An empty columnNames list means every configured column, in the order they were added
	    // with addColumn.
	    int len = getColumnLength(columnNames);
	    for(int i = 0; i < len; i++){
	    	aColumn = getColumnDefine(columnNames, i);
	    	// 主键字段取sequence的下一个值
	    	if(sequenceNoColumn != null && aColumn.columnName.equals(sequenceNoColumn)){
	    		// The key column is filled from sequenceNoName.NEXTVAL instead of the context; if
	    		// the query returns no row, sequenceId stays 0 and 0 is bound.
	    		int sequenceId = 0;
	    		Statement statement = conn.createStatement();
	    		try {
	    		String sql = new StringBuilder("select ").append(sequenceNoName).append(".NEXTVAL FROM DUAL").toString();
	    		ResultSet tempSet = statement.executeQuery(sql);
	    		while (tempSet.next()) {
	    			sequenceId = tempSet.getInt(1);
	    		}
	    		tempSet.close();
	    		} finally {
	    		statement.close();
	    		}
	    		state.setObject(i+1, new Integer(sequenceId));
	    	} else {
	    		// Resolved through the config mapping, falling back to the column's own dataName;
	    		// a missing value comes back as null.
	    		obj = getColumnObject(context, aColumn, config);
		    	if(obj != null){
	    		    state.setObject(i+1, obj);
		    	}else{
		    	    // setNull needs a SQL type; getTableColumnSQLType returns -1 when the table or
		    	    // column metadata cannot be found, and -1 is handed to the driver unchanged.
		    	    state.setNull(i+1, this.getTableColumnSQLType(aColumn.columnName, tableName, conn)); 
		    	}
	    	}
	    }
	    state.execute();
	    state.close();
	}catch(SQLException se){
	    // Both failure kinds leave as EMPJDBCException, carrying the table name or the service
	    // name plus the cause.
	    throw new EMPJDBCException("Failed to INSERT record in Table[" + tableName + "]!", se);
	}catch(EMPException ee){
	    throw new EMPJDBCException("JDBCTableService[" + getName() + "].addRecord", ee);
	}finally{
	    // Runs after the normal close as well; closing an already closed JDBC Statement has no
	    // effect, so the double close is harmless.
	    if(state != null)
		try {
			state.close();
		} catch (SQLException e) {}
	}
    }
    /**
     * 更新数据记录
     * @param context Context 交易上下文
     * @param config HashMap 表字段名与业务数据名映射关系
     * @param columnNames List 字段名称列表
     * @param condition String sql where条件
     * @param conditionValues List sql where条件中参数的值
     * @param conn Connection 数据库连接
     * @exception EMPJDBCException 数据库操作异常
     */
    public void updateRecord(Context context, HashMap config, List columnNames, String condition, List conditionValues, Connection conn) throws EMPJDBCException{
		String tableName = null;
		String strSQL = null;
	PreparedStatement state = null;
		try{
	    	tableName = this.getTableName(context);

	    	// Set clause holds one placeholder per column; for columns A and B the text becomes
	    	// "update T set A=?, B = ?".
	    	StringBuffer strSQLBuf = new StringBuffer("update " + tableName + " set ");
	    	//set后面的字段
	    	TableColumn aColumn = null;
		    int len = getColumnLength(columnNames);
		    for(int i = 0; i < len; i++){
		    	aColumn = getColumnDefine(columnNames, i);
				// Only the last column goes without a trailing comma, so the clause ends cleanly
				// before the where text.
				if(i < len - 1){
					strSQLBuf.append(aColumn.columnName + "=?, ");
				}else{
					strSQLBuf.append(aColumn.columnName + " = ?");
				}
			}
		    //添加sql where条件子串
			if(condition == null)
				condition = "";
			else
				condition = " where " + condition;
			// A null condition adds no where clause, so every row of the table is updated.
			strSQLBuf.append(condition);
		
			strSQL = strSQLBuf.toString();
		
	    state = conn.prepareStatement(strSQL);
	    TableColumn column = null;
	    Object obj = null;
	    // Binds in the same order the set clause was built, so placeholder i+1 is column i.
	    for(int i = 0; i < len; i++){
	    	column = getColumnDefine(columnNames, i);
	    	obj = getColumnObject(context, column, config);
	    	if(obj != null)
	    		state.setObject(i+1, obj);
	    	else
	    	    state.setNull(i+1, this.getTableColumnSQLType(column.columnName, tableName, conn)); 
	    }
	    // Condition parameters follow the set parameters; with three set columns the first where
	    // value is bound at index 4.
	    TableService.setConditionValues(state, len + 1, conditionValues);
	    state.execute();
	    state.close();
		}catch(SQLException se){
	    	throw new EMPJDBCException("Failed to UPDATE record in Table[" + tableName + "]!",se);
		}catch(EMPException ee){
	    	throw new EMPJDBCException("JDBCTableService["+ getName() + "].updateRecord", ee);
		} finally {
			if(state != null)
			    try {
					state.close();
				} catch (SQLException e) {}
        }
    }
    /**
     * 读取表数据记录
     * @param context Context 交易上下文
     * @param columnNames List 返回时结果字段名称列表
     * @param condition String sql where条件
     * @param conditionValues List sql where条件中参数的值
     * @param conn Connection 数据库连接
     * @exception RecordNotFoundException 未找到记录
     * @exception EMPJDBCException 数据库操作异常
     */
    public void retrieveRecord(Context context, List columnNames, String condition, List conditionValues, Connection conn) throws RecordNotFoundException, EMPJDBCException{
		String tableName = null;
		StringBuffer strSQLBuf = null;
		PreparedStatement state = null;
		try{
			tableName = this.getTableName(context);
			//select 语句第一部分
		    strSQLBuf = new StringBuffer("select ");
		   	//添加sql查询列串
		    int len = getColumnLength(columnNames);
		    TableColumn aColumn = null;
		    // For columns A and B the statement reads "select A,B  from T" followed by the
		    // optional where text.
		    for(int i = 0; i < len; i++){
		    	aColumn = getColumnDefine(columnNames, i);
		    	if(i < len - 1)
		    		strSQLBuf.append(aColumn.columnName + ",");
		    	else
		    		strSQLBuf.append(aColumn.columnName + " ");
			}
		    //添加sql from子串
		    strSQLBuf.append(" from " + tableName);
		    //添加sql where条件子串
			if(condition == null)
				condition = "";
			else
				condition = " where " + condition;
			// With a null condition there is no where, and only the first row the database returns
			// is read.
			strSQLBuf.append(condition);
		    state = conn.prepareStatement(strSQLBuf.toString());
		    // The select list has no placeholders, so condition values start at index 1.
		    TableService.setConditionValues(state, 1, conditionValues);
		    ResultSet rs = state.executeQuery();
		    	    
		   	// Only the first row is used; any further matching rows are ignored.
		   	if(rs.next()){
		   	    TableColumn column = null;
		   	    for(int i = 0; i < len; i++){
		    	    column = getColumnDefine(columnNames, i);
		    	    // getColumnDefine returns null for a name not among the configured columns.
		    	    if(column == null){
						rs.close();
						state.close();			    	    	
		    	        throw new InvalidParamException("Column Not defined in service!");
		    	    }
		    	    // Values are read by column name as strings, trimmed, and stored under the
		    	    // column's dataName; SQL NULL stays null.
		    	    String value = rs.getString(column.columnName);
		    	    value = value == null ? null : value.trim();
		    	    context.setDataValue(column.dataName, value);
		    	}
		   	}else{
				// No matching row closes the resources and raises RecordNotFoundException, which
				// the handler below passes on unwrapped.
				rs.close();
				state.close();
		    	throw new RecordNotFoundException("No record found in Table[" + tableName + "]!");	
		   	}
		   
	    	rs.close();
	    	state.close();

		}catch(RecordNotFoundException re){
		    // Rethrown as is, ahead of the generic handlers, so callers can tell "no row" from a
		    // database failure.
		    throw re;
		}catch(SQLException se){
		    throw new EMPJDBCException("Failed to RETRIEVE record in Table[" + tableName + "]!", se);
		}catch(EMPException ee){
		    throw new EMPJDBCException("JDBCTableService[" + getName() + "].retrieveRecord", ee);
		} finally {
		    if(state != null)
				try {
					state.close();
				} catch (SQLException e) {}
        }		
    }
    
    /**
     * 读取所有表数据记录
     * @param context Context 交易上下文
     * @param columnNames List 返回时结果字段名称列表
     * @param condition String sql where条件
     * @param conditionValues List sql where条件中参数的值
     * @param iCollName String 存放结果的IndexedCollection名称
     * @param conn Connection 数据库连接
     * @exception RecordNotFoundException 未找到记录
     * @exception EMPJDBCException 数据库操作异常
     */
    public void retrieveRecords(Context context, List columnNames, String condition, List conditionValues, String iCollName, Connection conn) throws RecordNotFoundException,EMPJDBCException{
	String tableName = null;
	StringBuffer strSQLBuf = null;
	PreparedStatement state = null;
	try{
	    tableName = this.getTableName(context);
	    
	    //select 语句第一部分
	    strSQLBuf = new StringBuffer("select ");
	    
	    //添加sql查询列串
	    int len = getColumnLength(columnNames);
	    TableColumn aColumn = null;
	    for(int i = 0; i < len; i++){
		aColumn = getColumnDefine(columnNames, i);
	    	if(i < len - 1)
	    	    strSQLBuf.append(aColumn.columnName + ",");
	    	else
	    	    strSQLBuf.append(aColumn.columnName + " ");
	    }
	    
	    //添加sql from子串
	    strSQLBuf.append(" from " + tableName);
	    
	    //添加sql where条件子串
	    if(condition == null)
	    	condition = "";
	    else
	    	condition = " where " + condition;
	    strSQLBuf.append(condition);
	    
	    state = conn.prepareStatement(strSQLBuf.toString());
	    TableService.setConditionValues(state, 1, conditionValues);
	    ResultSet rs = state.executeQuery();
	    
	    // The named IndexedCollection supplies a template KeyedCollection that defines the fields
	    // of each row.
	    IndexedCollection iColl = (IndexedCollection)context.getDataElement(iCollName);
	    KeyedCollection kColl = (KeyedCollection)iColl.getDataElement();
	    // Old contents are cleared first, so when no row matches the collection is left empty and
	    // the exception below follows.
	    iColl.clear();
	    
	    KeyedCollection akColl = null;
	    int idx = 0;
	   	while(rs.next()){
	   		// Each row gets its own clone of the template; it is added before being filled, and
	   		// the values are then written into that same object.
	   		akColl = kColl.clone();
	   		iColl.addDataElement(akColl);
	   		idx++;
	   	    TableColumn column = null;
	   	    for(int i = 0; i < len; i++){
	    	    column = getColumnDefine(columnNames, i);
	    	    if(column == null){
				rs.close();
				state.close();			    	    	
	    	        throw new InvalidParamException("Column Not defined in service!");
	    	    }
	    	    String value = rs.getString(column.columnName);
	    	    value = value == null ? null : value.trim();
	    	    akColl.setDataValue(column.dataName, value);
	    	}
	   	}
	   		   
	    rs.close();
	    state.close();

	    // idx counts rows copied; zero means the query matched nothing.
	    if(idx == 0){
		throw new RecordNotFoundException("No record found in Table[" + tableName + "]!");
	    }
	   
	}catch(RecordNotFoundException re){
	    throw re;
	}catch(SQLException se){
		// Logged before wrapping so the cause is recorded even if the caller discards the
		// exception.
		EMPLog.log(EMPConstance.EMP_JDBC, EMPLog.ERROR, 0, "JDBCTableService[" + getName() + "].enquiryRecord", se);
	    throw new EMPJDBCException("Failed to ENQUIRY record in Table[" + tableName + "]!", se);
	}catch(EMPException ee){
		EMPLog.log(EMPConstance.EMP_JDBC, EMPLog.ERROR, 0, "JDBCTableService[" + getName() + "].enquiryRecord", ee);
	    throw new EMPJDBCException("JDBCTableService[" + getName() + "].retrieveRecords", ee);
	} finally{
	    if(state != null)
			try {
				state.close();
			} catch (SQLException e) {}
        }		
    }
    /**
     * 删除数据记录
     * @param context Context 交易上下文
     * @param condition String sql where条件
     * @param conditionValues List sql where条件中参数的值
     * @param conn Connection 数据库连接
     * @exception EMPJDBCException 数据库操作异常
     */
    public void deleteRecord(Context context, String condition, List conditionValues, Connection conn) throws EMPJDBCException{
    	String tableName = null;
		String delStr = null;
    	PreparedStatement state = null;
    	try{
	    	tableName = this.getTableName(context);			

			//添加sql where条件子串
	    	if(condition == null)
	    		condition = "";
	    	else
	    		condition = " where " + condition;		

	    	// A null condition produces "delete from T" with no where clause, which removes every
	    	// row.
	    	delStr = "delete from " + tableName + condition;
	    
		    state = conn.prepareStatement(delStr);
		    TableService.setConditionValues(state, 1, conditionValues);
	    	
	    	// The affected-row count is not checked, so a condition matching nothing completes
	    	// without error.
	    	state.executeUpdate();

	    	state.close();
    	}catch(SQLException se){
		EMPLog.log(EMPConstance.EMP_JDBC, EMPLog.ERROR, 0, "JDBCTableService[" + getName() + "].deleteRecord", se);
	    	throw new EMPJDBCException("Failed to DELETE record in Table[" + tableName + "]!",se);
    	}catch(EMPException ee){
    		EMPLog.log(EMPConstance.EMP_JDBC, EMPLog.ERROR, 0, "JDBCTableService[" + getName() + "].deleteRecord", ee);
	    	throw new EMPJDBCException("JDBCTableService[" + getName() + "].deleteRecord", ee);
    	}finally{
	    if(state != null)
			try {
				state.close();
			} catch (SQLException e) {}
        }
    }
    
    /**
     * 读取表格大列表数据
     * @param context Context 交易上下文
     * @param columnNames List 返回时结果字段名称列表
     * @param condition String sql where条件
     * @param conditionValues List sql where条件中参数的值
     * @param iCollName String 存放结果的IndexedCollection名称
     * @param enquiryInfo TableEnquiryInfo 表格大列表查询相关信息
     * @param conn Connection 数据库连接
     * @exception RecordNotFoundException 未找到记录
     * @exception EMPJDBCException 数据库操作异常
     */
    public void retrieveRecords(Context context, List columnNames, String condition, List conditionValues, String iCollName, TableEnquiryInfo enquiryInfo, Connection conn) throws RecordNotFoundException,EMPJDBCException{
		String tableName = null;
		PreparedStatement state = null;
		StringBuffer strSQLBuf = null;
		
		try{
	    	// Asking for the page already shown returns at once, leaving the context and
	    	// enquiryInfo untouched.
	    	if(enquiryInfo.targetPage == enquiryInfo.currentPage)
	    		return;
		
	    	tableName = this.getTableName(context);
		    // Key ranges and ordering both depend on this column, so the query cannot be built
		    // without it.
		    if(this.tableSequenceColumn == null)
			throw new InvalidParamException("Param [tableSequenceColumn] not config in Service.");
	    
	    	int recordSize = 0;
	    	// A first page is recognised by both stored keys being null; only then is the total
	    	// row count queried into recordSize, and later pages keep that value.
	    	if(this.isFirstPage(enquiryInfo)){
		    	//查询记录总数
	    		strSQLBuf = new StringBuffer("select count(*) from ");
	    		strSQLBuf.append(tableName);
	    		if(condition != null){
	    			strSQLBuf.append(" where ");
	    			strSQLBuf.append(condition);
	    		}
	    	
	    		state = conn.prepareStatement(strSQLBuf.toString());
	    		TableService.setConditionValues(state, 1, conditionValues);
	    		ResultSet rs1 = state.executeQuery();
	    		if(rs1.next()){
	    			recordSize = rs1.getInt(1);
	    			enquiryInfo.recordSize = recordSize;
	    		}
	    		rs1.close();
	    		state.close();
		    }

	    	//select 语句第一部分
		    strSQLBuf = new StringBuffer("select ");
		    
		    int len = getColumnLength(columnNames);
		    TableColumn aColumn = null;
		    int i = 0;
		    // Looks for the sequence column among the requested ones; i == len afterwards means it
		    // is absent.
		    for(i = 0; i < len; i++){
		    	aColumn = getColumnDefine(columnNames, i);
		    	//判断查询列中是否已包含sequence字段
		    	if(aColumn.columnName.equals(tableSequenceColumn)){
		    		break;
		    	}
		    }
		    //查询列中不包含sequence字段时，补充查询该字段
		    if(i == len){
		    	// Prepending it lets getString(tableSequenceColumn) read the page keys even when
		    	// the caller did not ask for that column.
		    	strSQLBuf.append(tableSequenceColumn + ",");
		    }
		    for(i = 0; i < len; i++){
		    	aColumn = getColumnDefine(columnNames, i);
		    	if(i < len - 1)
		    	    strSQLBuf.append(aColumn.columnName + ",");
		    	else
		    	    strSQLBuf.append(aColumn.columnName + " ");
		    }
		    
		    //添加sql from子串
		    strSQLBuf.append(" from " + tableName);
		    
		    // Holds the key-range predicate plus the order by clause that places the wanted page
		    // first in the result.
		    String appendConditon = "";
		    // In PAGEDOWN mode the list runs ascending: forward pages read keys above lastKey in
		    // ascending order, backward pages read keys below firstKey descending. The other mode
		    // mirrors this for a descending list. Keys are embedded as quoted literals with single
		    // quotes doubled, not bound as parameters; for example a forward move after lastKey 40
		    // gives "SEQ>'40' order by SEQ".
		    if(enquiryInfo.pageMode == TableEnquiryInfo.PAGEDOWN){
		    	//如果当前页码不是第一页
		    	if(!this.isFirstPage(enquiryInfo)){
			    	if(enquiryInfo.targetPage > enquiryInfo.currentPage)
			    		appendConditon = tableSequenceColumn + ">'" + String.valueOf(enquiryInfo.lastKey).replace("'", "''") + "'";
			    	else//向上翻页
			    		appendConditon = tableSequenceColumn + "<'" + String.valueOf(enquiryInfo.firstKey).replace("'", "''") + "'";	
		    	}
		    	// On a first page appendConditon holds only the order by clause.
		    	if(enquiryInfo.targetPage > enquiryInfo.currentPage)
		    		appendConditon += " order by " + tableSequenceColumn;
		    	else//向上翻页
		    		appendConditon += " order by " + tableSequenceColumn + " desc";
		    }else{
		    	//如果当前页码不是第一页
		    	if(!this.isFirstPage(enquiryInfo)){
			    	if(enquiryInfo.targetPage > enquiryInfo.currentPage)
			    		appendConditon = tableSequenceColumn + "<'" +  String.valueOf(enquiryInfo.lastKey).replace("'", "''") + "'";
			    	else//向上翻页
			    		appendConditon = tableSequenceColumn + ">'" + String.valueOf(enquiryInfo.firstKey).replace("'", "''") + "'";	
		    	}
		    	if(enquiryInfo.targetPage > enquiryInfo.currentPage)
		    		appendConditon += " order by " + tableSequenceColumn + " desc";
		    	else//向上翻页
		    		appendConditon += " order by " + tableSequenceColumn;
		    }

	    	// On later pages " and " joins the caller's condition to the key range, e.g. " where
	    	// STATUS=? and SEQ>'40' order by SEQ"; on a first page the leading space of " order
	    	// by" lets it follow the condition directly.
	    	if(condition != null){
	    		strSQLBuf.append(" where ");
	    		strSQLBuf.append(condition);
		    	
		    	if(!this.isFirstPage(enquiryInfo))
		        	strSQLBuf.append(" and ");
	    		strSQLBuf.append(appendConditon);
	    	}else if(appendConditon != null && appendConditon.length() > 0){
	    		if(!this.isFirstPage(enquiryInfo))
		        	strSQLBuf.append(" where ");
	    		strSQLBuf.append(appendConditon);
	    	}	    	
		    state = conn.prepareStatement(strSQLBuf.toString());
		    // Only the caller's condition values are bound, since the keys are literals in the
		    // text.
		    TableService.setConditionValues(state, 1, conditionValues);
		    ResultSet rs = state.executeQuery();
		    
		    IndexedCollection iColl = (IndexedCollection)context.getDataElement(iCollName);
		    KeyedCollection kColl = (KeyedCollection)iColl.getDataElement();
		    iColl.clear();
		   	
		    int idx = 0;
		   	String lastKey = null;
		   	
		   	//向下翻页例如从第10页到第15页,跳过4页记录
		   	//向上翻页例如从第10页到第5页,跳过4页记录
		   	int skipIdx = 0;
		   	// Jumping several pages skips whole pages past the key boundary; from page 10 to 15
		   	// with maxLine 20 that is (15-10-1)*20 = 80 rows, while adjacent pages skip none.
		   	if(enquiryInfo.targetPage > enquiryInfo.currentPage)
		   		skipIdx = (enquiryInfo.targetPage - enquiryInfo.currentPage - 1) * maxLine;
		   	else
		   		skipIdx = (enquiryInfo.currentPage - enquiryInfo.targetPage - 1) * maxLine;
		   	// The return value of next is ignored, so skipping past the end simply leaves the read
		   	// loop below with no rows.
		   	for(i = 0; i < skipIdx; i++)
		   		rs.next();
		   		
		   	while(rs.next()){
		   		// The first row read after the skip supplies firstKey, before its columns are
		   		// copied.
		   		if(idx == 0){
		   			String value = rs.getString(tableSequenceColumn);
		   			value = value == null ? null : value.trim();
		   			enquiryInfo.firstKey = value;
		   		}
		   	    TableColumn column = null;
		   	    String value = null;
		   	    for(i = 0; i < len; i++){
		    	    column = getColumnDefine(columnNames, i);
		    	    if(column == null){
						rs.close();
						state.close();			    	    	
		    	        throw new InvalidParamException("Column Not defined in service!");
		    	    }
		    	    value = rs.getString(column.columnName);
		    	    value = value == null ? null : value.trim();
		    	    // Values go into the template itself and a clone is added below, so the
		    	    // template keeps the most recent row read.
		    	    kColl.setDataValue(column.dataName, value);
		    	}
   				idx ++;
		   		// At most maxLine+1 rows are read; the extra row fills the template but is not
		   		// added, and lastKey stays on the last added row. With maxLine 0 the first row
		   		// breaks at once, nothing is added, yet idx is 1 so no exception follows.
		   		if(idx > maxLine)
		   			break;
		   		
		   		iColl.addDataElement(kColl.clone());
		   		lastKey = rs.getString(tableSequenceColumn);
		   		lastKey = lastKey == null ? null : lastKey.trim();
		   	}
			   
		    rs.close();
		    state.close();
	
		    // When nothing was read, the collection is already cleared and currentPage is not
		    // advanced.
		    if(idx == 0){
				throw new RecordNotFoundException("No record found in Table[" + tableName + "]!");
		    }
		    
		    //向上翻页，需要做一次倒排序显示
		    if(enquiryInfo.targetPage < enquiryInfo.currentPage){
		    	enquiryInfo.lastKey = enquiryInfo.firstKey;
		    	enquiryInfo.firstKey = lastKey;
		    	
		    	// Reverses in place by appending a clone of element i and then removing i, from
		    	// the second-to-last down to 0; [A,B,C] becomes [A,C,B] at i=1 and [C,B,A] at i=0.
		    	for(i = iColl.size() - 2; i >= 0; i--){
		    		KeyedCollection aKColl = (KeyedCollection)iColl.get(i);
		    		iColl.addDataElement(aKColl.clone());
		    		iColl.remove(i);
		    	}
		    }else//向下翻页，lastKey就是表格最后一条记录的值(sequenceNo)
		    	enquiryInfo.lastKey = lastKey;
		    // Advanced only after a successful read, so a failed jump keeps the old page number.
		    enquiryInfo.currentPage = enquiryInfo.targetPage;
		    try{
		    	// maxLine is published to the context, and a new field is added when the context
		    	// does not have one yet.
		    	context.setDataValue("maxLine", String.valueOf(maxLine));
		    } catch (ObjectNotFoundException e){
		    	context.addDataField("maxLine", String.valueOf(maxLine));
		    }
		   
		}catch(RecordNotFoundException re){
		    // Passed on unwrapped, like in the other read methods.
		    throw re;
		}catch(SQLException se){
			EMPLog.log(EMPConstance.EMP_JDBC, EMPLog.ERROR, 0, "JDBCTableService[" + getName() + "].enquiryRecord", se);
	    	throw new EMPJDBCException("Failed to ENQUIRY record in Table[" + tableName + "]!", se);
		}catch(EMPException ee){
			EMPLog.log(EMPConstance.EMP_JDBC, EMPLog.ERROR, 0, "JDBCTableService[" + getName() + "].enquiryRecord", ee);
	    	throw new EMPJDBCException("JDBCTableService[" + getName() + "].retrieveRecords", ee);
		} finally{
            if(state != null)
                try {
				state.close();
			} catch (SQLException e) {}
		}
    }
    
    /**
     * 读取表格大列表数据，专用于db2数据库
     * @param context Context 交易上下文
     * @param columnNames Vector 返回时结果字段名称列表
     * @param condition String sql where条件
     * @param conditionValues List sql where条件中参数的值
     * @param iCollName String 存放结果的IndexedCollection名称
     * @param enquiryInfo TableEnquiryInfo 表格大列表查询相关信息
     * @param conn Connection 数据库连接
     * @exception EMPException 通用异常
     */
    public void retrieveRecordsForDB2(Context context, Vector columnNames, String condition, List conditionValues, String iCollName, TableEnquiryInfo enquiryInfo, Connection conn) throws RecordNotFoundException, SQLException, EMPException{
		PreparedStatement state = null;
		StringBuffer strSQLBuf = null;
	
		int recordSize = 0;
		
		try{
		   	// Window of 1-based row numbers; currentIdx 21 with maxLine 20 selects rows 21 to 40.
		   	int lastIdx = enquiryInfo.currentIdx+maxLine-1;
		   	// The total count is queried only at the start of the list, i.e. when currentIdx is 1
		   	// or less.
		   	if(enquiryInfo.currentIdx <=1 ){
		    	//查询记录总数
	    		strSQLBuf = new StringBuffer("select count(*) from ");
	    		strSQLBuf.append(this.getTableName(context));
	    		if(condition != null){
	    			strSQLBuf.append(" where ");
	    			strSQLBuf.append(condition);
	    		}
	    	
	    		state = conn.prepareStatement(strSQLBuf.toString());
	    		TableService.setConditionValues(state, 1, conditionValues);
	    		ResultSet rs1 = state.executeQuery();
	    		if(rs1.next()){
	    			recordSize = rs1.getInt(1);
	    			enquiryInfo.recordSize = recordSize;
	    		}
	    		rs1.close();
	    		state.close();
		    }
	
		    strSQLBuf = new StringBuffer("select row_num, ");
		    
		    //添加sql查询列串
		    int len = this.getColumnLength(columnNames);
		    TableColumn aColumn = null;
		    for(int i = 0; i < len; i++){
		    	aColumn = this.getColumnDefine(columnNames, i);
		    	if(i < len - 1)
		    	    strSQLBuf.append(aColumn.columnName + ",");
		    	else
		    	    strSQLBuf.append(aColumn.columnName + " ");
		    }
		    
		    //添加sql from子串
		    strSQLBuf.append(" from ( ");
		    // ROW_NUMBER follows the inner query's sort, "order of table", only when that query is
		    // sorted, either by tableSequenceColumn or by an ORDER BY found case-insensitively in
		    // the condition; otherwise the numbering has no ordering clause.
		    boolean ordered = tableSequenceColumn != null || (condition != null && condition.toUpperCase().indexOf("ORDER BY") != -1);
		    strSQLBuf.append("select ROW_NUMBER() over(" + (ordered ? "order by order of table" : "") + ") as row_num, table.*  ");
		    strSQLBuf.append("from ( ");
		    strSQLBuf.append("select *  from " + this.getTableName(context));		    
		    
		    if(condition != null){
		    	strSQLBuf.append(" where " + condition);
		    }
		    if(tableSequenceColumn != null){
		    	strSQLBuf.append(" order by " + tableSequenceColumn);	    	
		    	// PAGEUP sorts descending, and the window still counts from currentIdx in that
		    	// reversed order.
		    	if(enquiryInfo.pageMode == TableEnquiryInfo.PAGEUP){
		    		strSQLBuf.append(" desc ");
		    	}
		    }
		    strSQLBuf.append(" ) as table ");
		    strSQLBuf.append(") as temp ");
		    
	    	
		    // Window bounds are written into the text as numbers; only the condition's
		    // placeholders remain.
		    strSQLBuf.append(" where row_num between " + enquiryInfo.currentIdx+" and "+lastIdx);
		    state = conn.prepareStatement(strSQLBuf.toString());
		    // The condition appears once in this statement, so its values bind from index 1.
		    TableService.setConditionValues(state, 1, conditionValues);
		    ResultSet rs = state.executeQuery();
		   
		    IndexedCollection iColl = (IndexedCollection)context.getDataElement(iCollName);
		    KeyedCollection kColl = (KeyedCollection)iColl.getDataElement();
		    iColl.clear();
		   	
		    int idx = 0;
		   	// Each row fills the template and a clone of it is added, as in the key-based paging.
		   	while(rs.next()){
		   		TableColumn column = null;
			   	for(int i = 0; i < len; i++){
			   	    column = this.getColumnDefine(columnNames, i);
			   	    if(column == null){
						rs.close();
						state.close();			    	    	
			   	        throw new EMPException("Column Not defined in service!");
			   	    }
			   	    String value = rs.getString(column.columnName);
			   	    value = value == null ? null : value.trim();
			   	    kColl.setDataValue(column.dataName, value);
			   	}
				idx ++;
				if(idx > this.maxLine){
					break;
				}
				iColl.addDataElement(kColl.clone());
		   	}
			
		    rs.close();
		    state.close();
		    // The message carries the full SQL text so the empty window can be diagnosed.
		    if(idx == 0){
				throw new RecordNotFoundException("No record found in execute SQL["+strSQLBuf.toString()+"]!");
		    }
		    // The window start moves on by the rows actually read; 21 plus a full page of 20 gives
		    // 41.
		    enquiryInfo.currentIdx += idx;
	
		}catch(SQLException se){
			// Logged and rethrown unchanged rather than wrapped, so callers receive SQLException
			// or EMPException directly.
			EMPLog.log(EMPConstance.EMP_JDBC, EMPLog.ERROR, 0, "Failed to execute SQL:" + strSQLBuf, se);
			throw se;
		}catch(EMPException ee){
			EMPLog.log(EMPConstance.EMP_JDBC, EMPLog.ERROR, 0, "JDBCTableService[" + getName() + "].execute", ee);
			throw ee;		
		} finally {
		    if(state != null)
				try {
					state.close();
				} catch (SQLException e) {}
        }
    }
    
    /**
     * 读取表格大列表数据，专用于oracle数据库
     * @param context Context 交易上下文
     * @param columnNames Vector 返回时结果字段名称列表
     * @param condition String sql where条件
     * @param conditionValues List sql where条件中参数的值
     * @param iCollName String 存放结果的IndexedCollection名称
     * @param enquiryInfo TableEnquiryInfo 表格大列表查询相关信息
     * @param conn Connection 数据库连接
     * @exception EMPException 通用异常
     */
    public void retrieveRecordsForOracle(Context context, Vector columnNames, String condition, List conditionValues, String iCollName, TableEnquiryInfo enquiryInfo, Connection conn) throws RecordNotFoundException, SQLException, EMPException{
	PreparedStatement state = null;
	StringBuffer strSQLBuf = null;

	int recordSize = 0;
	
	try{
	   	// Same 1-based window as the DB2 variant: from currentIdx through currentIdx+maxLine-1.
	   	int lastIdx = enquiryInfo.currentIdx+maxLine-1;
	   	if(enquiryInfo.currentIdx <=1 ){
	    	//查询记录总数
    		strSQLBuf = new StringBuffer("select count(*) from ");
    		strSQLBuf.append(this.getTableName(context));
    		if(condition != null){
    			strSQLBuf.append(" where ");
    			strSQLBuf.append(condition);
    		}
    	
    		state = conn.prepareStatement(strSQLBuf.toString());
    		TableService.setConditionValues(state, 1, conditionValues);
    		ResultSet rs1 = state.executeQuery();
    		if(rs1.next()){
    			recordSize = rs1.getInt(1);
    			enquiryInfo.recordSize = recordSize;
    		}
    		rs1.close();
    		state.close();
	    }

	    strSQLBuf = new StringBuffer("select row_num, ");
	    
	    //添加sql查询列串
	    int len = this.getColumnLength(columnNames);
	    TableColumn aColumn = null;
	    for(int i = 0; i < len; i++){
	    	aColumn = this.getColumnDefine(columnNames, i);
	    	if(i < len - 1)
	    	    strSQLBuf.append(aColumn.columnName + ",");
	    	else
	    	    strSQLBuf.append(aColumn.columnName + " ");
	    }
	    
	    //添加sql from子串
	    strSQLBuf.append(" from ( ");
	    // rownum is numbered inside a derived table over the already sorted inner query, so the
	    // numbers follow the sort order; filtering on the alias in the outer query lets the window
	    // start above 1, which a direct rownum predicate cannot do.
	    strSQLBuf.append("select rownum row_num, t.*  ");
	    strSQLBuf.append("from ( ");
	    strSQLBuf.append("select *  from " + this.getTableName(context));		    
	    
	    if(condition != null){
	    	strSQLBuf.append(" where " + condition);
	    }
	    if(tableSequenceColumn != null){
	    	strSQLBuf.append(" order by " + this.tableSequenceColumn);	    	
	    	if(enquiryInfo.pageMode == TableEnquiryInfo.PAGEUP){
	    		strSQLBuf.append(" desc ");
	    	}
	    }
	    strSQLBuf.append(" ) t ");
	    strSQLBuf.append(") ");
	    
    	
	    // The outer where keeps only the window's rows; condition values still bind from index 1
	    // because the condition occurs once.
	    strSQLBuf.append(" where row_num between " + enquiryInfo.currentIdx+" and "+lastIdx );
	    state = conn.prepareStatement(strSQLBuf.toString());
	    TableService.setConditionValues(state, 1, conditionValues);
	    ResultSet rs = state.executeQuery();
	   
	    IndexedCollection iColl = (IndexedCollection)context.getDataElement(iCollName);
	    KeyedCollection kColl = (KeyedCollection)iColl.getDataElement();
	    iColl.clear();
	   	
	    int idx = 0;
	   	// Rows are copied into the template and a clone is added, capped at maxLine.
	   	while(rs.next()){
	   		TableColumn column = null;
		   	for(int i = 0; i < len; i++){
		   	    column = this.getColumnDefine(columnNames, i);
		   	    if(column == null){
					rs.close();
					state.close();			    	    	
		   	        throw new EMPException("Column Not defined in service!");
		   	    }
		   	    String value = rs.getString(column.columnName);
		   	    value = value == null ? null : value.trim();
		   	    kColl.setDataValue(column.dataName, value);
		   	}
			idx ++;
			if(idx > maxLine){
				break;
			}
			iColl.addDataElement(kColl.clone());
	   	}
			   
	    rs.close();
	    state.close();
	    if(idx == 0){
			throw new RecordNotFoundException("No record found in execute SQL["+ strSQLBuf.toString()+"]!");
	    }
	    // Advances the window start by the rows read, ready for the next call.
	    enquiryInfo.currentIdx += idx;

	}catch(SQLException se){
		// Logs the SQL text and rethrows the original exception.
		EMPLog.log(EMPConstance.EMP_JDBC, EMPLog.ERROR, 0, "Failed to execute SQL:" + strSQLBuf, se);
		throw se;
	}catch(EMPException ee){
		EMPLog.log(EMPConstance.EMP_JDBC, EMPLog.ERROR, 0, "JDBCTableService[" + getName() + "].execute", ee);
		throw ee;		
	} finally {
	    if(state != null)
			try {
				state.close();
			} catch (SQLException e) {}
    }
}
    /**
     * 获取表字段相关数据类型
     * @param columnName String 表字段名
     * @param tableName String 表名
     * @param conn Connection 数据库连接
     * @return int 相关sql数据类型，未知时返回-1
     */
    private int getTableColumnSQLType(String columnName, String tableName, Connection conn){
    	// Cached per full table name as returned by getTableName, so a schema-qualified name has
    	// its own entry.
    	HashMap aTableDataMetas = (HashMap)tableColumnDataMetas.get(tableName);
    	if(aTableDataMetas == null){
    		aTableDataMetas = retrieveTableDataMeta(tableName, conn);
    		// A failed lookup is not cached, so the next call tries the metadata query again.
    		if(aTableDataMetas != null){
    			tableColumnDataMetas.put(tableName, aTableDataMetas);
    		}
    	}
    	if(aTableDataMetas == null)
    		return -1;
    	
    	// HashMap lookup is case-sensitive, so the column name must match the case the driver
    	// reports.
    	ColumnDataMeta columnDataMeta = (ColumnDataMeta)aTableDataMetas.get(columnName);
	if(columnDataMeta != null)
	    return columnDataMeta.getColumnType();
	return -1;
    }
    /**
     * 获取表结构信息
     * @param tableName String 表名
     * @param conn Connection 数据库连接
     * @return HashMap 字段名与字段元数据的映射，失败时返回null
     */
    private HashMap retrieveTableDataMeta(String tableName, Connection conn){
    	Statement state = null;
    	try{
	    	HashMap tableColumns = new HashMap();
	    	// The always-false predicate returns no rows but still yields result set metadata
	    	// describing every column.
	    	String strSQL = "Select * from " + tableName + " Where 1=0";
	    	state = conn.createStatement();
	    	ResultSet rs = state.executeQuery(strSQL);
	    	
	    	// 获取字段元数据，数据类型同java.sql.Types
			ResultSetMetaData metaData = rs.getMetaData();
			// ResultSetMetaData indexes columns from 1, hence i + 1.
			for (int i = 0; i < metaData.getColumnCount(); i++) {
				String columnName = metaData.getColumnName(i + 1); 
				String columnTypeName = metaData.getColumnTypeName(i + 1); 
				int columnType = metaData.getColumnType(i + 1);
				
				ColumnDataMeta columnDataMeta = new ColumnDataMeta(columnName, columnTypeName, columnType);
		    	tableColumns.put(columnName, columnDataMeta);
			}
			rs.close();
			state.close();
			return tableColumns;
    	}catch(Exception e){
    		return null;
    	}finally{
    		if(state != null)
    			try {
    				state.close();
    			} catch (SQLException e) {}
    	}
    }
    
    /**
     * 根据表字段TableColumn获取业务数据内容
     * @param context Context 交易上下文
     * @param column TableColumn 表字段
     * @param config HashMap 表字段名与业务数据名映射关系
     * @return Object 业务数据
     * @throws EMPException 数据类型不一致
     */
    private Object getColumnObject(Context context, TableColumn column, HashMap config) throws EMPException{
    	Object obj = null;
    	try{
    		// An entry in config overrides the data name for this column; without one the column's
    		// own dataName is used.
    		String dataName = (String)config.get(column.columnName);
    		if(dataName == null)
    			dataName = column.dataName;
    		// Lookup failures are swallowed, leaving obj null, so the caller binds SQL NULL.
    		obj =  context.getDataValue(dataName);
    	}catch(Exception e){
    	}
    	
    	// validateType is also applied to null, and a mismatch aborts the whole insert or update.
    	if(column.validateType(obj) == false){
    		throw new EMPException("Data type is not identical:ColumnName="+column.columnName+",dataName=" + column.dataName+",dataValue="+obj);
    	}
		String tempValue = obj == null ? "null" : obj.toString();
		// Each bound value is logged at INFO, with the text "null" for missing values.
		EMPLog.log(EMPConstance.EMP_FLOW, EMPLog.INFO, 0, "The column data is [" + column.columnName + "] = " + tempValue, null);
    	return obj;
    }
    /**
     * 根据columnNames获取insert语句。
     * @param tableName String 表名
     * @param columnNames List 字段名称列表
     * @return String insert语句
     */
    private String getInsertString(String tableName, List columnNames){
		// For columns A and B this yields "insert into T( A,B) values(?,?)".
		StringBuffer sqlStrBuf = new StringBuffer("insert into "+ tableName + "( ");
		int len = getColumnLength(columnNames);
		int i = 0;
		TableColumn aColumn = null;
		for(i = 0; i < len; i++){
		    aColumn = getColumnDefine(columnNames, i);
		    if(i < len - 1)
		    	sqlStrBuf.append(aColumn.columnName + ",");
		    else
		    	sqlStrBuf.append(aColumn.columnName + ")");
		}
		
		sqlStrBuf.append(" values(");
		for(i = 0; i < len; i++){
			if(i < len - 1)
	    		sqlStrBuf.append("?,");
	    	else
		    	sqlStrBuf.append("?)");
		}
		
		return sqlStrBuf.toString();
    }
    /**
     * 获取对应序号的表字段
     * @param columnNames List 字段名称列表，为空时使用全部配置字段
     * @param index 字段序号
     * @return TableColumn 表字段信息，未配置时返回null
     */
    private TableColumn getColumnDefine(List columnNames, int index){
    	// An empty list selects configured columns by position; an index beyond the list size
    	// throws from List.get.
    	if(columnNames.isEmpty())
    	    return (TableColumn) this.columns.get(index);
    	
    	String columnName = (String)columnNames.get(index);
    	TableColumn column = null;
    	// Linear search by exact name; with duplicate names the first configured column wins.
    	for(int i = 0; i < this.columns.size(); i++){
    		column = (TableColumn) this.columns.get(i);
    		if(column.columnName.equals(columnName)){
    			return column;
    		}
    	}
    	
    	return null;
    }
    /**
     * 获取表字段数目
     * @param columnNames List 字段名称列表，为空时使用全部配置字段
     * @return int 表字段数目
     */
    private int getColumnLength(List columnNames){
    	// Must agree with getColumnDefine: an empty list means every configured column.
    	if(columnNames.isEmpty())
    		return this.columns.size();
    	return columnNames.size();
    }
    /**
     * 判断是否表格大列表查询第一页
     * @param enquiryInfo TableEnquiryInfo  表格大列表查询相关信息
     * @return boolean true:是 false：否
     */
    private boolean isFirstPage(TableEnquiryInfo enquiryInfo){
    	// Only when both keys are null; a state with just one key set counts as a later page.
    	if(enquiryInfo.firstKey == null && enquiryInfo.lastKey == null)
    		return true;
    	return false;
    }
    /**
     * 添加表字段配置信息
     * @param column TableColumn 表字段配置信息
     */
    public void addColumn(TableColumn column){
    	// Order of addition is the column order used whenever an empty column-name list is passed.
    	this.columns.add(column);
    }
    /**
     * 设置表schema
     * @param schema String 表schema
     */
    public void setSchema(String schema) {
        this.schema = schema;
    }
    /**
     * 获取表名，格式为：“schema.tableName”
     * @param context Context 交易上下文
     * @return String 完整表名
     * @throws EMPException
     */
    public String getTableName(Context context) throws EMPException{
    	// A null or blank schema gives the bare table name; schema "APP" with table "ORDERS" gives
    	// "APP.ORDERS".
    	if(schema == null || schema.trim().length() == 0){
    		return this.tableName;
    	}
    	return schema + "." + this.tableName;
    }
    /**
     * 设置表名
     * @param tableName String 表名
     */
    public void setTableName(String tableName) {
        this.tableName = tableName;
    }
    /**
     * 设置表格大列表sequence 字段
     * @param tableSequenceColumn String 
     */
    public void setTableSequenceColumn(String tableSequenceColumn) {
        // Needed by the key-based paging and used as the sort column by the DB2 and Oracle paging.
        this.tableSequenceColumn = tableSequenceColumn;
    }
    /**
     * 设置表格大列表每页最大显示行数
     * @param maxLine int 
     */
    public void setMaxLine(int maxLine) {
        // Page size for every paged read; it also scales the skip count and the row-number window.
        this.maxLine = maxLine;
    }
	
	public String getSequenceNoColumn() {
		return sequenceNoColumn;
	}
	
	public void setSequenceNoColumn(String sequenceNoColumn) {
		// addRecord fetches a sequence value only for the column whose name equals this one.
		this.sequenceNoColumn = sequenceNoColumn;
	}
	
	public String getSequenceNoName() {
		return sequenceNoName;
	}
	
	public void setSequenceNoName(String sequenceNoName) {
		// Used as the prefix of the NEXTVAL query in addRecord.
		this.sequenceNoName = sequenceNoName;
	}

}
