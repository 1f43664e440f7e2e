/*
 * Runs one table operation chosen by op against tables described by TableDefine services, all
 * looked up by name in the Context on each call. execute resolves the DataSource, TableService and
 * TableDefines, then parses the column list, the column-to-data mapping and the condition into SQL
 * text plus bound values. It dispatches to the matching TableService method and, for page enquiry,
 * copies paging state in from the context and back out afterwards. It returns "0" on success or
 * "2" when the service reports no record, and brackets each call with newAccess/endAccess plus a
 * timing log and an optional slow-call JMX warning.
 */
package com.obmerex.emp.jdbc.table;

import com.obmerex.emp.core.Context;
import com.obmerex.emp.core.EMPConstance;
import com.obmerex.emp.core.EMPException;
import com.obmerex.emp.flow.EMPAction;
import com.obmerex.emp.jdbc.ConnectionManager;
import com.obmerex.emp.jdbc.EMPJDBCException;
import com.obmerex.emp.jdbc.RecordNotFoundException;
import com.obmerex.emp.jmx.support.EMPJMXManager;
import com.obmerex.emp.log.EMPLog;
import com.obmerex.emp.transaction.EMPTransactionDef;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.StringTokenizer;

import javax.sql.DataSource;

/**
 * <p>
 * <b>TableAction 提供动作来对符合标准的数据表进行基本的增、删、查、改。</b>
 * </p>
 * 
 * <ul>
 * <li>op：操作类型: "update", "enquiry", "pageEnquiry", "retrieve", "delete", "insert".
 * <li>dataSource：数据源名称.
 * <li>tableService：操作数据表对应的TableService名称.
 * <li>tableDefine：数据表对应的TableDefine名称, 多个用";"分隔.
 * <li>dataMapping：字段与上下文数据名的映射.
 * <li>columns：要操作的字段列表, 多个字段用";"分隔.
 * <li>condition：数据表的查询条件, 可以引用上下文数据.
 * <li>collName：查询数据库的结果数据集集合的名称.
 * <li>tableSequenceColumn：分页查询所用的序列字段.
 * <li>maxLine：分页查询每页的最大行数.
 * </ul>
 */
public class TableAction extends EMPAction {

	/**
	 * Codes stored in op by setOp and matched by the switch in execute.
	 */
	public static final int TABLE_UPDATE = 0;

	public static final int TABLE_ENQUIRY = 1;

	public static final int TABLE_PAGE_ENQUIRY = 2;

	public static final int TABLE_RETRIEVE = 3;

	public static final int TABLE_DELETE = 4;

	public static final int TABLE_INSERT = 5;

	/**
	 * Stays TABLE_UPDATE unless setOp receives one of its six recognised strings.
	 */
	private int op = TABLE_UPDATE;

	private String conditionStr;

	private String iCollName;

	private String columnsStr;

	private String dataMapStr;

	/**
	 * Read only by the page enquiry branch, where it is checked before use.
	 */
	private String tableSequenceColumn;

	/**
	 * Kept as text and parsed per call; a parsed value of 0 or less becomes 10 rows per page.
	 */
	private String maxLine;

	private String dataSourceName = null;

	private String tableServiceName = null;

	/**
	 * A single service name for insert, update and delete; a ";"-separated list for enquiry, page
	 * enquiry and retrieve.
	 */
	private String tableDefineName = null;

	private int trxType = EMPTransactionDef.TRX_REQUIRED;

