/*
 * Builds and runs JDBC SQL for table models on Derby: it inserts one record from a map of field
 * values, and it counts and pages through records of a model joined with its one-to-one referenced
 * models. insertSingleRecord turns the map keys into model fields, writes a parameterized INSERT
 * and binds the values in that same list order. queryList resolves the requested field ids into
 * field objects and fills pageInfo.recordSize through countRecordsSize only when that value is
 * negative. It then passes the same field list to queryByCondition2, which adds Derby's
 * OFFSET/FETCH clause and copies each row into a clone of a keyed-collection template. Both query
 * paths join tables by equating a ref's from-field and to-field columns, and they splice in the
 * caller's condition text as given.
 */
package com.obmerex.emp.dbmodel.service;

import com.obmerex.emp.core.EMPConstance;
import com.obmerex.emp.core.EMPException;
import com.obmerex.emp.data.IndexedCollection;
import com.obmerex.emp.data.KeyedCollection;
import com.obmerex.emp.dbmodel.One2OneRef;
import com.obmerex.emp.dbmodel.PageInfo;
import com.obmerex.emp.dbmodel.TableModel;
import com.obmerex.emp.dbmodel.TableModelField;
import com.obmerex.emp.jdbc.EMPJDBCException;
import com.obmerex.emp.log.EMPLog;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * DAO层, 实现TableModel数据层操作的DAO实现类, 通过JDBC方式操作.
 */
public class TableModelDAO4Derby extends TableModelDAO {

	@Override
	protected int insertSingleRecord(TableModel model, Map insertValues, Connection con) throws EMPJDBCException {
		// Declared outside the try so that finally can close it on every path, including when
		// prepareStatement or executeUpdate throws.
		PreparedStatement state = null;
		try {
			// The order of this list fixes both the column order in the SQL and the 1-based
			// parameter index used when binding, so every loop below must read this same list.
			List insertFieldList = new ArrayList();
			// 提取需要插入值的字段
			Iterator iterator = insertValues.keySet().iterator();
			String strSQL = null;
			StringBuffer strSQLBuf = new StringBuffer("INSERT INTO " + model.getDbTableName() + "( ");
			while (iterator.hasNext()) {
				String fieldId = (String) iterator.next();
				TableModelField modelField = model.getModelField(fieldId);
				// Map keys the model does not define are logged and dropped instead of failing;
				// keys {a, b, zz} with zz unknown give a two-column INSERT.
				if (modelField == null) {
					EMPLog.log(EMPConstance.EMP_JDBC, EMPLog.WARNING, 0, "Insert操作中发现数据冗余:Field["
							+ fieldId + "].");
				} else {
					insertFieldList.add(modelField);
				}
			}
			// With no known field the SQL would be the broken "INSERT INTO t( VALUES(", so empty
			// or wholly unknown input is rejected first.
			if (insertFieldList.isEmpty()) {
				throw new EMPJDBCException("Insert操作中发现TableModel[" + model.getId() + "]未提供待插入字段.");
			}
			// 生成业务字段部分SQL:字段列表
			iterator = insertFieldList.iterator();
			while (iterator.hasNext()) {
				TableModelField fieldObj = (TableModelField) iterator.next();
				// The separator depends on hasNext: a comma after each column but the last, and a
				// closing parenthesis after the last, so fields a,b give "( a,b)".
				if (iterator.hasNext()) {
					strSQLBuf.append(fieldObj.getColumnName() + ",");
				} else {
					// 最后一个字段后闭合字段列表的括号
					strSQLBuf.append(fieldObj.getColumnName() + ")");
				}
			}
			strSQLBuf.append(" VALUES(");
			
			//生成values括号里面的？
			for (int j = 0; j < insertFieldList.size(); j++) {
				if(j < insertFieldList.size() - 1) {
					strSQLBuf.append("?,");
				}else {
					strSQLBuf.append("?)");
				}
			}
			//生成SQL
			strSQL = strSQLBuf.toString();
			state = con.prepareStatement(strSQL);
			//按字段顺序设置参数值，参数序号从1开始
			for (int i = 0; i < insertFieldList.size(); i++) {
				TableModelField modelField = (TableModelField) insertFieldList.get(i);
				Object value = insertValues.get(modelField.getId());
				if (value != null) {
					// 字段值设定
					if (!modelField.isCharType() && value.toString().trim().length() == 0) {
						// 业务代码重用原因,存在非字符型数据,值是传入空字符串情况,在这里统一按NULL处理
						EMPLog.log(EMPConstance.EMP_JDBC, EMPLog.DEBUG, 0, "Set column ["
								+ modelField.getColumnName() + "]'s value with null");
						state.setNull(i+1, modelField.getColumnType());
					} else {
						// 数据加密处理
						if (encryptService != null) {
							if (modelField.isEncrypted()) {
								value = encryptService.encrypt(value, modelField.getColumnType());
							}
						}
						// 输出字段值
						EMPLog.log(EMPConstance.EMP_JDBC, EMPLog.DEBUG, 0, "Set column ["
								+ modelField.getColumnName() + "]'s value = " + value);
						// A character value whose text is blank, such as "  ", is also bound as
						// NULL and not as the string.
						if (value.toString().trim().length() == 0) {
							state.setNull(i+1, modelField.getColumnType());
						} else {
							state.setObject(i+1, value);
						}
					}
				} else {
					EMPLog.log(EMPConstance.EMP_JDBC, EMPLog.DEBUG, 0, "Set column ["
							+ modelField.getColumnName() + "]'s value with null");
					state.setNull(i+1, modelField.getColumnType());
				}
			}
			// 执行插入
			int insertNum = state.executeUpdate();
			EMPLog.log(EMPConstance.EMP_JDBC, EMPLog.DEBUG, 0, insertNum + " records in tableModel ["
					+ model.getId() + "] has been INSERT.");
			state.close();
			return insertNum;
		} catch (SQLException se) {
			// The SQLException is logged with the model id and rewrapped, so callers only see
			// EMPJDBCException.
			EMPLog.log(EMPConstance.EMP_JDBC, EMPLog.ERROR, 0, "Failed to INSERT record in tableModel ["
					+ model.getId() + "] due to SQLException !", se);
			throw new EMPJDBCException("Failed to INSERT record in tableModel ["
					+ model.getId() + "] due to SQLException !", se);
		} finally {
			if (state != null) {
				try {
					state.close();
				} catch (SQLException se) {
				}
			}
		}
	}
	
