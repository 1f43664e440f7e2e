/*
 * Builds SQL text for insert, update, delete, count and select on tables described by TableDefine,
 * binds values through PreparedStatement, and copies selected column values back into Context data
 * fields or into an IndexedCollection. An empty columnNames list means every column of the
 * definition or definitions; otherwise each name is resolved through getColumnDefine, and the
 * builder and the binding loop use the same index so that placeholder i+1 matches column i.
 * Condition text is appended verbatim, and its parameter values are bound after any column
 * placeholders. The paged retrieveRecords keeps its state (currentPage, targetPage, firstKey,
 * lastKey, seqColumnType, recordSize) in the caller's TableEnquiryInfo, so the same object must be
 * passed on every page turn. SQLException and EMPException are logged and rethrown as
 * EMPJDBCException, and column SQL types for null binding are cached in the TableDefine's metadata
 * map.
 */
package com.obmerex.emp.jdbc.table;

import com.obmerex.emp.accesscontrol.AccessInfo;
import com.obmerex.emp.core.Context;
import com.obmerex.emp.core.EMPConstance;
import com.obmerex.emp.core.EMPException;
import com.obmerex.emp.data.IndexedCollection;
import com.obmerex.emp.data.KeyedCollection;
import com.obmerex.emp.data.ObjectNotFoundException;
import com.obmerex.emp.jdbc.EMPJDBCException;
import com.obmerex.emp.jdbc.RecordNotFoundException;
import com.obmerex.emp.log.EMPLog;
import com.obmerex.emp.service.EMPService;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 表数据操作服务类，通过连接对象完成表的记录操作 包括记录的插入、更新、删除、查询等。
 */

public class TableService extends EMPService {

	/**
	 * Defaults to 1000; in this class it is only read and written through its getter and setter.
	 */
	int alarmResponseTime = 1000;

	/**
	 * One instance per service; newAccess, endAccess and getAccessInfo all act on this same
	 * object.
	 */
	AccessInfo accessInfo = new AccessInfo();

	/**
	 * Defaults to true; in this class it is only read and written through isAlarmOpened and
	 * setAlarmOpened.
	 */
	boolean alarmOpened = true;

	// used for table manipulation -------------------------------------------------

	/**
	 * 向表中插入一条记录 dataMap 是TableColumn的columnName到Context的dataName的映射
	 * 
	 * @param context the EMP context
	 * @param tableDefine the table definition
	 * @param dataMap the map from column name to data name
	 * @param columnNames the column list to be inserted
	 * @param connection the database connection
	 */
	public void addRecord(Context context, TableDefine tableDefine, HashMap dataMap, List columnNames,
			Connection connection) throws EMPJDBCException {
		// Declared outside the try so the finally block can close it whichever path leaves the
		// method.
		PreparedStatement state = null;
		// When this is non-null, the column with this name takes its value from the database
		// sequence instead of from the Context.
		String sequenceNoColumn = tableDefine.getSequenceNoColumn();
		String sequenceNoName = tableDefine.getSequenceNoName();

		String tableName = tableDefine.getTableName();

		try {
			// Either the number of all defined columns (when columnNames is empty) or the number
			// of names given; it sizes both the SQL text and the binding loop.
			int len = getColumnLength(tableDefine, columnNames);

			// 拼SQL语句
			String strSQL = getInsertString(tableDefine, len, columnNames);
			EMPLog.log(EMPConstance.EMP_JDBC, EMPLog.DEBUG, 0, "INSERT SQL: " + strSQL);

			// Placeholder positions follow getInsertString, which walks the columns with the same
			// getColumnDefine index, so parameter i+1 is always column i.
			state = connection.prepareStatement(strSQL);
			TableColumn aColumn;
			for (int i = 0; i < len; i++) {
				aColumn = getColumnDefine(tableDefine, columnNames, i);

				if (((sequenceNoColumn != null) && (aColumn.columnName.equals(sequenceNoColumn)))) {
					// Oracle Sequence Number
					int sequenceId = 0;
					// A separate Statement fetches the next sequence value; the inner finally
					// closes it even if the query fails.
					Statement statement = connection.createStatement();
					try {
					ResultSet tempSet = statement.executeQuery("select " + sequenceNoName
							+ ".NEXTVAL FROM DUAL");
					// If the query returns no row, sequenceId stays 0 and 0 is bound; with several
					// rows the last one wins.
					while (tempSet.next()) {
						sequenceId = tempSet.getInt(1);
					} 
					tempSet.close();
					} finally {
					statement.close();
					}
					state.setObject(i + 1, new Integer(sequenceId));
				} else {
					// May throw EMPException when the value fails the column's type check; that is
					// caught below and wrapped in EMPJDBCException.
					Object obj = getColumnObject(context, aColumn, dataMap);
					if (obj != null) {
						EMPLog.log(EMPConstance.EMP_JDBC, EMPLog.DEBUG, 0, "Set column ["
								+ aColumn.columnName + "]'s value = " + obj);
						state.setObject(i + 1, obj);
					} else {
						EMPLog.log(EMPConstance.EMP_JDBC, EMPLog.DEBUG, 0, "Set column ["
								+ aColumn.columnName + "]'s value with null");
						// setNull needs a JDBC type; getTableColumnSQLType supplies it from cached
						// or freshly read metadata and gives -1 when neither the table nor the
						// column can be found.
						state.setNull(i + 1, getTableColumnSQLType(tableDefine, aColumn.columnName,
								tableName, connection));
					}
				}
			}

			// The statement is closed here on success and again in finally; under JDBC, closing an
			// already closed statement has no effect.
			state.execute();
			state.close();
		} catch (SQLException se) {
			EMPLog.log(EMPConstance.EMP_JDBC, EMPLog.ERROR, 0,
					"Failed to INSERT record in table [" + tableName + "] due to SQLException !",
					se);
			throw new EMPJDBCException("Failed to INSERT record in table [" + tableName
					+ "] due to SQLException !", se);
		} catch (EMPException ee) {
			EMPLog.log(EMPConstance.EMP_JDBC, EMPLog.ERROR, 0,
					"Failed to INSERT record in table [" + tableName + "] !", ee);
			throw new EMPJDBCException("Failed to INSERT record in table [" + tableName + "] !", ee);
		} finally {
			if (state != null) {
				try {
					state.close();
				} catch (SQLException ex) {
				}
			}
		}
	}