	/**
	 * 执行方法实现.
	 * 
	 * @param context
	 *            interface.Context
	 * @return java.lang.String
	 */
	@Override
	public String execute(Context context) throws EMPException {
		// Taken before the service lookups, so the logged time also covers lookup, connection
		// acquisition and string parsing.
		long beginTime = System.currentTimeMillis();
		// check param
		checkParamNull("dataSource", dataSourceName);
		checkParamNull("tableService", tableServiceName);
		checkParamNull("tableDefine", tableDefineName);
		DataSource dataSource = null;
		TableService tableService = null;
		TableDefine tableDefine = null;
		List tableDefines = null;
		dataSource = (DataSource) context.getService(dataSourceName);
		if (dataSource == null)
			throw new EMPException("DataSource [" + dataSourceName + "] not found for TableAction [" + getFullName() + "]!");
		tableService = (TableService) context.getService(tableServiceName);
		if (tableService == null)
			throw new EMPException("TableService [" + tableServiceName + "] not found for TableAction [" + getFullName() + "]!");
		// Write operations look up tableDefineName whole as one service name, so a ";" list here
		// is not split.
		if (op == TABLE_INSERT || op == TABLE_UPDATE || op == TABLE_DELETE) {
			tableDefine = (TableDefine) context.getService(tableDefineName);
			if (tableDefine == null)
				throw new EMPException("TableDefine [" + tableDefineName + "] not found for TableAction [" + getFullName() + "]!");
		} else {
			tableDefines = new ArrayList();
			// StringTokenizer skips empty tokens, so "a;;b;" yields only a and b, in order.
			StringTokenizer defines = new StringTokenizer(tableDefineName, ";");
			while (defines.hasMoreTokens()) {
				String aDefineName = (String) defines.nextElement();
				tableDefine = (TableDefine) context.getService(aDefineName);
				if (tableDefine == null)
					throw new EMPException("TableDefine [" + aDefineName + "] not found for TableAction [" + getFullName() + "]!");
				tableDefines.add(tableDefine);
			}
		}
		Connection connection = null;
		// Stays 0 if anything fails before the success path measures it, so endAccess then
		// receives 0.
		long timeCost = 0;
		try {
			// Inside the try, so the finally block calls endAccess even when newAccess or
			// connection acquisition throws.
			tableService.newAccess();
			
			connection = ConnectionManager.getConnection(dataSource);
			HashMap dataMap = parseDataMapping(dataMapStr);
			List columnNames = parseColumsStr(columnsStr);
			List conditionValues = new ArrayList();
			// conditionValues is filled in the same order as the "?" markers in the returned
			// condition.
			String condition = parseConditionStr(context, conditionStr, conditionValues);
			switch (op) {
				case TABLE_UPDATE:
					tableService.updateRecord(context, tableDefine, dataMap, columnNames, condition, conditionValues, connection);
					break;
				case TABLE_ENQUIRY:
					tableService.retrieveRecords(context, tableDefines, columnNames, condition, conditionValues, iCollName, connection);
					break;
				case TABLE_PAGE_ENQUIRY: {
					checkParamNull("tableSequenceColumn", tableSequenceColumn);
					// A non-numeric value raises NumberFormatException, which the generic catch
					// wraps in an EMPException.
					int maxLineInt = Integer.parseInt((String) getParamValue(context, "maxLine", maxLine, true));
					if (maxLineInt <= 0)
						maxLineInt = 10;
					TableEnquiryInfo enquiryInfo = new TableEnquiryInfo();
					// Defaults when the context holds no usable value: no keys, PAGEDOWN,
					// recordSize -1, currentPage 0, targetPage 1, seqColumnType 0.
					enquiryInfo.firstKey = getTableEnquiryInfo(context, "firstKey", null);
					enquiryInfo.lastKey = getTableEnquiryInfo(context, "lastKey", null);
					enquiryInfo.pageMode = Integer.parseInt(getTableEnquiryInfo(context, "pageMode", Integer.toString(TableEnquiryInfo.PAGEDOWN)));
					enquiryInfo.recordSize = Integer.parseInt(getTableEnquiryInfo(context, "recordSize", Integer.toString(-1)));
					enquiryInfo.currentPage = Integer.parseInt(getTableEnquiryInfo(context, "currentPage", Integer.toString(0)));
					enquiryInfo.targetPage = Integer.parseInt(getTableEnquiryInfo(context, "targetPage", Integer.toString(1)));
					enquiryInfo.seqColumnType = Integer.parseInt(getTableEnquiryInfo(context, "seqColumnType", Integer.toString(0)));
					// The service updates enquiryInfo in place; its fields are then copied back,
					// except pageMode, so the next call reading these names continues from the new
					// position.
					tableService.retrieveRecords(context, tableDefines, columnNames, condition, conditionValues, iCollName, enquiryInfo, connection, tableSequenceColumn, maxLineInt);
					context.setDataValue("firstKey", enquiryInfo.firstKey);
					context.setDataValue("lastKey", enquiryInfo.lastKey);
					context.setDataValue("recordSize", String.valueOf(enquiryInfo.recordSize));
					context.setDataValue("currentPage", String.valueOf(enquiryInfo.currentPage));
					context.setDataValue("targetPage", String.valueOf(enquiryInfo.targetPage));
					context.setDataValue("seqColumnType", String.valueOf(enquiryInfo.seqColumnType));
					break;
				}
				case TABLE_RETRIEVE:
					tableService.retrieveRecord(context, tableDefines, columnNames, condition, conditionValues, connection);
					break;
				case TABLE_DELETE:
					tableService.deleteRecord(context, tableDefine, condition, conditionValues, connection);
					break;
				case TABLE_INSERT:
					tableService.addRecord(context, tableDefine, dataMap, columnNames, connection);
					break;
			}

			timeCost = System.currentTimeMillis() - beginTime;
			EMPLog.log(EMPConstance.EMP_TIME_CONSUMING, EMPLog.INFO, 0, "The TableService:" + tableDefineName + ",times=" + timeCost, null);

			// Reached only on success; the warning needs both the elapsed time above the threshold
			// and alarmOpened set.
			if (timeCost > tableService.getAlarmResponseTime() && tableService.alarmOpened) {
				StringBuffer buf = new StringBuffer("Warnning!!! Table execute time=" + timeCost + " over(>) " + tableService.getAlarmResponseTime());

				buf.append("\nTableName=");
				buf.append(tableDefineName);
				buf.append(" actionType=");
				buf.append(trxType);

				// Any failure sending the notification is swallowed, so a completed operation is
				// still reported as success.
				try {
					EMPJMXManager.sendLogNotification(tableService, tableService.getName(), "WARNING", buf.toString());
				} catch (Exception ex) {
				}
			}
		} catch (RecordNotFoundException e) {
			// The finally block still runs, releasing the connection and calling endAccess with
			// timeCost 0.
			return "2";
		} catch (EMPJDBCException je) {
			// Rethrown as is so the JDBC-specific type reaches the caller; any other exception is
			// wrapped in an EMPException.
			throw je;
		} catch (Exception e) {
			throw new EMPException(e);
		} finally {
			// connection is non-null only if acquisition succeeded, so nothing is released after a
			// failed getConnection.
			if (connection != null)
				ConnectionManager.releaseConnection(dataSource, connection);
			tableService.endAccess(timeCost);
		}
		return "0";
	}

