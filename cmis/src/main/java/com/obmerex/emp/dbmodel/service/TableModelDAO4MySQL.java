/*
 * Runs paged list queries for table models on MySQL, building the SQL text from model metadata.
 * queryList turns the requested field ids into field objects, runs countRecordsSize when the page
 * has no record count yet, and then calls queryByCondition2 for the rows. Both builders use the
 * same FROM and WHERE logic: every table that owns a selected field is listed, each one is joined
 * to the main model through its One2OneRef, and the caller's condition follows the joins. Rows are
 * returned as an IndexedCollection of KeyedCollections, with fields of related models nested under
 * those models' ids.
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

/**
 * MySQL variant of TableModelDAO; modelLoader, encryptService and checkSql are inherited members.
 */
public class TableModelDAO4MySQL extends TableModelDAO {

	/**
	 * 统计满足条件的记录数
	 * 
	 * @return
	 * @throws EMPJDBCException
	 */
	private int countRecordsSize(TableModel model, List selectFieldObjs,
			String condition, Connection con) throws EMPJDBCException {
		int recordSize = 0;
		Statement state = null;
		ResultSet rs = null;
		try {
			StringBuffer strSQLBuf = new StringBuffer(" SELECT COUNT(*) FROM ");
			// Keyed by physical table name so each table appears once in FROM; the value keeps the
			// model for the join lookup.
			Map tableNames = new HashMap(); 
			if (selectFieldObjs == null || selectFieldObjs.isEmpty()) {
				tableNames.put(model.getDbTableName(), model);
			} else {
				// 收集查询字段所涉及的表
				for (int i = 0; i < selectFieldObjs.size(); i++) {
					TableModelField field = (TableModelField) selectFieldObjs
							.get(i);
					TableModel pModel = field.getParentModel();	
					if(!tableNames.containsKey(pModel.getDbTableName())){
						tableNames.put(pModel.getDbTableName(),pModel);
					}					
				}
			}
			
			// Adds the main table even when no selected field belongs to it; putting it twice is
			// harmless because the key is the same.
			tableNames.put(model.getDbTableName(), model);
			// Tables appear in HashMap iteration order, not in selection order.
			Iterator iterator = tableNames.keySet().iterator();
			//含表名表名用逗号分隔
			while(iterator.hasNext()){
				strSQLBuf.append((String)iterator.next());
				if(iterator.hasNext()){
					strSQLBuf.append(",");
				}else{
					strSQLBuf.append(" ");
				}
			}
			// After removal only related tables remain, and each of them needs a join predicate.
			tableNames.remove(model.getDbTableName());
			if(!tableNames.isEmpty()){
				boolean hasWhere = false;
				if(condition != null && !(condition.trim().length() == 0)){
					String condition2 = condition.toUpperCase() ;
					// The search is case-insensitive through the upper-cased copy, but the text
					// replaced is taken from the original at the same index, so its case matches;
					// only the first occurrence is removed, e.g. "where a=1" becomes "  a=1".
					if(condition2.indexOf("WHERE")>-1){
						hasWhere = true;
						String flag= condition.substring(condition2.indexOf("WHERE"),condition2.indexOf("WHERE")+5);
						condition = condition.replaceFirst( flag , " ");
					}
				}
				iterator = tableNames.values().iterator();
				if(iterator.hasNext()) strSQLBuf.append(" WHERE ");						
				while(iterator.hasNext()){
					TableModel aModel = (TableModel)iterator.next();
					// Join predicate: the main model's fromField equals the related model's
					// toField, using the One2OneRef the main model keeps under the related model's
					// id.
					One2OneRef oneRef = model.getOne2OneRef(aModel.getId());
					String s1 = model.getModelField(oneRef.getFromField()).getColumnFullName();
					String s2 = aModel.getModelField(oneRef.getToField()).getColumnFullName();
					strSQLBuf.append(" "+s1+" = "+s2+" ");
					if(iterator.hasNext()) strSQLBuf.append(" AND ");
				}
				
				// The condition goes after the joins, and AND is added only when a WHERE was
				// stripped from it; e.g. with one related table and "where a=1" the tail reads "
				// WHERE  s1 = s2  AND    a=1 ".
				if(condition != null && !(condition.trim().length() == 0)){
					if(hasWhere){
						strSQLBuf.append(" AND ");
					}
					strSQLBuf.append(" "+condition+" ");
				}
				
			}else{
				// Without related tables the condition is appended verbatim, so it must carry its
				// own WHERE to filter.
				if(condition != null && !(condition.trim().length() == 0))
						strSQLBuf.append(" " + condition + " "); //无关联表时直接添加条件子句 
			}
			String strSQL = strSQLBuf.toString();
			checkSql(strSQL);
			state = con.createStatement();
			rs = state.executeQuery(strSQL);
			// COUNT(*) yields a single row; recordSize stays 0 if none comes back.
			if (rs.next()) {
				recordSize = rs.getInt(1);
			}
			rs.close();
		} catch (Exception e) {
			// Any failure, including model lookups while building the SQL, is wrapped.
			throw new EMPJDBCException(e);
		} finally {
			// Closes whatever the try block left open on failure; on success rs is closed a second
			// time here.
			if (rs != null) {
				try {
					rs.close();
				} catch (SQLException e1) {
				}
			}
			if (state != null) {
				try {
					state.close();
				} catch (SQLException e1) {
				}
			}
		}

		return recordSize;

	}