	/**
	 * Produces the column list and an equal number of placeholders; for example, columns A and B
	 * in table T give "insert into T( A,B) values(?,?)".
	 */
	protected String getInsertString(TableDefine tableDefine, int len, List columnNames)
			throws EMPJDBCException {
		String tableName = tableDefine.getTableName();
		StringBuffer sqlStrBuf = new StringBuffer("insert into " + tableName + "( ");

		int i;
		for (i = 0; i < len; i++) {
			TableColumn aColumn = getColumnDefine(tableDefine, columnNames, i);
			if (i < (len - 1)) { // Not the last one, be attached with ","
				sqlStrBuf.append(aColumn.columnName + ",");
			} else { // the last one of column list
				sqlStrBuf.append(aColumn.columnName + ")");
			}
		}
		sqlStrBuf.append(" values(");

		for (i = 0; i < len; i++) {
			if (i < (len - 1)) { // Not the last one, be attached with ","
				sqlStrBuf.append("?,");
			} else { // the last one
				sqlStrBuf.append("?)");
			}
		}

		return sqlStrBuf.toString();
	}

	/**
	 * 更新表中的一条记录 dataMap 是TableColumn的columnName到Context的dataName的映射
	 * 
	 * @param context the EMP context
	 * @param tableDefine the table definition
	 * @param dataMap the map from column name to data name
	 * @param columnNames the column list to be updated
	 * @param condition the update condition
	 * @param conditionValues the values of the condition's parameters, bound after the set columns
	 * @param connection the database connection
	 */
	public void updateRecord(Context context, TableDefine tableDefine, HashMap dataMap,
			List columnNames, String condition, List conditionValues, Connection connection) throws EMPJDBCException {
		PreparedStatement state = null;

		String tableName = tableDefine.getTableName();
		try {
			int len = getColumnLength(tableDefine, columnNames);

			// 拼SQL语句
			String strSQL = getUpdateString(tableDefine, len, columnNames, condition);
			EMPLog.log(EMPConstance.EMP_JDBC, EMPLog.DEBUG, 0, "UPDATE SQL: " + strSQL);

			state = connection.prepareStatement(strSQL);

			TableColumn aColumn;
			for (int i = 0; i < len; i++) {
				aColumn = getColumnDefine(tableDefine, columnNames, i);

				Object obj = getColumnObject(context, aColumn, dataMap);

				if (obj != null) {
					EMPLog.log(EMPConstance.EMP_JDBC, EMPLog.DEBUG, 0, "Set column ["
							+ aColumn.columnName + "]'s value = " + obj);
					state.setObject(i + 1, obj);
				} else {
					EMPLog.log(EMPConstance.EMP_JDBC, EMPLog.DEBUG, 0, "Set column ["
							+ aColumn.columnName + "]'s value with null");
					state.setNull(i + 1, getTableColumnSQLType(tableDefine, aColumn.columnName,
							tableName, connection));
				}
			}
			// The first len placeholders belong to the SET clause, so condition parameters start
			// at len+1; with two set columns and "where ID=?", the ID value is bound at position
			// 3.
			setConditionValues(state, len + 1, conditionValues);
			state.execute();
			state.close();
		} catch (SQLException se) {
			EMPLog.log(EMPConstance.EMP_JDBC, EMPLog.ERROR, 0,
					"Failed to UPDATE record in table [" + tableName + "] due to SQLException !",
					se);
			throw new EMPJDBCException("Failed to UPDATE record in table [" + tableName
					+ "] due to SQLException !", se);
		} catch (EMPException ee) {
			EMPLog.log(EMPConstance.EMP_JDBC, EMPLog.ERROR, 0,
					"Failed to UPDATE record in table [" + tableName + "] !", ee);
			throw new EMPJDBCException("Failed to UPDATE record in table [" + tableName + "] !", ee);
		} finally {
			if (state != null) {
				try {
					state.close();
				} catch (SQLException ex) {
				}
			}
		}
	}

	/**
	 * For example, columns A and B with condition "where ID=?" give "update T set A=?, B=? where
	 * ID=?". The condition must carry its own WHERE keyword, and a null condition leaves no WHERE
	 * clause, so every row is updated.
	 */
	protected String getUpdateString(TableDefine tableDefine, int len, List columnNames,
			String condition) throws EMPJDBCException {

		String tableName = tableDefine.getTableName();
		StringBuffer strSQLBuf = new StringBuffer("update " + tableName + " set ");

		for (int i = 0; i < len; i++) {

			TableColumn aColumn = getColumnDefine(tableDefine, columnNames, i);

			if (i < (len - 1)) { // Not the last one, be attached with ","
				strSQLBuf.append(aColumn.columnName + "=?, ");
			} else { // the last one of update clause
				strSQLBuf.append(aColumn.columnName + "=?");
			}
		}
		if (condition == null)
			condition = "";
		else
			condition = " " + condition;
		strSQLBuf.append(condition);

		return strSQLBuf.toString();
	}