	/**
	 * 得到操作类型，操作类型详细情况如下：
	 * <ul>
	 * <li><code>1. TABLE_UPDATE </code>: 更新操作
	 * <li><code>2. TABLE_ENQUIRY </code>: 查询操作
	 * <li><code>TABLE_PAGE_ENQUIRY </code>: 分页查询操作
	 * <li><code>3. TABLE_RETRIEVE </code>: 记录检索操作
	 * <li><code>4. TABLE_DELETE </code>: 删除操作
	 * <li><code>5. TABLE_INSERT </code>: 添加操作
	 * </ul>
	 * 
	 * @return op 操作类型.
	 */
	public int getOp() {
		return op;
	}

	/**
	 * 设置操作类型，默认为"update"更新方式，可选如下：
	 * <ul>
	 * <li><code>1. "update" </code>: 更新方式
	 * <li><code>2. "enquiry" </code>: 查询方式
	 * <li><code>3. "pageEnquiry" </code>: 分页查询方式
	 * <li><code>4. "retrieve" </code>: 读取方式
	 * <li><code>5. "delete" </code>: 删除方式
	 * <li><code>6. "insert" </code>: 插入方式
	 * </ul>
	 * 
	 * @param value
	 *            操作类型
	 */
	public void setOp(String value) {
		// null or unrecognised values leave op unchanged.
		if ("update".equals(value)) {
			this.op = TABLE_UPDATE;
		} else if ("enquiry".equals(value)) {
			this.op = TABLE_ENQUIRY;
		} else if ("pageEnquiry".equals(value)) {
			this.op = TABLE_PAGE_ENQUIRY;
		} else if ("retrieve".equals(value)) {
			op = TABLE_RETRIEVE;
		} else if ("delete".equals(value)) {
			op = TABLE_DELETE;
		} else if ("insert".equals(value)) {
			this.op = TABLE_INSERT;
		}
	}