	/**
	 * 根据组合条件分页查询关联表记录集合.
	 * 
	 * @param modelId
	 *            String 主查询TableModel ID
	 * @param selectFields
	 *            List 待查询字段列表,例如modelID.fieldID或fieldID
	 * @param condition
	 *            String 过滤条件SQL
	 * @param pageInfo
	 *            PageInfo 分页条件
	 * @param con
	 *            Connection 数据库连接
	 * @return 查询结果集合
	 * @throws EMPJDBCException
	 */
	@Override
	public IndexedCollection queryList(String modelId, List selectFields, String condition, PageInfo pageInfo,
			Connection con) throws EMPJDBCException {
		TableModel model = modelLoader.getTableModel(modelId);
		if (model == null) {
			throw new EMPJDBCException("TableModel[" + modelId + "]未定义！");
		}
		List fieldList = new ArrayList();
		TableModelField field = null;
		Iterator iterator = null;
		// 依据过滤字段重新组装TableModelField集合
		if (selectFields == null || selectFields.isEmpty()) {
			// 选定原TableModel的各个字段
			iterator = model.getModelFields().keySet().iterator();
		} else {
			// 选定指定的各个字段
			iterator = selectFields.iterator();
		}
		// Each id is either a bare field of the main model or "prefix.fieldId". For "addr.city",
		// "addr" must name a one-to-one ref of the main model, and "city" is looked up in the
		// model that ref points to.
		for (; iterator.hasNext();) {
			String sFieldId = (String) iterator.next();
			// Only the first dot splits the id, so "a.b.c" looks up field "b.c" in the referenced
			// model.
			int idx = sFieldId.indexOf('.');
			if (idx > -1) {
				// 查询字段引入别的Model的字段
				String refModelId = sFieldId.substring(0, idx);
				One2OneRef oneRef = model.getOne2OneRef(refModelId);
				if (oneRef == null) {
					throw new EMPJDBCException("QueryList操作中发现过滤字段中包含冗余的TableModel[" + refModelId
							+ "]引用!");
				}
				// 修改真正操作的表结构
				TableModel refModel = modelLoader.getTableModel(oneRef.getRefModelId());
				if (refModel == null) {
					throw new EMPJDBCException("One2OneRef引用关系定义有误，TableModel["
							+ oneRef.getRefModelId() + "]未定义！");
				}
				sFieldId = sFieldId.substring(idx + 1);
				field = refModel.getModelField(sFieldId);
			} else {
				field = model.getModelField(sFieldId);
			}
			if (field == null) {
				throw new EMPJDBCException("QueryList操作中发现过滤字段中包含冗余的字段[" + selectFields
						+ "]引用!");
			}
			fieldList.add(field);
		}
		// 统计原始表记录数
		if (pageInfo.recordSize < 0) {
			pageInfo.recordSize = countRecordsSize(model, fieldList, condition, con);
		}
		// The count and the select both get this resolved list, so they join the same tables.
		return queryByCondition2(model, fieldList, condition, pageInfo, con);
	}