	/**
	 * 查询表中的一条记录的值，赋给Context中的dataName上
	 * 
	 * @param context The EMP context
	 * @param tableDefines The table definition
	 * @param columnNames The column list to be selected
	 * @param condition The select condition
	 * @param conditionValues The values of the condition's parameters
	 * @param connection The database connection
	 */
	public void retrieveRecord(Context context, List tableDefines, List columnNames,
			String condition, List conditionValues, Connection connection) throws RecordNotFoundException,
			EMPJDBCException {
		PreparedStatement state = null;

		// Comma-joined names of all tables, used only in log and exception messages here.
		String tableName = getTableNames(tableDefines);

		try {
			int len = getColumnLength(tableDefines, columnNames);

			// 拼SQL语句
			String strSQL = getSelectString(tableDefines, len, columnNames, condition);
			EMPLog.log(EMPConstance.EMP_JDBC, EMPLog.DEBUG, 0, "SELECT SQL: " + strSQL);

			state = connection.prepareStatement(strSQL);
			// The SELECT text has no placeholders of its own, so condition values start at
			// position 1.
			setConditionValues(state, 1, conditionValues);

			ResultSet rs = state.executeQuery();

			// after ResultSet in going, the data field in context will be obtained
			if (rs.next()) {
				TableColumn aColumn;
				for (int i = 0; i < len; i++) {
					aColumn = getColumnDefine(tableDefines, columnNames, i);

					// Values are read by position and trimmed, and a SQL NULL stays null; the
					// target field is the column definition's dataName, not a dataMap entry.
					String value = rs.getString(i + 1);
					value = (value == null) ? null : value.trim();
					EMPLog.log(EMPConstance.EMP_JDBC, EMPLog.DEBUG, 0, "Set dataField ["
							+ aColumn.dataName + "]'s value = " + value);
					context.setDataValue(aColumn.dataName, value);
				}
				rs.close();
				state.close();
			} else {
				rs.close();
				state.close();
				// Thrown inside the try so the first handler below logs it at debug level and
				// rethrows it unchanged, which lets callers tell "no row" apart from SQL failures.
				throw new RecordNotFoundException("No record found in table [" + tableName
						+ "] by condition [" + condition + "] !");
			}
		} catch (RecordNotFoundException re) {
			EMPLog.log(EMPConstance.EMP_JDBC, EMPLog.DEBUG, 0, "No record found in table ["
					+ tableName + "] by condition [" + condition + "] !", re);
			throw re;
		} catch (SQLException se) {
			EMPLog.log(EMPConstance.EMP_JDBC, EMPLog.ERROR, 0,
					"Failed to SELECT record in table [" + tableName + "] due to SQLException !",
					se);
			throw new EMPJDBCException("Failed to SELECT record in table [" + tableName
					+ "] due to SQLException !", se);
		} catch (EMPException ee) {
			EMPLog.log(EMPConstance.EMP_JDBC, EMPLog.ERROR, 0,
					"Failed to SELECT record in table [" + tableName + "] !", ee);
			throw new EMPJDBCException("Failed to SELECT record in table [" + tableName + "] !", ee);
		} finally {
			if (state != null) {
				try {
					state.close();
				} catch (SQLException ex) {
				}
			}
		}
	}

	/**
	 * Selects each column by getFullColumnName; with several definitions the FROM list is
	 * comma-joined, so any join predicate has to come from the condition text. With columns X and
	 * Y from T1 and T2 the result begins "select X,Y  from T1,T2".
	 */
	protected String getSelectString(List tableDefines, int len, List columnNames, String condition)
			throws EMPJDBCException {
		String tableNames = getTableNames(tableDefines);
		StringBuffer strSQLBuf = new StringBuffer("select ");

		for (int i = 0; i < len; i++) {
			TableColumn aColumn = getColumnDefine(tableDefines, columnNames, i);

			if (i < (len - 1)) { // Not the last one, be attached with ","
				strSQLBuf.append(aColumn.getFullColumnName() + ",");
			} else { // the last one of select clause
				strSQLBuf.append(aColumn.getFullColumnName() + " ");
			}
		}
		strSQLBuf.append(" from " + tableNames);
		if (condition == null)
			condition = "";
		else
			condition = " " + condition;
		strSQLBuf.append(condition);
		return strSQLBuf.toString();
	}