	/**
	 * 设置操作字段列表, 多个字段使用";"分隔.
	 * 
	 * @param columns
	 *            操作字段列表字符串
	 */
	public void setColumns(String columns) {
		this.columnsStr = columns;
	}

	/**
	 * 设置操作条件字符串, 可以引用上下文数据.
	 * 
	 * @param condition
	 *            操作条件字符串
	 */
	public void setCondition(String condition) {
		this.conditionStr = condition;
	}

	/**
	 * 设置不同操作类型所操作参数在上下文中被接收的名称. 按操作类型的不同，name具有不同含义，详细如下：
	 * <ul>
	 * <li><code>1. update </code>: 可为Row形式，也可为上下文中定义的数组
	 * <li><code>2. enquiry </code>: 集合类型，如果可为空，则认为上下文字段名与字段名列表相同.
	 * <li><code>3. retriever </code>：忽略，retried值强行赋在上下文同名字段中.
	 * <li><code>4. delete </code>：忽略, 无返回值.
	 * <li><code>5. insert </code>：忽略, 无返回值.
	 * </ul>
	 * 
	 * @param collName
	 *            集合的名称
	 */
	public void setICollName(String collName) {
		iCollName = collName;
	}

	/**
	 * 设置数据映射, 形式为：
	 * <pre>
	 * 字段1 : 上下文字段名 ; 字段2 : 上下文字段名 ; ……; 字段n : 上下文字段名;
	 * </pre>
	 * 格式：[字段名:上下文字段名;……字段n:上下文字段名]N组
	 * 
	 * @param dataMapStr
	 *            映射字符串
	 */
	public void setDataMapping(String dataMapStr) {
		this.dataMapStr = dataMapStr;
	}

	/**
	 * 设置数据源.
	 * 设置数据源名称.
	 * 
	 * @param dataSourceName
	 *            数据源名称
	 */
	public void setDataSource(String dataSourceName) {
		this.dataSourceName = dataSourceName;
	}

	/**
	 * 设置TableService.
	 * 设置TableService名称.
	 * 
	 * @param tableServiceName
	 *            TableService
	 */
	public void setTableService(String tableServiceName) {
		this.tableServiceName = tableServiceName;
	}

	/**
	 * 设置TableDefine名称, 多个名称使用";"分隔.
	 * 
	 * @param tableDefineName
	 *            TableDefine名称
	 */
	public void setTableDefine(String tableDefineName) {
		this.tableDefineName = tableDefineName;
	}

	/**
	 * 设置事务类型，缺省为EMPTransactionDef.TRX_REQUIRED事务类型，类型支持如下：
	 * <ul>
	 * <li><code>1. TRX_REQUIRED </code>: 基于之前有事务则在所属事务上进行
	 * <li><code>2. TRX_REQUIRE_NEW </code>: 会将之前事务挂起，结束本次业务，然后恢复之前事务
	 * </ul>
	 * 
	 * @param value
	 * @see EMPTransactionDef
	 */
	public void setTransactionType(String value) {
		// Any other value, including null, keeps the current transaction type.
		if ("TRX_REQUIRED".equals(value)) {
			trxType = EMPTransactionDef.TRX_REQUIRED;
		} else if ("TRX_REQUIRE_NEW".equals(value)) {
			trxType = EMPTransactionDef.TRX_REQUIRE_NEW;
		}
	}