	/**
	 * Builds and runs one page of a select. The order of selectFieldObjs fixes both the select
	 * list and the column positions read back. Writes beginIdx and endIdx into pageInfo.
	 */
	private IndexedCollection queryByCondition2(
			TableModel model,
			List selectFieldObjs, String condition,
			PageInfo pageInfo, Connection con) throws EMPJDBCException {

		IndexedCollection iColl = null;
		String strSQL = null;
		Statement state = null;
		ResultSet rs = null;
		try {
			Map tableNames = new HashMap();
			// Template record named after the main model id, cloned once per row.
			KeyedCollection kColl = new KeyedCollection(model.getId());
			StringBuffer strSQLBuf = new StringBuffer("SELECT ");
			if (selectFieldObjs == null || selectFieldObjs.isEmpty()) {
				// An empty list is filled in place with all model fields, so the caller's list
				// changes.
				selectFieldObjs.addAll(model.getModelFields().values());
			}
			// 构建查询字段列表及结果集结构
			for (int i = 0; i < selectFieldObjs.size(); i++) {
				TableModelField field = (TableModelField) selectFieldObjs
						.get(i);
				strSQLBuf.append(field.getColumnFullName() + " as "
						+ field.getColumnName());
				if (i < selectFieldObjs.size() - 1) {
					strSQLBuf.append(",");
				} else {
					strSQLBuf.append(" ");
				}

				TableModel pModel = field.getParentModel();
				// Identity check: main-model fields sit at the top level, and other fields go into
				// a nested KeyedCollection named after their model id, created on first use; a
				// failed lookup is treated as absent.
				if (pModel == model) {
					kColl.addDataField(field.getId(), null);
				} else {
					KeyedCollection aKcoll = null;
					try {
						aKcoll = (KeyedCollection)kColl.getDataElement(pModel.getId());
					} catch (Exception e) {
					}
					if (aKcoll == null) {
						aKcoll = new KeyedCollection(pModel.getId());
						kColl.addKeyedCollection(aKcoll);
					}
					aKcoll.addDataField(field.getId(), null);
				}
				if(!tableNames.containsKey(pModel.getDbTableName())){
					tableNames.put(pModel.getDbTableName(),pModel);
				}
			}
			// FROM and WHERE are built exactly as in countRecordsSize.
			tableNames.put(model.getDbTableName(), model);
			strSQLBuf.append(" FROM ");
			// 含表名表名用逗号分隔
			Iterator iterator = tableNames.keySet().iterator();
			while (iterator.hasNext()) {
				strSQLBuf.append((String) iterator.next());
				if (iterator.hasNext()) {
					strSQLBuf.append(",");
				} else {
					strSQLBuf.append(" ");
				}
			}
			tableNames.remove(model.getDbTableName());
			if(!tableNames.isEmpty()){
				boolean hasWhere = false;
				if(condition != null && !(condition.trim().length() == 0)){
					String condition2 = condition.toUpperCase() ;
					if(condition2.indexOf("WHERE")>-1){
						hasWhere = true;
						String flag= condition.substring(condition2.indexOf("WHERE"),condition2.indexOf("WHERE")+5);
						condition = condition.replaceFirst( flag , " ");
					}
				}
				iterator = tableNames.values().iterator();
				if(iterator.hasNext()) strSQLBuf.append(" WHERE ");						
				while(iterator.hasNext()){
					TableModel aModel = (TableModel)iterator.next();
					One2OneRef oneRef = model.getOne2OneRef(aModel.getId());
					String s1 = model.getModelField(oneRef.getFromField()).getColumnFullName();
					String s2 = aModel.getModelField(oneRef.getToField()).getColumnFullName();
					strSQLBuf.append(" "+s1+" = "+s2+" ");
					if(iterator.hasNext()) strSQLBuf.append(" AND ");
				}
				
				if(condition != null && !(condition.trim().length() == 0)){
					if(hasWhere){
						strSQLBuf.append(" AND ");
					}
					strSQLBuf.append(" "+condition+" ");
				}
				
			}else{
				if(condition != null && !(condition.trim().length() == 0))
						strSQLBuf.append(" " + condition + " "); //无关联表时直接添加条件子句 
			}
			
			// Example: pageIdx 3, pageSize 10 gives beginIdx 21, endIdx 30 and "limit 20 , 10".
			pageInfo.beginIdx = (pageInfo.pageIdx - 1) * pageInfo.pageSize + 1;
			pageInfo.endIdx = pageInfo.beginIdx + pageInfo.pageSize - 1; // 得到pageInfo.endIdx数据不使用
			// MySQL LIMIT takes a zero-based offset and a row count, hence beginIdx - 1.
			strSQLBuf.append(" limit " + (pageInfo.beginIdx - 1) + " , "
					+ pageInfo.pageSize);
			strSQL = strSQLBuf.toString();
			iColl = new IndexedCollection(model.getId());
			iColl.setDataElement(kColl);
			// 执行sql
			EMPLog.log(EMPConstance.EMP_JDBC, EMPLog.DEBUG, 0, "SELECT SQL: "
					+ strSQL);
			checkSql(strSQL);
			state = con.createStatement();
			rs = state.executeQuery(strSQL);
			// Row counter used only in the debug log.
			int idx = 0;
			while (rs.next()) {
				// Each row gets its own copy of the template, added to iColl before its fields are
				// filled.
				KeyedCollection akColl = kColl.clone();
				iColl.addDataElement(akColl);
				idx++;
				for (int fieldIdx = 0; fieldIdx < selectFieldObjs.size(); fieldIdx++) {
					TableModelField field = (TableModelField) selectFieldObjs
							.get(fieldIdx);
					// Reads by position, so fieldIdx + 1 matches the select-list order built
					// above.
					Object obj = rs.getObject(fieldIdx + 1);
					String value = null;
					// SQL NULL stays null; any other value is stored as its toString text.
					if(obj != null){
						value = obj.toString(); 
					}
					// Decrypts only when an encryptService is set and the field is flagged
					// encrypted, passing the column type.
					if (encryptService!=null && field.isEncrypted()) {
						value = encryptService.decrypt(value, field
								.getColumnType());
					}
					
					String fieldFullName = field.getId();
					// The path "modelId.fieldId" matches the nested collection built for related
					// fields.
					if (field.getParentModel() != model) {
						fieldFullName = field.getParentModel().getId() + "."
								+ fieldFullName;
					}
					EMPLog.log(EMPConstance.EMP_JDBC, EMPLog.DEBUG, 0, "iColl ["
							+ iColl.getName() + "] record [" + idx
							+ "] Set dataField [" + fieldFullName
							+ "]'s value = " + value);
					akColl.setDataValue(fieldFullName, value);
				}
			}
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
				} catch (SQLException e1) {
				}
			}
			if (state != null) {
				try {
					state.close();
				} catch (SQLException e1) {
				}
			}
		}
		return iColl;
	}

	// 使用指定的connection
	@Override
	public IndexedCollection queryList(String modelId,final List selectFields,
			String condition, PageInfo pageInfo, Connection con)
			throws EMPJDBCException {
		// Resolves the model, maps each field id to a field object, counts if needed, then fetches
		// the page.
		TableModel model = modelLoader.getTableModel(modelId);
		if (model == null) {
			throw new EMPJDBCException("TableModel[" + modelId + "]未定义！");
		}
		String sFieldId ;
		int idx;
		List fieldList = new ArrayList();
		TableModelField field = null;
		
		Iterator iterator = null;
		// Entries are string ids; null or empty means every field id of the model.
		if (selectFields != null && !selectFields.isEmpty()) {
			iterator = selectFields.iterator();
		}else{
			iterator = model.getModelFields().keySet().iterator(); 
		}

		while(iterator.hasNext()){
			sFieldId = (String) iterator.next();
			// A dotted id such as "cust.name" looks up the One2OneRef under "cust", loads the
			// model that ref names, and takes field "name" from it.
			idx = sFieldId.indexOf('.');
			if (idx > -1) {
				String refModelId = sFieldId.substring(0, idx);
				// 进行refModel的检查
				One2OneRef oneRef = model.getOne2OneRef(refModelId);
				if (oneRef == null) {
					throw new EMPJDBCException("QueryList操作中发现过滤字段中包含冗余的TableModel["
							+ refModelId + "]引用!");
				}
				TableModel refModel = modelLoader.getTableModel(oneRef
						.getRefModelId());
				if (refModel == null) {
					throw new EMPJDBCException(
							"One2OneRef引用关系定义有误，TableModel["
									+ oneRef.getRefModelId() + "]未定义！");
				}
				sFieldId = sFieldId.substring(idx + 1);
				field = refModel.getModelField(sFieldId);
			} else {
				field = model.getModelField(sFieldId);
			}
			// The message lists the whole selectFields argument, not just the failing id.
			if (field == null) {
				throw new EMPJDBCException("QueryList操作中发现过滤字段中包含冗余的字段["
						+ selectFields + "]引用!");
			}
			fieldList.add(field);
		}
		// A negative recordSize requests a count; a non-negative one is kept, and the count uses
		// the same fields, tables and condition as the page query.
		if (pageInfo.recordSize < 0) {
			pageInfo.recordSize = countRecordsSize(model, fieldList, condition,
					con);
		}
		return queryByCondition2(model, fieldList, condition, pageInfo, con);

	}
	
	
}