	/**
	 * 查询表中的记录的值，赋给Context中的dataName上
	 */
	public void retrieveRecords(Context context, List tableDefines, List columnNames,
			String condition, List conditionValues, String iCollName, Connection connection)
			throws RecordNotFoundException, EMPJDBCException {
		PreparedStatement state = null;

		String tableName = getTableNames(tableDefines);

		try {
			int len = getColumnLength(tableDefines, columnNames);

			// 拼SQL语句
			String strSQL = getSelectString(tableDefines, len, columnNames, condition);
			EMPLog.log(EMPConstance.EMP_JDBC, EMPLog.DEBUG, 0, "SELECT SQL: " + strSQL);

			state = connection.prepareStatement(strSQL);
			setConditionValues(state, 1, conditionValues);

			ResultSet rs = state.executeQuery();

			// after ResultSet in going, the data field in context will be obtained
			IndexedCollection iColl = (IndexedCollection) context.getDataElement(iCollName);
			KeyedCollection kColl = (KeyedCollection) iColl.getDataElement();
			// Cleared before filling, so earlier contents are dropped even when no row matches and
			// RecordNotFoundException follows.
			iColl.clear();
			int idx = 0;

			while (rs.next()) {
				// The clone is added before its fields are set; the collection holds that same
				// object, so later setDataValue calls show up in it.
				KeyedCollection akColl = kColl.clone();
				iColl.addDataElement(akColl);
				idx++;

				TableColumn aColumn;
				for (int i = 0; i < len; i++) {
					aColumn = getColumnDefine(tableDefines, columnNames, i);

					String value = rs.getString(i + 1);
					value = (value == null) ? null : value.trim();
					EMPLog.log(EMPConstance.EMP_JDBC, EMPLog.DEBUG, 0, "iColl [" + iCollName
							+ "] record [" + idx + "] Set dataField [" + aColumn.dataName
							+ "]'s value = " + value);
					akColl.setDataValue(aColumn.dataName, value);
				}
			}
			rs.close();
			state.close();
			// Checked only after the result set and statement are closed, so the not-found path
			// releases them too.
			if (idx == 0) {
				throw new RecordNotFoundException("No records found in table [" + tableName
						+ "] by condition [" + condition + "] !");
			}
		} catch (RecordNotFoundException re) {
			EMPLog.log(EMPConstance.EMP_JDBC, EMPLog.DEBUG, 0, "No records found in table ["
					+ tableName + "] by condition [" + condition + "] !", re);
			throw re;
		} catch (SQLException se) {
			EMPLog.log(EMPConstance.EMP_JDBC, EMPLog.ERROR, 0,
					"Failed to SELECT records in table [" + tableName + "] due to SQLException !",
					se);
			throw new EMPJDBCException("Failed to SELECT records in table [" + tableName
					+ "] due to SQLException !", se);
		} catch (EMPException ee) {
			EMPLog.log(EMPConstance.EMP_JDBC, EMPLog.ERROR, 0,
					"Failed to SELECT records in table [" + tableName + "] !", ee);
			throw new EMPJDBCException("Failed to SELECT records in table [" + tableName + "] !", ee);
		} finally {
			if (state != null) {
				try {
					state.close();
				} catch (SQLException ex) {
				}
			}
		}
	}

	/**
	 * 删除表记录
	 * 
	 * @param context The EMP context
	 * @param tableDefine The table definition
	 * @param condition The delete condition
	 * @param conditionValues The values of the condition's parameters
	 * @param connection The database connection
	 */
	public void deleteRecord(Context context, TableDefine tableDefine, String condition,
			List conditionValues, Connection connection) throws EMPJDBCException {
		PreparedStatement state = null;

		String tableName = tableDefine.getTableName();

		try {
			// 拼SQL语句
			String strSQL = getDeleteString(tableDefine, condition);

			EMPLog.log(EMPConstance.EMP_JDBC, EMPLog.DEBUG, 0, "DELETE SQL: " + strSQL);

			state = connection.prepareStatement(strSQL);
			setConditionValues(state, 1, conditionValues);
			// The affected-row count is ignored; deleting nothing is not an error here, unlike the
			// retrieve methods.
			state.executeUpdate();
			state.close();
		} catch (SQLException se) {
			EMPLog.log(EMPConstance.EMP_JDBC, EMPLog.ERROR, 0,
					"Failed to DELETE record in table [" + tableName + "] due to SQLException !",
					se);
			throw new EMPJDBCException("Failed to DELETE record in table [" + tableName
					+ "] due to SQLException !", se);
		} finally {
			if (state != null) {
				try {
					state.close();
				} catch (SQLException ex) {
				}
			}
		}
	}

	/**
	 * For example, condition "where ID=?" gives "delete from T where ID=?"; a null condition
	 * leaves no WHERE clause and deletes every row.
	 */
	protected String getDeleteString(TableDefine tableDefine, String condition)
			throws EMPJDBCException {

		String tableName = tableDefine.getTableName();
		StringBuffer strSQLBuf = new StringBuffer("delete from " + tableName);
		if (condition == null)
			condition = "";
		else
			condition = " " + condition;
		strSQLBuf.append(condition);

		return strSQLBuf.toString();
	}