	/**
	 * 返回事务类型.
	 */
	@Override
	public EMPTransactionDef getTransactionDef() {
		return new EMPTransactionDef(trxType);
	}

	/**
	 * Returns defaultValue for a null or blank value; when reading the name throws EMPException it
	 * first adds the field with defaultValue, which the page enquiry's later setDataValue calls
	 * then write to. A non-String value fails the cast with an exception this method does not
	 * catch.
	 */
	protected String getTableEnquiryInfo(Context context, String dataName, String defaultValue) throws EMPException {
		String dataValue;
		try {
			dataValue = (String) context.getDataValue(dataName);
			if (dataValue == null || dataValue.trim().length() == 0) {
				return defaultValue;
			}
		} catch (EMPException ee) {
			context.addDataField(dataName, defaultValue);
			return defaultValue;
		}

		return dataValue;
	}

	/**
	 * Analysis of Conditions String.
	 * 将以";"、单引号或空格结束的$数据名引用替换为上下文中该数据的值: 单引号内的引用写为该值, 值中的单引号写为两个单引号;
	 * 单引号外的引用写为"?", 其值按顺序加入conditionValues.
	 */
	protected String parseConditionStr(Context context, String src, List conditionValues) throws EMPJDBCException {
		// Worked example: "id=$custId; and name='$nm'" with nm = O'Brien gives "id=? and
		// name='O''Brien'", and conditionValues holds the custId value.
		if (src == null)
			return null;
		StringBuffer strBuf = new StringBuffer();
		int begIdx = 0;
		int endIdx = 0;
		begIdx = src.indexOf("$");
		if (begIdx == -1)
			return src;
		try {
			strBuf.append(src.substring(0, begIdx));
			do {
				// A reference ends at the first of ';', a single quote or a space after the '$'.
				endIdx = src.indexOf(";", begIdx);
				int quoteIdx = src.indexOf("'", begIdx);
				int spaceIdx = src.indexOf(" ", begIdx);
				// A ';' ends the name only if no quote or space comes before it; otherwise endIdx
				// is cleared so the quote/space branches decide.
				if (endIdx != -1 && ((quoteIdx != -1 && quoteIdx < endIdx) || (spaceIdx != -1 && spaceIdx < endIdx)))
					endIdx = -1;

				if (endIdx != -1) {
					// The post-increment moves endIdx past the ';', so the ';' is dropped from the
					// output, while a quote or space terminator is kept.
					String dataName = src.substring(begIdx + 1, endIdx++);
					Object valueObj = context.getDataValue(dataName);

					// Null data values are rejected; this and any EMPException from reading
					// context data is rethrown below as an EMPJDBCException.
					if (valueObj == null)
						throw new EMPException("The data " + dataName + "'s value is null,but the Condition Data can't be null!");
					else
						strBuf.append(JDBCTableAction.conditionValue(src, begIdx, valueObj, conditionValues));
				} else {
					// A quote ends the name when it comes before any space; in the example, "$nm"
					// ends at the closing quote.
					if ((endIdx = src.indexOf("'", begIdx)) != -1 && (spaceIdx == -1 || endIdx < spaceIdx)) {
						String dataName = src.substring(begIdx + 1, endIdx);
						Object valueObj = context.getDataValue(dataName);

						if (valueObj == null)
							throw new EMPException("The data " + dataName + "'s value is null,but the Condition Data can't be null!");
						else
							strBuf.append(JDBCTableAction.conditionValue(src, begIdx, valueObj, conditionValues));
					} else {
						endIdx = src.indexOf(" ", begIdx);

						// With no space either, the name runs to the end of the string and nothing
						// follows it, so the loop stops here.
						if (endIdx == -1) {
							String dataName = src.substring(begIdx + 1);
							Object valueObj = context.getDataValue(dataName);

							if (valueObj == null)
								throw new EMPException("The data " + dataName + "'s value is null,but the Condition Data can't be null!");
							else
								strBuf.append(JDBCTableAction.conditionValue(src, begIdx, valueObj, conditionValues));

							break;
						} else {
							String dataName = src.substring(begIdx + 1, endIdx);
							Object valueObj = context.getDataValue(dataName);

							if (valueObj == null)
								throw new EMPException("The data " + dataName + "'s value is null,but the Condition Data can't be null!");
							else
								strBuf.append(JDBCTableAction.conditionValue(src, begIdx, valueObj, conditionValues));
						}
					}
				}

				// The search for the next reference resumes at the terminator, and the text in
				// between is copied unchanged.
				begIdx = src.indexOf("$", endIdx);

				if (begIdx == -1) {
					strBuf.append(src.substring(endIdx));
					break;
				} else
					strBuf.append(src.substring(endIdx, begIdx));

			} while (endIdx != -1);

			return strBuf.toString();
		} catch (EMPException ee) {
			throw new EMPJDBCException("Condition parsed Error!", ee);
		}
	}