	/**
	 * 统计满足查询条件的记录数
	 * 
	 * @param model
	 *            TableModel 查询表结构
	 * @param selectFieldObjs
	 *            List 需要查询的字段集,如果为空或null,则只统计查询表结构对应的表
	 * @param condition
	 *            String 查询的附加条件,OR,AND,(,),=,等SQL表达式
	 * @param con
	 *            Connection 数据库连接
	 * @return 满足查询条件的记录数
	 * @throws EMPJDBCException
	 */
	
	private int countRecordsSize(TableModel model, List selectFieldObjs, String condition, Connection con)
			throws EMPJDBCException {
		int recordSize = 0;
		Statement state = null;
		ResultSet rs = null;
		try {
			StringBuffer strSQLBuf = new StringBuffer(" SELECT COUNT(*) FROM ");
			// Keyed by DB table name, so fields from one table add it once; because it is a
			// HashMap, the order of the FROM list is not fixed.
			Map tableNames = new HashMap();
			// 根据查询字段进行表关系收集
			if (selectFieldObjs == null || selectFieldObjs.isEmpty()) {
				tableNames.put(model.getDbTableName(), model);
			} else {
				for (int i = 0; i < selectFieldObjs.size(); i++) {
					TableModelField field = (TableModelField) selectFieldObjs.get(i);
					TableModel pModel = field.getParentModel();
					if (!tableNames.containsKey(pModel.getDbTableName())) {
						tableNames.put(pModel.getDbTableName(), pModel);
					}
				}
			}
			// 收集表关系,查询表名
			for (Iterator iterator = tableNames.keySet().iterator(); iterator.hasNext();) {
				String tableName = (String) iterator.next();
				strSQLBuf.append(tableName);
				if (iterator.hasNext()) {
					strSQLBuf.append(",");
				} else {
					strSQLBuf.append(" ");
				}
			}
			// 生成表间主外建联结
			tableNames.remove(model.getDbTableName());
			if (!tableNames.isEmpty()) {
				boolean hasWhere = false;
				// If the condition contains WHERE in any case, its first occurrence is replaced by
				// a space, because this method writes its own WHERE before the joins. hasWhere
				// then joins the condition with AND, so "where x=1" ends up as "... WHERE a.id =
				// b.id  AND   x=1".
				if (condition != null && condition.trim().length() != 0) {
					String condition2 = condition.toUpperCase();
					if (condition2.indexOf("WHERE") > -1) {
						// 语句中有WHERE
						hasWhere = true;
						String flag = condition.substring(condition2.indexOf("WHERE"), condition2
								.indexOf("WHERE") + 5);
						condition = condition.replaceFirst(flag, " ");
					}

				}
				for (Iterator iterator = tableNames.values().iterator(); iterator.hasNext();) {
					// WHERE is written only once, before the first join predicate.
					if (strSQLBuf.indexOf(" WHERE ") == -1) {
						strSQLBuf.append(" WHERE ");
					}
					TableModel aModel = (TableModel) iterator.next();
					// A referenced table is reached through the main model's ref keyed by that
					// table's model id, which equates the main from-field column with the
					// referenced to-field column.
					One2OneRef oneRef = model.getOne2OneRef(aModel.getId());
					String s1 = model.getModelField(oneRef.getFromField()).getColumnFullName();
					String s2 = aModel.getModelField(oneRef.getToField()).getColumnFullName();
					strSQLBuf.append(" " + s1 + " = " + s2 + " ");
					if (iterator.hasNext()) {
						strSQLBuf.append(" AND ");
					}
				}
				if (condition != null && condition.trim().length() != 0) {
					if (hasWhere) {
						strSQLBuf.append(" AND ");
					}
					strSQLBuf.append(" " + condition + " ");
				}
			} else {
				// When only the main table is involved, the condition is appended as given, so it
				// must carry its own WHERE keyword to filter.
				if (condition != null && condition.trim().length() != 0) {
					strSQLBuf.append(" " + condition + " ");
				}
			}
			// 查询处理
			// 剥离排序子句
			String sqlStr = strSQLBuf.toString();
			// The last " ORDER " and everything after it are cut off, because a count needs no
			// ordering.
			int idx = sqlStr.toUpperCase().lastIndexOf(" ORDER ");
			if (idx > -1) sqlStr = sqlStr.substring(0, idx);
			// The SQL is built by plain concatenation and run through checkSql before a plain
			// Statement executes it.
			checkSql(sqlStr);
			state = con.createStatement();
			rs = state.executeQuery(sqlStr);
			// COUNT(*) yields one row; recordSize stays 0 only if no row comes back.
			if (rs.next()) {
				recordSize = rs.getInt(1);
			}
			return recordSize;
		} catch (Exception e) {
			// Any exception, whether SQL or runtime, is wrapped as EMPJDBCException.
			throw new EMPJDBCException(e);
		} finally {
			if (rs != null) {
				try {
					rs.close();
				} catch (SQLException e) {
				}
			}
			if (state != null) {
				try {
					state.close();
				} catch (SQLException e) {
				}
			}
		}
	}
	