	/**
	 * 分页查询表中的记录的值，赋给Context中的dataName上
	 */
	public void retrieveRecords(Context context, List tableDefines, List columnNames,
			String condition, List conditionValues, String iCollName, TableEnquiryInfo enquiryInfo,
			Connection connection, String tableSequenceColumn, int maxLine)
			throws RecordNotFoundException, EMPJDBCException {
		PreparedStatement state = null;
		String tableName = getTableNames(tableDefines);
		try {
			// Returning early leaves the collection, the keys and the maxLine context field
			// untouched.
			if (enquiryInfo.targetPage == enquiryInfo.currentPage) { // 目标页即当前页，无需查询
				return;
			}

			// Both keys are null only before the first successful page, so the row count and the
			// key column type are worked out once per paging sequence.
			if (isFirstPage(enquiryInfo))// 计算表格index总数
			{
				enquiryInfo.recordSize = getRecordsCount(tableDefines, condition, conditionValues, connection);
				String seqTableName = null;
				String seqColumnName = null;

				// select col from table 求主表的主键key进行判断
				if ((tableSequenceColumn.indexOf('.')) != -1) {
					seqTableName = tableSequenceColumn.substring(0, tableSequenceColumn.indexOf('.'));
					seqColumnName = tableSequenceColumn.substring(tableSequenceColumn.indexOf('.') + 1);
				} else {
					seqTableName = ((TableDefine) tableDefines.get(0)).getTableName();
					seqColumnName = tableSequenceColumn;

				}

				// Metadata keys are column names as the driver reports them, so seqColumnName must
				// match that spelling; if nothing matches, seqColumnType keeps its earlier value,
				// and getKey relies on it.
				HashMap aTableDataMetas = retrieveTableDataMeta(seqTableName, connection);
				if (aTableDataMetas != null) {
					ColumnDataMeta columnDataMeta = (ColumnDataMeta) aTableDataMetas
							.get(seqColumnName);
					if (columnDataMeta != null) {
						enquiryInfo.seqColumnType = columnDataMeta.getColumnType();
						System.out.println("enquiryInfo.seqColumnType"
								+ enquiryInfo.seqColumnType);
					}
				}

			}

			// Counts only the requested columns; an extra key column that getSelectString may
			// prepend is not included.
			int len = getColumnLength(tableDefines, columnNames);

			// 拼SQL语句
			String strSQL = getSelectString(tableDefines, len, tableSequenceColumn, columnNames,
					enquiryInfo, condition);

			EMPLog.log(EMPConstance.EMP_JDBC, EMPLog.DEBUG, 0, "SELECT SQL: " + strSQL);
			state = connection.prepareStatement(strSQL);
			// Only condition values are bound; the page key comparison is written into the SQL
			// text as a literal by getKey.
			setConditionValues(state, 1, conditionValues);

			ResultSet rs = state.executeQuery();

			IndexedCollection iColl = (IndexedCollection) context.getDataElement(iCollName);
			iColl.clear();

			// This template element itself receives each row's values and a clone of it is stored,
			// so after the call the template holds the last row's values.
			KeyedCollection kColl = (KeyedCollection) iColl.getDataElement();

			int idx = 0;
			String lastKey = null;
			int skipIdx = 0;
			// Rows to skip past the anchor key. For example, with maxLine 10, going from page 1 to
			// page 3 skips (3-1-1)*10 = 10 rows after page 1's lastKey; going from page 5 to page
			// 3 skips 10 rows in descending order below page 5's firstKey; adjacent pages skip
			// none.
			if (enquiryInfo.targetPage > enquiryInfo.currentPage) {
				skipIdx = (enquiryInfo.targetPage - enquiryInfo.currentPage - 1) * maxLine;
			} else {

				skipIdx = (enquiryInfo.currentPage - enquiryInfo.targetPage - 1) * maxLine;
			}

			// The return value of next() is not checked; if fewer rows remain than are skipped,
			// the loop below reads nothing and RecordNotFoundException follows.
			for (int i = 0; i < skipIdx; i++) {
				rs.next();

			}
			// 查找排序列在结果中的位置
			int seqidx = checkSeqCol(tableDefines, len, columnNames, tableSequenceColumn);
			// JDBC result columns are 1-based; for example, a key that is the third requested
			// column (seqidx 2) is read from column 3.
			int realseqidx = seqidx + 1;
			if (seqidx == -1) {
				realseqidx = 1;
			}

			while (rs.next()) {
				// firstKey is the key of the first row in fetch order, which is the page's last
				// row in display order when paging backwards.
				if (idx == 0)
					// 记录本页第一条的排序键
				{
					String value = rs.getString(realseqidx);
					value = (value == null) ? null : value.trim();
					enquiryInfo.firstKey = value;
				}

				int count = 0;
				// With a prepended key column the loop covers len+1 positions and skips position
				// 0; for len 3, result columns 2 to 4 fill requested columns 0 to 2 through count.
				for (int i = 0; i < len + (seqidx == -1 ? 1 : 0); i++) {
					if ((seqidx == -1) && (i == 0)) {
						continue;

					}

					TableColumn aColumn = getColumnDefine(tableDefines, columnNames, count);

					String value = rs.getString(i + 1);
					value = (value == null) ? null : value.trim();
					EMPLog.log(EMPConstance.EMP_JDBC, EMPLog.DEBUG, 0, "iColl [" + iCollName
							+ "] record [" + idx + "] Set dataField [" + aColumn.dataName
							+ "]'s value = " + value);
					kColl.setDataValue(aColumn.dataName, value);
					count++;
				}

				iColl.addDataElement(kColl.clone());
				// Updated on every row, so after the loop it holds the key of the last row
				// fetched.
				lastKey = rs.getString(realseqidx);
				lastKey = (lastKey == null) ? null : lastKey.trim();
				idx++;

				// A maxLine of zero or less never equals idx after the increment, so then every
				// remaining row is read.
				if (idx == maxLine) {

					break;

				}

			}

			rs.close();
			state.close();
			// Thrown before currentPage is advanced, although recordSize and seqColumnType may
			// already have been set for a first page.
			if (idx == 0) {
				throw new RecordNotFoundException("No records found in table [" + tableName
						+ "] by condition [" + condition + "] !");
			}
			// 往回翻页时结果为倒序，需反转顺序

			if (enquiryInfo.targetPage < enquiryInfo.currentPage) {

				// A backward query fetches in reverse key order, so the two keys are swapped to
				// keep firstKey and lastKey as the page's table-order ends.
				enquiryInfo.lastKey = enquiryInfo.firstKey; // last 和first 是在表中的位置但不是IdXColl中的位置
				enquiryInfo.firstKey = lastKey; // last 和first 是在表中的位置但不是IdXColl中的位置
				// Reverses the list in place; for [c,b,a], i=1 appends b and removes index 1
				// giving [c,a,b], then i=0 appends c and removes index 0 giving [a,b,c].
				for (int i = iColl.size() - 2; i >= 0; i--) {

					KeyedCollection aKColl = (KeyedCollection) iColl.get(i);
					iColl.addDataElement(aKColl.clone());
					iColl.remove(i);
				}
			} else // 下翻
			{
				enquiryInfo.lastKey = lastKey;
			}

			// Advanced only after a page was read, so a failed or empty fetch leaves the caller on
			// the old page.
			enquiryInfo.currentPage = enquiryInfo.targetPage;
			// 添加maxline;
			try {
				// Publishes the page size to the Context; setDataValue throws
				// ObjectNotFoundException when the field is absent, and the field is then created.
				context.setDataValue("maxLine", String.valueOf(maxLine));

			} catch (ObjectNotFoundException e) {
				context.addDataField("maxLine", String.valueOf(maxLine));
			}

		}

		catch (RecordNotFoundException re) {
			EMPLog.log(EMPConstance.EMP_JDBC, EMPLog.DEBUG, 0, "No records found in table ["
					+ tableName + "] by condition [" + condition + "] !", re);
			throw re;
		} catch (SQLException se) {
			EMPLog.log(EMPConstance.EMP_JDBC, EMPLog.ERROR, 0,
					"Failed to SELECT records in table [" + tableName + "] due to SQLException !",
					se);
			throw new EMPJDBCException("Failed to SELECT records in table [" + tableName
					+ "] due to SQLException !", se);
		} catch (EMPException ee) {
			EMPLog.log(EMPConstance.EMP_JDBC, EMPLog.ERROR, 0,
					"Failed to SELECT records in table [" + tableName + "] !", ee);
			throw new EMPJDBCException("Failed to SELECT records in table [" + tableName + "] !", ee);
		} finally {
			if (state != null) {
				try {
					state.close();
				} catch (SQLException ex) {
				}
			}
		}
	}