	/**
	 * Analysis of Columns String.
	 */
	protected java.util.List parseColumsStr(String src) {
		// Splits on ';' and trims each piece: "a; b;" gives [a, b], while "a;;b" keeps an empty
		// entry between them; null gives an empty list.
		List columns = new ArrayList();

		if (src == null)
			return columns;

		int begIdx = 0;
		int beg = 0;

		begIdx = src.indexOf(";", begIdx);

		while (begIdx != -1) {
			String columnName = src.substring(beg, begIdx).trim();
			columns.add(columnName);
			beg = ++begIdx;
			begIdx = src.indexOf(";", begIdx);
		}
		// Adds the text after the last ';' only if there is any, so a trailing ';' adds nothing.
		if (beg < src.length()) {
			columns.add(src.substring(beg).trim());
		}

		return columns;
	}

	/**
	 * Analysis of Mapping String.
	 */
	protected java.util.HashMap parseDataMapping(String src) {
		// "c1:f1; c2 : f2" maps c1 to f1 and c2 to f2, keyed by column name; a repeated column
		// keeps its last mapping, and null gives an empty map.
		HashMap mapping = new HashMap();
		if (src == null)
			return mapping;
		int begIdx = 0;
		int beg = 0;
		begIdx = src.indexOf(";", begIdx);

		while (begIdx != -1) {
			String aMapStr = src.substring(beg, begIdx);
			// The split uses the first ':', so a data name may itself contain ':'.
			int endIdx = aMapStr.indexOf(":");
			String columName = aMapStr.substring(0, endIdx);
			String dataName = aMapStr.substring(endIdx + 1);

			mapping.put(columName.trim(), dataName.trim());

			beg = ++begIdx;
			begIdx = src.indexOf(";", begIdx);
		}
		// The part after the last ';' is added only if it contains a ':', so a trailing ';' or a
		// blank tail adds no entry.
		if (src.indexOf(":", beg) != -1) {
			String aMapStr = src.substring(beg);
			mapping.put(aMapStr.substring(0, aMapStr.indexOf(":")).trim(), aMapStr.substring(aMapStr.indexOf(":") + 1).trim());
		}
		return mapping;
	}

	/**
	 * 返回maxLine.
	 * 
	 * @return String
	 */
	public String getMaxLine() {
		return maxLine;
	}

	/**
	 * 设置maxLine.
	 * 
	 * @param maxLine
	 *            maxLine to set
	 */
	public void setMaxLine(String maxLine) {
		this.maxLine = maxLine;
	}

	/**
	 * 返回tableSequenceColumn.
	 * 
	 * @return String
	 */
	public String getTableSequenceColumn() {
		return tableSequenceColumn;
	}

	/**
	 * 设置tableSequenceColumn.
	 * 
	 * @param tableSequenceColumn
	 *            tableSequenceColumn to set
	 */
	public void setTableSequenceColumn(String tableSequenceColumn) {
		this.tableSequenceColumn = tableSequenceColumn;
	}

}
