/*
 * Runs paged SELECT queries for Oracle over a table model and any models it reaches through
 * one-to-one references, turning each row into a keyed record. queryList turns the requested field
 * ids into field objects, may fill pageInfo.recordSize through countRecordsSize, and then calls
 * queryByCondition2. Both query builders gather distinct table names for FROM, add an equality
 * join from the main model's One2OneRef for every other table, then append the caller's condition.
 * The paged query nests the select inside rownum-numbered subqueries. It reads results by column
 * position into clones of a template record. pageInfo is written to: recordSize here, beginIdx and
 * endIdx during paging.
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
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class TableModelDAO4Oracle extends TableModelDAO {

	// queryList -- 一次查询处理N条数据，返回查询的记录集合
	@Override
	public IndexedCollection queryList(String modelId, List selectFields, String condition, PageInfo pageInfo, Connection con) throws EMPJDBCException {
		// An unknown model id fails at once, before any SQL is built.
		TableModel model = modelLoader.getTableModel(modelId);
		if(model == null)
			throw new EMPJDBCException("TableModel[" + modelId + "]未定义！");

		List fieldList = new ArrayList(); // 存放最终的过滤字段对象
		TableModelField field = null;
		Iterator iterator = null;
		// With no select list, every field key of the model is used, in the order of the model's
		// field map.
		if (selectFields != null && !selectFields.isEmpty())   // 确定查询的条件，即是过滤或全部
			iterator = selectFields.iterator();
		else
			iterator = model.getModelFields().keySet().iterator();

		// 循环处理过滤相关条件（主要是有效性检查）
		while (iterator.hasNext()) {
			String sFieldId = (String)iterator.next();
			// 过滤字段，要是引用关系的字段
			int idx = sFieldId.indexOf('.');
			// A dot marks a field of a referenced model: "cust.name" looks up the ref "cust" via
			// getOne2OneRef, loads its refModelId model, and reads field "name" there. Only the
			// text after the first dot is used as the field id.
			if (idx > -1) {
				String refModelId = sFieldId.substring(0, idx);
				One2OneRef oneRef = model.getOne2OneRef(refModelId);
				if (oneRef == null)
					throw new EMPJDBCException("QueryList操作中发现过滤字段中包含冗余的TableModel[" + refModelId + "]引用!");
				TableModel refModel = modelLoader.getTableModel(oneRef.getRefModelId());
				if (refModel == null)
					throw new EMPJDBCException("One2OneRef引用关系定义有误，TableModel[" + oneRef.getRefModelId() + "]未定义！");
				sFieldId = sFieldId.substring(idx+1);
				field = refModel.getModelField(sFieldId);
			} else field = model.getModelField(sFieldId);

			// 有效性检查
			if(field == null)
				throw new EMPJDBCException("QueryList操作中发现过滤字段中包含冗余的字段[" + selectFields + "]引用!");

			// The order of fieldList fixes both the column order of the SELECT and the order in
			// which result columns are read back.
			fieldList.add(field);
		}

		// 根据查询条件，重新计算总的记录数
		if (pageInfo.recordSize < 0) pageInfo.recordSize = countRecordsSize(model, fieldList, condition, con);

		// recordSize is counted only while it is negative, so a caller paging through the same
		// condition can keep a known total and skip the COUNT.
		return queryByCondition2(model, fieldList, condition, pageInfo, con);
	}


	//  countRecordsSize -- 根据提供的查询条件，判断总记录数
	protected int countRecordsSize(TableModel model, List selectFieldObjs, String condition, Connection con) throws EMPJDBCException {
		// Builds SELECT COUNT(*) from the same tables, join predicates and condition as the paged
		// query, so the total matches its unpaged result; returns 0 if no row comes back.
		Statement state = null;
		ResultSet rs = null;
		try {
			StringBuffer strSQLBuf = new StringBuffer("SELECT COUNT(*) ");

			// -- 过滤where连接等条件对应的表名列表
			Map tableNames = new HashMap();
			// -- 对每个过滤的字段，得到对应于数据库的表
			if (selectFieldObjs != null && !selectFieldObjs.isEmpty()) {
				// Tables are keyed by name, so several fields of one referenced model add that
				// table only once.
				for (int i = 0; i < selectFieldObjs.size(); i++) {
					TableModelField field = (TableModelField)selectFieldObjs.get(i);
					TableModel pModel = field.getParentModel();
					if(!tableNames.containsKey(pModel.getDbTableName()))
						tableNames.put(pModel.getDbTableName(), pModel);
				}
			} else tableNames.put(model.getDbTableName(), model);

			// The main table is always added, even if every selected field belongs to a referenced
			// model, because each join predicate has a main-model column on its left.
			tableNames.put(model.getDbTableName(), model);
			strSQLBuf.append(" FROM ");

			Iterator iterator = tableNames.keySet().iterator();
			while (iterator.hasNext()) {
				strSQLBuf.append((String)iterator.next());
				if (iterator.hasNext()) strSQLBuf.append(",");
				else strSQLBuf.append(" ");
			}

			// Once the main table is removed, the entries left are exactly the referenced tables
			// that need a join predicate.
			tableNames.remove(model.getDbTableName());
			if(!tableNames.isEmpty()) {
				boolean hasWhere = false;
				if(condition != null && condition.trim().length() != 0) {
					String condition2 = condition.toUpperCase();
					// The first WHERE, found case-insensitively, is replaced by a space so the
					// condition can follow the joins after AND: "where a=1" becomes " a=1",
					// appended as "... AND  a=1 ".
					if(condition2.indexOf("WHERE") > -1) {
						hasWhere = true;
						String flag = condition.substring(condition2.indexOf("WHERE"), condition2.indexOf("WHERE") + 5);
						condition = condition.replaceFirst(flag, " ");
					}
				}
				iterator = tableNames.values().iterator();
				if(iterator.hasNext()) strSQLBuf.append(" WHERE ");
				while (iterator.hasNext()) {
					TableModel aModel = (TableModel)iterator.next();
					// Each referenced table's model must be reachable by its id through the main
					// model's One2OneRef; the join is main fromField = referenced toField.
					One2OneRef oneRef = model.getOne2OneRef(aModel.getId());
					String s1 = model.getModelField(oneRef.getFromField()).getColumnFullName();
					String s2 = aModel.getModelField(oneRef.getToField()).getColumnFullName();
					strSQLBuf.append(" " + s1 + " = " + s2 + " ");
					if (iterator.hasNext()) strSQLBuf.append(" AND ");
				}

				if(condition != null && condition.trim().length() != 0) {
					if(hasWhere) strSQLBuf.append(" AND ");
					strSQLBuf.append(" " + condition + " ");
				}
			} else {
				// With only the main table, the condition goes in verbatim, so it must carry its
				// own WHERE keyword.
				if(condition != null && condition.trim().length() != 0)
					strSQLBuf.append(" " + condition + " ");
			}

			// 要求数据库连接不能为空
			//剥离排序子句
			String sqlStr = strSQLBuf.toString();
			// Everything from the last " ORDER " is cut, since ordering does not change a count;
			// the search uses an uppercase copy of equal length, so the index fits the original.
			int idx = sqlStr.toUpperCase().lastIndexOf(" ORDER ");
			if (idx > -1) sqlStr = sqlStr.substring(0, idx);
			checkSql(sqlStr);
			state = con.createStatement();
			rs = state.executeQuery(sqlStr);

			int recordSize = 0;
			// COUNT(*) yields a single row whose first column is the total.
			if (rs.next()) recordSize = rs.getInt(1);
			rs.close();

			return recordSize;
		} catch (SQLException se) {
			throw new EMPJDBCException(se);
		} finally {
			// Close failures are swallowed so they never hide the exception already thrown.
			if (rs != null)
				try {
					rs.close();
				} catch (SQLException se) {
				}
			if (state != null)
				try {
					state.close();
				} catch (SQLException se) {
				}
		}
	}


	// queryByCondition2 -- 根据提供的查询条件查询所要求数据
	private IndexedCollection queryByCondition2(TableModel model, List selectFieldObjs, String condition, PageInfo pageInfo, Connection con) throws EMPJDBCException {
		// Produces SELECT * FROM (SELECT rownum row_num, t.* FROM (SELECT cols FROM tables WHERE
		// ...) t) WHERE row_num BETWEEN begin AND end.
		Statement state = null;
		ResultSet rs = null;
		try {
			// -- 过滤where连接等条件对应的表名列表
			Map tableNames = new HashMap();
			// -- 构造返回对象
			KeyedCollection kColl = new KeyedCollection(model.getId());
			String strSQL = null;

		// Oracle 分页格式：外层按 rownum 截取
		StringBuffer strSQLBuf = new StringBuffer("SELECT * ");
		strSQLBuf.append(" FROM ( SELECT rownum row_num, t.* "
				+ " FROM ( SELECT ");
				// -- 对每个没过滤的字段，加入到字段列表中
				if (selectFieldObjs == null || selectFieldObjs.isEmpty()) selectFieldObjs.addAll(model.getModelFields().values());

				// -- 循环填入需要过滤的字段信息
				for (int i = 0; i < selectFieldObjs.size(); i++) {
					TableModelField field = (TableModelField)selectFieldObjs.get(i);

					// Each column is aliased as its column name plus its position, such as NAME0
					// and NAME1, so equal column names from two tables stay distinct within t.*.
					strSQLBuf.append(field.getColumnFullName() + " " + field.getColumnName()+i);
					if (i < selectFieldObjs.size() - 1) strSQLBuf.append(",");
					else strSQLBuf.append(" ");

					// 添加到返回的KeyedCollection中
					TableModel pModel = field.getParentModel();
					// The parent model is compared by identity. Referenced fields go into a nested
					// collection that is created on first use; an exception from getDataElement
					// counts as not found.
					if(pModel == model) kColl.addDataField(field.getId(), null);
					else {
						KeyedCollection aKcoll = null;
						try {
							aKcoll = (KeyedCollection)kColl.getDataElement(pModel.getId());
						} catch (Exception e) {}
						if(aKcoll == null) {
							aKcoll = new KeyedCollection(pModel.getId());
							kColl.addKeyedCollection(aKcoll);
						}
						aKcoll.addDataField(field.getId(), null);
					}

					// -- 判断该字段所在的表是否已处理过，否则重新添加Table信息
					if(!tableNames.containsKey(pModel.getDbTableName()))
						tableNames.put(pModel.getDbTableName(), pModel);
				}
			

			// The FROM and WHERE building from here matches countRecordsSize.
			tableNames.put(model.getDbTableName(), model);
			// -- 循环处理各个Table，填入“FROM“部分
			strSQLBuf.append(" FROM ");
			Iterator iterator = tableNames.keySet().iterator();
			while (iterator.hasNext()) {
				strSQLBuf.append((String)iterator.next());
				if (iterator.hasNext()) strSQLBuf.append(",");
				else strSQLBuf.append(" ");
			}

			tableNames.remove(model.getDbTableName());
			if (!tableNames.isEmpty()) {
				boolean hasWhere = false;
				if(condition != null && condition.trim().length() != 0) {
					// 检查是否包含Where子句
					String condition2 = condition.toUpperCase();
					if(condition2.indexOf("WHERE") > -1) {
						hasWhere = true;
						String flag = condition.substring(condition2.indexOf("WHERE"), condition2.indexOf("WHERE") + 5);
						condition = condition.replaceFirst(flag, " ");
					}
				}

				// -- 如果不是只过滤一个表，则循环处理各个One2OneRef对应的过滤条件
				iterator = tableNames.values().iterator();
				if(iterator.hasNext()) strSQLBuf.append(" WHERE ");
				while (iterator.hasNext()) {
					TableModel aModel = (TableModel)iterator.next();
					One2OneRef oneRef = model.getOne2OneRef(aModel.getId());
					String s1 = model.getModelField(oneRef.getFromField()).getColumnFullName();
					String s2 = aModel.getModelField(oneRef.getToField()).getColumnFullName();
					strSQLBuf.append(" " + s1 + " = " + s2 + " ");
					if (iterator.hasNext()) strSQLBuf.append(" AND ");
				}

				if(condition != null && condition.trim().length() != 0) {
					if(hasWhere) strSQLBuf.append(" AND ");
					strSQLBuf.append(" " + condition + " ");
				}
			} else {
				if(condition != null && condition.trim().length() != 0)
					strSQLBuf.append(" " + condition + " ");
			}

			// Closes the inner select as t and then the rownum subquery.
			strSQLBuf.append(" ) t ) ");

			// -- 处理分页信息
			pageInfo.beginIdx = (pageInfo.pageIdx - 1) * pageInfo.pageSize + 1;
			pageInfo.endIdx = pageInfo.beginIdx + pageInfo.pageSize - 1;

			// The bounds are 1-based and inclusive, like rownum: pageIdx 3 with pageSize 10 gives
			// beginIdx 21 and endIdx 30.
			strSQLBuf.append(" WHERE row_num BETWEEN " + pageInfo.beginIdx + " AND " + pageInfo.endIdx);

			// -- 构造最后的SQL
			strSQL = strSQLBuf.toString();

			// 要求数据库连接不能为空
			// 填入返回信息
			IndexedCollection iColl = new IndexedCollection(model.getId());
			// The template becomes the collection's element definition, and each row added below
			// is a clone of it.
			iColl.setDataElement(kColl);

			EMPLog.log(EMPConstance.EMP_JDBC, EMPLog.DEBUG, 0, "SELECT SQL: " + strSQL);
			checkSql(strSQL);
			state = con.createStatement();
			
			rs = state.executeQuery(strSQL);

			int idx = 0;
			while (rs.next()) {
				// Cloning gives every row its own data fields, so the values set for one row do
				// not touch another.
				KeyedCollection akColl = kColl.clone();
				iColl.addDataElement(akColl);
				idx++;
				// 填公共字段信息（第1列为row_num，字段从第2列开始）
				for (int i = 0; i < selectFieldObjs.size(); i++) {
					TableModelField field = (TableModelField)selectFieldObjs.get(i);
					// Column 1 is row_num from the middle query; the t.* columns follow in select
					// order, so field i sits at i+2. SQL NULL stays null.
					Object obj = rs.getObject(i + 2);
					String value = null;
					if(obj!=null){
					  value = obj.toString();
					}
					// 对加密字段进行解密
					if(encryptService != null && field.isEncrypted()) {
						// Decryption works on the string form of the value; when no encryptService
						// is set, encrypted fields come back as stored.
						value = encryptService.decrypt(value, field.getColumnType());
					}
					String fieldFullName = field.getId();
					// Referenced fields are set as "modelId.fieldId", which points into the nested
					// collection built for that model.
					if(field.getParentModel() != model)
						fieldFullName = field.getParentModel().getId() + "." + fieldFullName;
					EMPLog.log(EMPConstance.EMP_JDBC, EMPLog.DEBUG, 0, "iColl [" + iColl.getName() + "] record [" + idx + "] Set dataField [" + fieldFullName + "]'s value = "+value);
					akColl.setDataValue(fieldFullName, value);
				}
			}
			rs.close();
			state.close();
			return iColl;
		} catch (SQLException se) {
			// SQL failures, and any EMPException raised in the try, are logged with the model id
			// and wrapped in EMPJDBCException.
			EMPLog.log(EMPConstance.EMP_JDBC, EMPLog.ERROR, 0, "Failed to SELECT records in tableModel [" + model.getId() + "] due to SQLException !", se);
			throw new EMPJDBCException("Failed to SELECT records in tableModel [" + model.getId() + "] due to SQLException !", se);
		} catch (EMPException ee) {
			EMPLog.log(EMPConstance.EMP_JDBC, EMPLog.ERROR, 0, "Failed to SELECT records in tableModel [" + model.getId() + "] !", ee);
			throw new EMPJDBCException("Failed to SELECT records in tableModel [" + model.getId() + "] !", ee);
		} finally {
			if (rs != null)
				try {
					rs.close();
				} catch (SQLException se) {
				}
			if (state != null)
				try {
					state.close();
				} catch (SQLException se) {
				}
		}
	}
}