	/**
	 * Uses the same table list, condition and values as the page query, so recordSize counts the
	 * matching rows; it returns 0 if no row comes back, and finally closes the statement even on
	 * failure.
	 */
	protected int getRecordsCount(List tableDefines, String condition, List conditionValues, Connection connection)
			throws SQLException {
		String tableName = getTableNames(tableDefines);

		StringBuffer strSQLBuf = new StringBuffer("select count(*) from ");

		strSQLBuf.append(tableName);

		if (condition != null) {
			strSQLBuf.append(" ").append(condition);
		}

		PreparedStatement state = connection.prepareStatement(strSQLBuf.toString());
		try {
		setConditionValues(state, 1, conditionValues);
		ResultSet rs1 = state.executeQuery();

		int recordSize = 0;

		if (rs1.next()) {

			recordSize = rs1.getInt(1);
		}
		rs1.close();

		return recordSize;
		} finally {
		state.close();
		}

	}

	/**
	 * 从firstIndex起按顺序绑定条件中各参数的值, values为null时不绑定
	 */
	protected static void setConditionValues(PreparedStatement state, int firstIndex, List values)
			throws SQLException {
		// Binds values in list order from firstIndex; for example, firstIndex 3 and [x, y] bind
		// positions 3 and 4, and an empty list binds nothing.
		if (values == null)
			return;
		for (int i = 0; i < values.size(); i++)
			state.setObject(firstIndex + i, values.get(i));
	}

	protected String getSelectString(List tableDefines, int len, String tableSequenceColumn,
			List columnNames, TableEnquiryInfo enquiryInfo, String condition)
			throws EMPJDBCException {
		String tableName = getTableNames(tableDefines);

		StringBuffer strSQLBuf = new StringBuffer("select ");

		// When the key column is not among the requested columns (-1), it is prepended so the key
		// can always be read; i is then reused as the loop index.
		int i = checkSeqCol(tableDefines, len, columnNames, tableSequenceColumn);

		if (i == -1) {
			strSQLBuf.append(tableSequenceColumn + ",");
		}

		for (i = 0; i < len; i++) {
			TableColumn aColumn = getColumnDefine(tableDefines, columnNames, i);

			if (i < (len - 1)) { // Not the last one, be attached with ","
				strSQLBuf.append(aColumn.getFullColumnName() + ",");
			} else { // the last one of select clause
				strSQLBuf.append(aColumn.getFullColumnName() + " ");
			}
		}
		strSQLBuf.append(" from " + tableName);

		String appendConditon = "";
		// In PAGEDOWN mode, moving forward selects keys above lastKey in ascending order and
		// moving back selects keys below firstKey in descending order; the other mode flips both
		// the comparison and the direction. For example, PAGEDOWN from page 1 to 2 with a numeric
		// lastKey of 100 gives "ID>100 order by ID".
		if (enquiryInfo.pageMode == TableEnquiryInfo.PAGEDOWN) {
			if (!isFirstPage(enquiryInfo)) {
				if (enquiryInfo.targetPage > enquiryInfo.currentPage) {
					appendConditon = tableSequenceColumn + ">"
							+ getKey(enquiryInfo, enquiryInfo.lastKey);

				} else {
					appendConditon = tableSequenceColumn + "<"
							+ getKey(enquiryInfo, enquiryInfo.firstKey);
				}
			}
			if (enquiryInfo.targetPage > enquiryInfo.currentPage) {

				appendConditon += " order by " + tableSequenceColumn;

			} else {
				appendConditon += " order by " + tableSequenceColumn + " desc";

			}

		} else {
			if (!isFirstPage(enquiryInfo)) {
				if (enquiryInfo.targetPage > enquiryInfo.currentPage) {
					appendConditon = tableSequenceColumn + "<"
							+ getKey(enquiryInfo, enquiryInfo.lastKey);

				} else {
					appendConditon = tableSequenceColumn + ">"
							+ getKey(enquiryInfo, enquiryInfo.firstKey);
				}
			}
			if (enquiryInfo.targetPage > enquiryInfo.currentPage) {

				appendConditon += " order by " + tableSequenceColumn + " desc";

			} else {
				appendConditon += " order by " + tableSequenceColumn;

			}
		}

		// The condition is expected to be a WHERE clause that can take " and " plus the key
		// comparison; for example, "where A=?" gives "where A=? and ID>100 order by ID", and on
		// the first page "where A=? order by ID".
		if (condition != null) {
			strSQLBuf.append(" ").append(condition);

			if (!isFirstPage(enquiryInfo))
				strSQLBuf.append(" and ");
			strSQLBuf.append(appendConditon);

		} else {
			// appendConditon always ends with an ORDER BY, so this branch always runs; it adds "
			// where " only when a key comparison is present.
			if (appendConditon != null && appendConditon.length() > 0) {
				if (!isFirstPage(enquiryInfo))
					strSQLBuf.append(" where ");

				strSQLBuf.append(appendConditon);
			}
		}

		return strSQLBuf.toString();
	}