	private IndexedCollection queryByCondition2(TableModel model, List selectFieldObjs, String condition,
												PageInfo pageInfo, Connection con) throws EMPJDBCException {
		IndexedCollection iColl = null;
		Statement state = null;
		ResultSet rs = null;
		try {
			Map tableNames = new HashMap();
			// kColl is the row template. The main model's fields are direct data fields, and each
			// referenced model's fields sit in a nested collection named by that model's id. Each
			// result row gets its own clone.
			KeyedCollection kColl = new KeyedCollection(model.getId());
			String strSQL = null;
			StringBuffer strSQLBuf = new StringBuffer("SELECT ");
			// 生成查询列名
			if (selectFieldObjs == null || selectFieldObjs.isEmpty()) {
				// This fills the caller's list in place, so the list passed in is changed.
				selectFieldObjs.addAll(model.getModelFields().values());
			}
			for (int i = 0; i < selectFieldObjs.size(); i++) {
				TableModelField field = (TableModelField) selectFieldObjs.get(i);
				// Each column is aliased by its short column name, and the result is read by
				// position in the same order.
				strSQLBuf.append(field.getColumnFullName() + " as " + field.getColumnName());
				if (i < selectFieldObjs.size() - 1) {
					strSQLBuf.append(",");
				} else {
					strSQLBuf.append(" ");
				}
				TableModel pModel = field.getParentModel();
				if (pModel == model) {
					kColl.addDataField(field.getId(), null);
				} else {
					KeyedCollection aKcoll = null;
					// A lookup failure is swallowed so that a missing nested collection, whether
					// thrown for or returned as null, is created once and reused for later fields
					// of the same model.
					try {
						aKcoll = (KeyedCollection) kColl.getDataElement(pModel.getId());
					} catch (Exception ee) {
						// 子集合不存在时在下面创建
					}
					if (aKcoll == null) {
						aKcoll = new KeyedCollection(pModel.getId());
						kColl.addKeyedCollection(aKcoll);
					}
					aKcoll.addDataField(field.getId(), null);
				}
				if (!tableNames.containsKey(pModel.getDbTableName())) {
					tableNames.put(pModel.getDbTableName(), pModel);
				}
			}
			strSQLBuf.append(" FROM ");
			for (Iterator iterator = tableNames.keySet().iterator(); iterator.hasNext();) {
				String tableName = (String) iterator.next();
				strSQLBuf.append(tableName);
				if (iterator.hasNext()) {
					strSQLBuf.append(",");
				} else {
					strSQLBuf.append(" ");
				}
			}
			// 生成表间主外建联结
			tableNames.remove(model.getDbTableName());
			if (!tableNames.isEmpty()) {
				// The same WHERE stripping and join building as in countRecordsSize, so the count
				// and the page cover the same rows.
				boolean hasWhere = false;
				if (condition != null && condition.trim().length() != 0) {
					String condition2 = condition.toUpperCase();
					if (condition2.indexOf("WHERE") > -1) {
						// 语句中有WHERE
						hasWhere = true;
						String flag = condition.substring(condition2.indexOf("WHERE"), condition2
								.indexOf("WHERE") + 5);
						condition = condition.replaceFirst(flag, " ");
					}

				}
				for (Iterator iterator = tableNames.values().iterator(); iterator.hasNext();) {
					if (strSQLBuf.indexOf(" WHERE ") == -1) {
						strSQLBuf.append(" WHERE ");
					}
					TableModel aModel = (TableModel) iterator.next();
					One2OneRef oneRef = model.getOne2OneRef(aModel.getId());
					String s1 = model.getModelField(oneRef.getFromField()).getColumnFullName();
					String s2 = aModel.getModelField(oneRef.getToField()).getColumnFullName();
					strSQLBuf.append(" " + s1 + " = " + s2 + " ");
					if (iterator.hasNext()) {
						strSQLBuf.append(" AND ");
					}
				}
				if (condition != null && condition.trim().length() != 0) {
					if (hasWhere) {
						strSQLBuf.append(" AND ");
					}
					strSQLBuf.append(" " + condition + " ");
				}
			} else {
				if (condition != null && condition.trim().length() != 0) {
					strSQLBuf.append(" " + condition + " ");
				}
			}

			// 生成SQL语句，结束
			pageInfo.beginIdx = (pageInfo.pageIdx - 1) * pageInfo.pageSize;
			pageInfo.endIdx = pageInfo.beginIdx + pageInfo.pageSize - 1;
			// Derby分页语法
			strSQLBuf.append(" offset " + pageInfo.beginIdx + " rows fetch next " + pageInfo.pageSize + " rows only ");
			strSQL = strSQLBuf.toString();
			// The template is set as the collection's data element before any row is added.
			iColl = new IndexedCollection(model.getId());
			iColl.setDataElement(kColl);
			EMPLog.log(EMPConstance.EMP_JDBC, EMPLog.DEBUG, 0, "********DERBY EXECUTE SELECT SQL: " + strSQL);
			checkSql(strSQL);
			state = con.createStatement();
			rs = state.executeQuery(strSQL);
			int idx = 0;
			while (rs.next()) {
				KeyedCollection akColl = kColl.clone();
				iColl.addDataElement(akColl);
				idx++;
				for (int i = 0; i < selectFieldObjs.size(); i++) {
					TableModelField field = (TableModelField) selectFieldObjs.get(i);
					// Column i+1 matches the i-th field, because the SELECT list was written in
					// this list order.
					Object obj = rs.getObject(i + 1);
					String value = null;
					// Values are stored as strings and SQL NULL stays null; an encrypted field's
					// string or null is what decrypt receives.
					if (null != obj) {
						value = obj.toString();
					}
					// 数据解密
					if (null != encryptService) {
						if (field.isEncrypted()) {
							value = encryptService.decrypt(value, field.getColumnType());
						}
					}
					// Fields of referenced models are addressed as "modelId.fieldId" so that they
					// reach the nested collection inside the clone.
					String fieldFullName = field.getId();
					if (field.getParentModel() != model) {
						fieldFullName = field.getParentModel().getId() + "." + fieldFullName;
					}
					EMPLog.log(EMPConstance.EMP_JDBC, EMPLog.DEBUG, 0, "iColl [" + iColl.getName()
							+ "] record [" + idx + "] Set dataField [" + fieldFullName + "]'s value = "
							+ value);
					akColl.setDataValue(fieldFullName, value);
				}
			}
			// Closed early on success; the close calls in finally ignore any SQLException.
			rs.close();
			state.close();
		} catch (SQLException se) {
			throw new EMPJDBCException(se);
		} catch (EMPException ee) {
			throw new EMPJDBCException(ee);
		} finally {
			if (rs != null) {
				try {
					rs.close();
				} catch (SQLException se) {
				}
			}
			if (state != null) {
				try {
					state.close();
				} catch (SQLException se) {
				}
			}
		}
		// Returns the collection, which has no rows when the page is past the end.
		return iColl;
	}

}