	/**
	 * 获取表中指定列的类型
	 */
	protected int getTableColumnSQLType(TableDefine tableDefine, String columnName,
			String tableName, Connection connection) {
		// Metadata is cached per table name in the TableDefine's map; a failed read is not cached,
		// so it is tried again on the next call.
		HashMap tableColumnDataMetas = tableDefine.getTableColumnDataMetas();
		HashMap aTableDataMetas = (HashMap) tableColumnDataMetas.get(tableName);

		if (aTableDataMetas == null) {
			aTableDataMetas = retrieveTableDataMeta(tableName, connection);

			if (aTableDataMetas != null)
				tableColumnDataMetas.put(tableName, aTableDataMetas);
		}
		if (aTableDataMetas == null)
			return -1;

		ColumnDataMeta columnDataMeta = (ColumnDataMeta) aTableDataMetas.get(columnName);
		if (columnDataMeta != null)
			return columnDataMeta.getColumnType();
		else
			return -1;
	}

	/**
	 * 获取表的元数据
	 */
	protected HashMap retrieveTableDataMeta(String tableName, Connection connection) {
		// "Where 1=0" matches no row but still returns result set metadata, from which each
		// column's name, type name and JDBC type are read; any exception gives null.
		Statement state = null;
		try {
			HashMap tableColumns = new HashMap();
			String strSQL = "Select * from " + tableName + " Where 1=0";
			state = connection.createStatement();
			ResultSet rs = state.executeQuery(strSQL);

			ResultSetMetaData metaData = rs.getMetaData();

			for (int i = 0; i < metaData.getColumnCount(); i++) {
				String columnName = metaData.getColumnName(i + 1);
				String columnTypeName = metaData.getColumnTypeName(i + 1);
				int columnType = metaData.getColumnType(i + 1);

				ColumnDataMeta columnDataMeta = new ColumnDataMeta(columnName, columnTypeName,
						columnType);
				tableColumns.put(columnName, columnDataMeta);
			}
			rs.close();
			state.close();
			return tableColumns;
		} catch (Exception e) {
			return null;
		} finally {
			if (state != null)
				try {
					state.close();
				} catch (SQLException e) {}
		}
	}

	/**
	 * The dataMap entry for the column name overrides the column's own dataName; any exception
	 * from the Context lookup is swallowed and leaves the value null, and validateType then
	 * decides whether that value is accepted.
	 */
	protected Object getColumnObject(Context context, TableColumn column, HashMap dataMap)
			throws EMPException {
		Object obj = null;

		try {
			String dataName = (String) dataMap.get(column.columnName);
			if (dataName == null) // 若没指定，则采用列定义中的dataName
				dataName = column.dataName;
			obj = context.getDataValue(dataName);
		} catch (Exception e) {

		}

		if (!column.validateType(obj)) {
			throw new EMPException("Data type is not identical: ColumnName=" + column.columnName
					+ ",dataName=" + column.dataName + ",dataValue=" + obj);
		}

		String tempValue = (obj == null) ? "null" : obj.toString();
		EMPLog.log(EMPConstance.EMP_FLOW, EMPLog.INFO, 0, "The column data is [" + column.columnName
				+ "] = " + tempValue, null);

		return obj;
	}

	/**
	 * With an empty columnNames list the index is positional into the defined columns; otherwise
	 * the name matches either the full or the plain column name, and the first match wins.
	 */
	protected TableColumn getColumnDefine(TableDefine tableDefine, List columnNames, int index)
			throws EMPJDBCException {
		List columns = tableDefine.getColumns();

		if (columnNames.isEmpty()) {
			return (TableColumn) columns.get(index);

		} else {
			String columnName = (String) columnNames.get(index);

			for (int i = 0; i < columns.size(); i++) {
				TableColumn column = (TableColumn) columns.get(i);
				if (column.getFullColumnName().equals(columnName)
						|| column.columnName.equals(columnName))
					return column;
			}
			EMPLog.log(EMPConstance.EMP_JDBC, EMPLog.ERROR, 0, "Column [" + columnName
					+ "] not exist in table [" + tableDefine.getSchema() + "."
					+ tableDefine.getName() + "] !");

			throw new EMPJDBCException("Column [" + columnName + "] not exist in table ["
					+ tableDefine.getSchema() + "." + tableDefine.getName() + "] !");

		}

	}

	/**
	 * Searches the columns of all definitions, concatenated in list order; getAllColumns builds a
	 * new list on every call.
	 */
	protected TableColumn getColumnDefine(List tableDefines, List columnNames, int index)
			throws EMPJDBCException {
		List columns = getAllColumns(tableDefines);

		if (columnNames.isEmpty()) {
			return (TableColumn) columns.get(index);

		} else {
			String columnName = (String) columnNames.get(index);

			for (int i = 0; i < columns.size(); i++) {
				TableColumn column = (TableColumn) columns.get(i);
				if (column.getFullColumnName().equals(columnName)
						|| column.columnName.equals(columnName))
					return column;
			}

			EMPLog.log(EMPConstance.EMP_JDBC, EMPLog.ERROR, 0, "Column [" + columnName
					+ "] not exist in table [" + getTableNames(tableDefines) + "] !");

			throw new EMPJDBCException("Column [" + columnName + "] not exist in table ["
					+ getTableNames(tableDefines) + "] !");

		}

	}

	/**
	 * An empty name list means every defined column.
	 */
	protected int getColumnLength(TableDefine tableDefine, List columnNames) {
		if (columnNames.isEmpty()) {
			return tableDefine.getColumns().size();
		} else {
			return columnNames.size();
		}
	}

	/**
	 * With no names, the count is the sum of the column counts of all definitions, matching the
	 * positional indexing in getColumnDefine.
	 */
	protected int getColumnLength(List tableDefines, List columnNames) {
		if (columnNames.isEmpty()) {

			int total = 0;
			for (int i = 0; i < tableDefines.size(); i++) {
				TableDefine aDefine = (TableDefine) tableDefines.get(i);
				total += aDefine.getColumns().size();

			}
			return total;
		} else {
			return columnNames.size();
		}
	}

	/**
	 * For example, definitions for T1 and T2 give "T1,T2"; the list must not be empty, since
	 * charAt(-1) would then throw.
	 */
	protected String getTableNames(List tableDefines) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < tableDefines.size(); i++) {
			TableDefine aDefine = (TableDefine) tableDefines.get(i);
			sb.append(aDefine.getTableName()).append(",");
		}

		if (sb.charAt(sb.length() - 1) == ',') {
			sb.deleteCharAt(sb.length() - 1);
		}
		return sb.toString();
	}

	protected List getAllColumns(List tableDefines) {
		List columns = new ArrayList();

		for (int i = 0; i < tableDefines.size(); i++) {
			TableDefine aDefine = (TableDefine) tableDefines.get(i);
			List aColumns = aDefine.getColumns();
			columns.addAll(aColumns);

		}

		return columns;
	}

	/**
	 * Returns the zero-based index of the first requested column whose full or plain name equals
	 * tableSequenceColumn, or -1 when none does; for example, with columns A, ID and B and key
	 * "ID", it returns 1.
	 */
	protected int checkSeqCol(List tableDefines, int len, List columnNames,
			String tableSequenceColumn) throws EMPJDBCException {
		int i = 0;

		for (i = 0; i < len; i++) {
			TableColumn aColumn = getColumnDefine(tableDefines, columnNames, i);

			if ((aColumn.getFullColumnName().equals(tableSequenceColumn))
					|| aColumn.columnName.equals(tableSequenceColumn)) {
				break;
			}

		}
		if (i == len) {
			return -1;
		}
		return i;
	}

	/**
	 * Both keys stay null until a page has been read, so a fresh TableEnquiryInfo starts at the
	 * first page.
	 */
	protected boolean isFirstPage(TableEnquiryInfo enquiryInfo) {
		if ((enquiryInfo.firstKey == null) && (enquiryInfo.lastKey == null)) {
			return true;
		}

		return false;
	}

	/**
	 * Turns a key into SQL literal text. Character, date and time types are always quoted with
	 * single quotes doubled, so O'Brien becomes 'O''Brien'; for other types, a value BigDecimal
	 * can parse, such as 100, is inlined bare, and anything else, such as 12a, is quoted.
	 */
	protected String getKey(TableEnquiryInfo enquiryInfo, String key) {
		System.out.println(enquiryInfo.seqColumnType);
		if ((enquiryInfo.seqColumnType == Types.CHAR)
				|| (enquiryInfo.seqColumnType == Types.VARCHAR)
				|| (enquiryInfo.seqColumnType == Types.LONGVARCHAR)
				|| (enquiryInfo.seqColumnType == Types.DATE)
				|| (enquiryInfo.seqColumnType == Types.TIME)) {
			// 字符型键值中的单引号需转义
			String escapedKey = (key == null) ? null : key.replace("'", "''");
			return ("'" + escapedKey + "'");

		} else {
			if (key == null || isNumericLiteral(key)) {
				return key;
			}
			return ("'" + key.replace("'", "''") + "'");

		}
	}

	/**
	 * Accepts anything the BigDecimal constructor parses, such as -3.2 or 1E5; empty or
	 * non-numeric text throws NumberFormatException and gives false.
	 */
	private static boolean isNumericLiteral(String value) {
		try {
			new BigDecimal(value);
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	public boolean isAlarmOpened() {
		return alarmOpened;
	}

	public void setAlarmOpened(boolean notifyDo) {
		this.alarmOpened = notifyDo;
	}

	public int getAlarmResponseTime() {
		return alarmResponseTime;
	}

	public void setAlarmResponseTime(int notifyInterval) {
		this.alarmResponseTime = notifyInterval;
	}

	public AccessInfo getAccessInfo() {
		return accessInfo;
	}

	/**
	 * Empty; the service's state comes only from its field initialisers and setters.
	 */
	public void initialize() {

	}

	/**
	 * Delegates to the shared accessInfo; pairs with endAccess below.
	 */
	public void newAccess() {
		accessInfo.newAccess();
	}

	/**
	 * Passes the caller-supplied end time straight to accessInfo.
	 */
	public void endAccess(long endTime) {
		accessInfo.endAccess(endTime);
	}

}
